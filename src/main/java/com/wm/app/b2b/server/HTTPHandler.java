package com.wm.app.b2b.server;

import com.wm.util.EncUtil;
import com.wm.util.Strings;

import java.io.IOException;

/***
 *ProtocolIf to be implemented for HTTP handlers.
 *
 ***/
public interface HTTPHandler
{
    /**
     * This method will contain code returning true or false existing in the process 
     * method of handler classes
     * @throws IOException
     */
	public boolean process( ProtocolState state ) throws IOException, AccessException;

    public static final String WATT_SERVER_NOACCESSURL = "watt.server.noAccessURL";
    public static final String WATT_SERVER_NOOBJECTURL = "watt.server.noObjectURL";

    /**
	 * Creates the ErrorInfo object for the request and updates it with the
	 * error information
	 * @param requestURL
	 * @param t
	 * @return an ErrorInfo object that represents the error document
	 */
    public static ErrorInfo createErrorInfo(String requestURL, Throwable t)
    {   
        // Requires a current session and user on this thread, because the session ID and source
        // name are read without null checks.
        ErrorInfo errorInfo = ErrorInfo.create();
        errorInfo.setService(requestURL);
        errorInfo.setTID(Long.toString(Thread.currentThread().getId()));
        errorInfo.setErrorMsg(t.getLocalizedMessage());
        errorInfo.setErrorDump(Server.getErrorText(t));
        errorInfo.setSSNID(InvokeState.getCurrentSession().getSessionID());
        errorInfo.setUser(InvokeState.getCurrentUser().getSourceName());
        return errorInfo;
    }
    
    /**
     * Constructs the Admin Api Endpoint Url from the given endpoint url 
     * @param apiEndPoint the api end point url
     * @return The API End Point Url
     */
    public static String getAdminURL(String apiEndPoint)
    {
        // Null or empty input is returned unchanged.
        if(Strings.isEmpty(apiEndPoint))
            return apiEndPoint;
        
        // The input is URL-decoded before "/admin" is prefixed, and a missing leading slash is
        // added; for example "api%2Fx" becomes "/admin/api/x".
        apiEndPoint = EncUtil.decodeURL(apiEndPoint);
        StringBuilder sb = new StringBuilder("/admin");
       
        if(!apiEndPoint.startsWith("/"))
            sb.append("/");
        
        sb.append(apiEndPoint);
        return sb.toString();
    }
}
