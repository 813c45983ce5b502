/*
 * Acts as a JAX-RPC message handler whose request, response and fault hooks each run a server
 * service named in the handler configuration. init reads the three service names and the header
 * names from the HandlerInfo. Each hook passes the message context to invokeSvc, which runs the
 * service on a temporary invoke state built from the caller's and puts the caller's state back
 * afterwards. processOutput turns the service's statusCode output into the hook's return value or
 * a thrown exception. A hook with no configured service returns true.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.ns.NSName;

import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

public class HandlerTemplate implements IHandler
{

    /**
     * Starts empty so getHeaders returns an empty array before init; destroy sets it to null.
     */
    private QName[] _headernames = new QName[0];
    private javax.xml.rpc.handler.HandlerInfo _info = null;
    private String _handleRequestSvcName = null;
    private String _handleResponseSvcName = null;
    private String _handleFaultSvcName = null;

    private static final String SUCCESS = "0";
    private static final String FAILURE = "1";
    private static final String JAXRPCEXCEPTION = "2";
    private static final String SOAPFAULTEXCEPTION = "3";

    public static String MESSAGECONTEXT = "messageContext";
    public static String HANDLE_REQUEST_SERVICE = "handleRequestService";
    public static String HANDLE_RESPONSE_SERVICE = "handleResponseService";
    public static String HANDLE_FAULT_SERVICE = "handleFaultService";
    public static String STATUSCODE = "statusCode";
    public static String FAULTMESSAGE = "faultMessage";

    public HandlerTemplate()
    {
        super();
    }

    public void init(javax.xml.rpc.handler.HandlerInfo info)
    {
        _info = info;
        Map config = _info.getHandlerConfig();
        // With no handler config all three names stay null, so every hook returns true without
        // invoking anything.
        if (config != null)
        {
            _handleRequestSvcName = (String)config.get(HANDLE_REQUEST_SERVICE);
            _handleResponseSvcName = (String)config.get(HANDLE_RESPONSE_SERVICE);
            _handleFaultSvcName = (String)config.get(HANDLE_FAULT_SERVICE);
        }
        _headernames = _info.getHeaders();
    }

    public QName[] getHeaders()
    {
        return _headernames;
    }

    public boolean handleRequest(Object context)
    {
        return invokeSvc(_handleRequestSvcName, context);
    }

    public boolean handleResponse(Object context)
    {
        return invokeSvc(_handleResponseSvcName, context);
    }

    public boolean handleFault(Object context)
    {
        return invokeSvc(_handleFaultSvcName, context);
    }

    private boolean invokeSvc(String svcName, Object context)
    {
        if (svcName != null)
        {

            // Names have the form interface:service and are split at the first colon, so a:b:c
            // gives interface a and service b:c.
            int index = svcName.indexOf(":");
            String ifc = svcName.substring(0, index);
            String svc = svcName.substring(index+1);

            IData data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put( dataCursor, MESSAGECONTEXT, context);
            dataCursor.destroy();

            // create the new invoke state and check for user ACLs only if
            // ACL checking is enabled.
            InvokeState savedState = InvokeState.getCurrentState();
            // Requires the handler to run on a ServerThread that has a current invoke state, since
            // the caller's user, session and protocol info are copied from it.
            ServerThread svr_thread = (ServerThread)Thread.currentThread();
            InvokeState newState = new InvokeState();
            // The service runs on a fresh state so its call stack and private data stay apart from
            // the caller's; retry is disabled and MTOM cached files are not cleaned up when it
            // ends.
            svr_thread.setInvokeState(newState);
            newState.setDisableRetry(true);
            newState.setUser(savedState.getUser());
            newState.setSession(savedState.getSession());
            newState.setProtocolInfoIf(savedState.getProtocolInfoIf());
            newState.setCleanUpMTOMCachedFiles(false);
            
            boolean isACLCheckRequired = isACLCheckRequired(ifc + ":" + svc);
            if (!isACLCheckRequired)
                newState.setCheckAccess(false);

            IData out = null;

            try
            {
                // set flag to indicate service is being invoked as a handler
                // service.
                newState.setPrivateData("handlerinvoke", true);
                out= Service.doInvoke(ifc, svc, data);
            } catch (Exception e)
            {
                // Any invoke failure reaches the JAX-RPC runtime as a JAXRPCException with the
                // original as its cause.
                throw new JAXRPCException(e.getLocalizedMessage(), e);
            } finally
            {
                // Restoring in finally keeps the caller's state on the thread even when the invoke
                // throws; the MTOM cached files gathered by the handler service are then passed on
                // so they outlive the temporary state.
                svr_thread.setInvokeState(savedState);
                MTOMCachedFilesManager.putCachedFilesToInvokeState((Collection) newState.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY));
            }
            return processOutput(out);

        }
        return true;
    }

    public void destroy()
    {
        _headernames = null;
        _info = null;
        _handleRequestSvcName = null;
        _handleResponseSvcName = null;
        _handleFaultSvcName = null;
    }

    private boolean processOutput(IData out)
    {
        if (out != null)
        {
            IDataCursor outCursor = out.getCursor();
            // Output with no statusCode, or with a value outside 0 to 3, lets processing continue.
            String statusCode = IDataUtil.getString( outCursor, STATUSCODE);
            if (statusCode != null)
            {
                // Code 1 returns false, which JAX-RPC treats as stopping the handler chain; codes
                // 2 and 3 throw with faultMessage, the SOAP fault having no fault code, actor or
                // detail.
                String faultMessage = IDataUtil.getString( outCursor, FAULTMESSAGE);
                if (SUCCESS.equals(statusCode)) // statusCode == "0"
                    return true;
                else if(FAILURE.equals(statusCode)) // statusCode == "1"
                    return false;
                else if(JAXRPCEXCEPTION.equals(statusCode)) // statusCode == "2"
                    throw new JAXRPCException(faultMessage);
                else if(SOAPFAULTEXCEPTION.equals(statusCode))// statusCode == "3"
                    throw new SOAPFaultException(null, faultMessage, null, null);

                return true;
            }
        }
        return true;
    }
    
    private boolean isACLCheckRequired(String nsName) {
	    BaseService service = Namespace.getService(NSName.create(nsName));
    	if (service != null)
    		return service.checkAclsInternally();
    	// Services not found in the namespace keep the ACL check
        return true;
    }

    public String getRequestServiceName()
    {
        return _handleRequestSvcName;
    }

    public String getResponseServiceName()
    {
        return _handleResponseSvcName;
    }

    public String getFaultServiceName()
    {
        return _handleFaultSvcName;
    }

}
