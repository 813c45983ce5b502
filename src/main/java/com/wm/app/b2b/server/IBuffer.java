package com.wm.app.b2b.server;

import com.wm.net.HttpOutputStream;

import java.io.IOException;

/**
 * An interface to buffer service invoke output
 */
public interface IBuffer {

	/**
	 * Returns Content-length value related to buffer
	 */
	public int getContentLength();

	/**
	 * Flush the buffer and close the associated outputstream if closeStream is
	 * true
	 *
	 * @param closeStream
	 */
	public void flush(boolean closeStream) throws IOException;

	/**
	 * Returns the outputstream associated with the buffer
	 */

	@Deprecated
	public HttpOutputStream getOutputStream() throws IOException;

}
