/*
 * Mutable holder for one gateway exchange: request and response streams, their headers, the
 * request URL, the server protocol state, a fault flag and the dispatch instance. After
 * forwarding, the request processor reads the protocol state, response header and response stream
 * from it. On failure it sets an error status through the same protocol state.
 */
package com.talrero.is.apigateway;

import com.wm.app.b2b.server.APIGRequestDispatch;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

import java.io.InputStream;
import java.net.URL;

public class APIGState {
    private InputStream request;
    private InputStream response;

    /**
     * Package-private and null until setProtocolState is called; processRequest calls methods on
     * it, so it must be set before processing.
     */
    ProtocolState pState = null;

    /**
     * Package-private like pState, so classes in this package can read it without the getter.
     */
    APIGRequestDispatch _instance = null;

    public InputStream getRequest() {
        return request;
    }

    public void setRequest(InputStream reqIn) {
        this.request = reqIn;
    }

    public InputStream getResponse() {
        return response;
    }


    public void setResponse(InputStream respOut) {
        this.response = respOut;
    }

    private HttpHeader reqHeader;
    private HttpHeader respHeader;  
    private URL reqURI;
    
    /**
     * @return HttpHeader
     */
    public HttpHeader getReqHeader() {
        return this.reqHeader;
    }


    public void setReqHeader(HttpHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    /**
     * @return HttpHeader
     */
    public HttpHeader getRespHeader() {
        return this.respHeader;
    }


    public void setRespHeader(HttpHeader respHeader) {
        this.respHeader = respHeader;
    }


    /**
     * @return URL
     */
    public URL getReqURI() {
        return this.reqURI;
    }


    public void setReqURI(URL reqURI) {
        this.reqURI = reqURI;
    }

    public ProtocolState getProtocolState(){
        return pState;
    }
    
    public void setProtocolState(ProtocolState pState){
        this.pState = pState;
    }
    
    /**
     * Starts false and changes only through setFault.
     */
    private boolean _isFault = false;
    public boolean isFault() {
        return _isFault;
    }
    public void setFault(boolean _isFault) {
        this._isFault = _isFault;
    }
    
    /**
     * Returns the APIGRequestDispatch instance.
     */
    public APIGRequestDispatch getAPIGReqDispatchInstance(){
        return this._instance;
    }
    
    public void setAPIGReqDispatchInstance(APIGRequestDispatch instance){
        this._instance = instance;
    }
}
