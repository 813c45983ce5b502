/*
 * Handles multipart/related bodies with a new MultipartRelatedCoder on each call. It reuses the
 * parent's header helpers but not its per-part handling or its stored coder. On output it encodes
 * to the given stream. When out sets sendChunkedResponse and the protocol info is a ProtocolState,
 * it also sets chunked Transfer-Encoding and writes out's mimeMessage to the response output
 * stream.
 */
package com.wm.app.b2b.server;

import com.talrero.is.multipart.MultipartProcessorException;
import com.talrero.is.util.IDataMap;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartRelatedCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.axis2.transport.http.HTTPConstants;

public class ContentHandler_MultipartRelated extends ContentHandler_Multipart  {

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException
	{
		setContentType(state);
		Coder coder = new MultipartRelatedCoder();
		Values val = ((MultipartRelatedCoder)coder).decode(is, getContentType(),getContentLength(state));
		return val;
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
	{	
	    Coder coder = new MultipartRelatedCoder();
	    coder.encode(os, out);
	    IDataMap outDataMap = new IDataMap(out);
	    // Defaults to false when the key is absent, so only the encode above runs.
	    boolean sendChunkedResponse = outDataMap.getAsBoolean("sendChunkedResponse", false);
	    if(sendChunkedResponse) {
	    	ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
	    	if(protocolInfo instanceof ProtocolState) {
	    		ProtocolState protocolState = (ProtocolState)protocolInfo; 
	    		protocolState.setResponseFieldValue(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
	    		// os now points to the response stream, so the MIME message goes there and not to
	    		// the stream passed in; a MessagingException is rethrown as a
	    		// MultipartProcessorException.
	    		os = protocolState.getResponseOutputStream();
	    		
	    		MimeMessage mimeMessage = (MimeMessage) outDataMap.get("mimeMessage");
				try {
					mimeMessage.writeTo(os);
				} catch (MessagingException e) {
					throw new MultipartProcessorException("Error occured while writing MultipartRelated response" , e);
				}
	    	}
	    }
	    coder = null;
	}
}
