package com.wm.app.b2b.server;

import com.talrero.is.interceptor.HttpInterceptorManager;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A response will typically be of 3 types:
 * <ol>
 * <li>A single response packet- In this case the complete packet
 *     is available in byte[]</li>
 * <li>The response is sent in chunks. In this case we would write
 *     directly into takeControl's output stream which will be a 
 *     chunked output stream</li>
 * <li>This is used for getting the session variables. In this case
 *     the input stream will be set and getOutputSize will return 
 *     its length.</li>
 * </ol>
 */
public class HTTPResponse{
    private HttpHeader response;
    private HttpOutputStream output;
    private ByteOutputBuffer responseBytes;
    private InputStream responseStream;
    private int responseLength;
    private String requestVersion;
    /*
     * Size of the blocks used to copy a response stream to the output.
     */
    private static final int CHUNK_SIZE = 8192;

    //HTTP Interceptor specfic
    private String httpInterceptorCorrelationID;
    
    /**
     * Tells whether the start line and headers are written by send().
     */
    private boolean useHeader = true;
    
    /**
     * Tells whether the content is written by send().
     */
    private boolean useContent = true;
    
    /*
     * Buffer the response is written to, if one was set.
     */
    private IBuffer ibuffer = null;
    
    public HTTPResponse() {
        this(null);
    }

    public HTTPResponse(HttpOutputStream output) {
        this.response = new HttpHeader(2);
        /*
         * Defaults to HTTP/1.1; setRequestVersion adjusts the version to the request's.
         */
        response.setHttpVersion(1);

        this.output = output;
        if (output != null) {
            output.setHeader(response);
        }
        responseBytes = null;
        responseStream = null ;
        responseLength = 0;
    }

    public void setRequestVersion(String version){
        this.requestVersion = version;
        setHeaderHttpVersion(version);
    }
    private void setHeaderHttpVersion(String version){
        if("HTTP/1.1".equals(version)){
            response.setHttpVersion(1);
        }else if("HTTP/1.0".equals(version)){
            response.setHttpVersion(0);
        }
    }

    public HttpHeader getHeader() {
        return (response);
    }

    /**
     * Sets whether the start line and headers are written by send().
     */
    public void setUseHeader(boolean useHeader){
    	this.useHeader = useHeader;
    }
    
    /**
     * Sets whether the content is written by send().
     */
    public void setUseContent(boolean useContent){
    	this.useContent = useContent;
    }
    
    public void write(byte[] b) throws IOException {
        if (responseBytes == null){
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        responseBytes.write(b);

    }
    
    public void clearResponseBytes(){
    	responseBytes=null;
    }
    public void write(byte[] b, int pos, int len) throws IOException {
        if (responseBytes == null){
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        responseBytes.write(b, pos, len);

    }

    public OutputStream getOutputStream() {
        // In chunked mode, any buffered bytes are discarded and the caller writes directly to the
        // connection stream.
        if (response.isChunked()) {
            if (responseBytes != null) {
                try {
                    responseBytes.close();
                } catch (IOException e) {
                    // Not expected. We ignore this since we are not using
                    // it for anything anyway
                }
                responseBytes = null;
            }
            return output;
        }
        if (responseBytes == null){
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        return responseBytes;
    }

    /**
     * Makes the response write to the output stream of the given buffer.
     * @param ibuf the buffer to write to
     * @throws IOException
     */
	public void setIBuffer(IBuffer ibuf) throws IOException {
		this.ibuffer = ibuf;
		this.output = ibuf.getOutputStream();
	}

    /**
     * A stream response replaces buffered bytes. Under HTTP/1.1 it is sent chunked, so a stream
     * that is shorter than the stated length cannot break framing.
     */
    public void setOutputByStream(InputStream stream,int length) {
        responseStream = stream;
        responseLength = length;
        this.responseBytes = null;
        //If the request has come from http/1.1 then we will write response in chunked encoding
        if(requestVersion !=null && requestVersion.equals("HTTP/1.1")){
            response.setField("Transfer-Encoding", "chunked");
        	response.clearField("Content-Length");
        }
        //Don't set content-length for stream as actual content length might 
        //be different. 
    }

    public int getOutputSize() {
        if (responseBytes != null)
            return responseBytes.size();
        // Buffered bytes take precedence over an IBuffer, which takes precedence over the stream
        // length.
        if(ibuffer!=null){
        	 return ibuffer.getContentLength();
        }
        else
            return responseLength;
    }

    public void writeOutput() throws IOException {
       if (responseBytes != null) {
            if (HttpInterceptorManager.isEnabled()) {
                HttpInterceptorManager.postProcess(this, responseBytes.toByteArray(),
                    httpInterceptorCorrelationID);
            }
           responseBytes.writeToStream(output);
       }else if (responseStream != null) {
            byte[] b = new byte[CHUNK_SIZE];
            int len = 0;
            int toWrite = responseLength;
            // Stops after responseLength bytes or at end of stream, whichever comes first. A
            // length of 0 or less writes nothing. A read that returns 0 is retried.
            while (toWrite > 0) {
                len = responseStream.read(b, 0, CHUNK_SIZE);
                if (len > 0) {
                    output.write(b, 0, len);
                    toWrite -= len;
                } else if (len < 0) {
                    break;
                }
            }
            responseStream.close();
        }else if(ibuffer !=null){
        	 ibuffer.flush(true);
        }else {
            // The interceptor is still notified with an empty body, so every response passes
            // through it.
            if (HttpInterceptorManager.isEnabled()) {
                HttpInterceptorManager.postProcess(this, new byte[0], 
                    httpInterceptorCorrelationID);
            }
        }
    }

    public void send() throws IOException {
        if (useHeader) {
            // Set the content length header for non-chunked data.
            if (! response.isChunked()) {
                // When content is suppressed, Content-Length is forced to 0. Otherwise a length
                // the caller already set is kept.
                if (!useContent) {
                	response.setField("Content-Length", "0");
                }
                else if (Strings.isEmpty(response.getFieldValue("Content-Length"))) {
                    response.setField("Content-Length",
                        Integer.toString(getOutputSize()));
                }
            }
            response.write(output);
        }
        if (useContent) {
        	writeOutput();
        }
        output.flush(true);
    }
    
    /** Overwrites the actual content of content type header. */
    public void setContentType(String contentType){
    	response.setField("Content-Type", contentType);
    }

    /**
     * Returns the http interceptor correlation id.
     * @return String httpInterceptorCorrelationID
     */
    public String getHttpInterceptorCorrelationID() {
        return httpInterceptorCorrelationID;
    }

    /**
     * Sets http interceptor correlation Id.
     * @param correlationID http interceptor correlation Id
     */
    public void setHttpInterceptorCorrelationID(String correlationID) {
        this.httpInterceptorCorrelationID = correlationID;
    }
}
