/*
 * Handles an HTTP request that invokes a named service and writes the result back. The service is
 * looked up in the namespace and, when the iLive git flag is on, located or refreshed through the
 * registered service finder. Query string, body and any embedded XML are merged into one input;
 * CSRF-token and user-agent checks and the admin-forwarding rewrite are applied, and then the
 * service runs. Every outcome, including each caught exception, becomes an HTTP status plus output
 * for HTTPInvokeHandlerUtil.handleResponse. The lifecycle listener and the package context class
 * loader are set for the duration of the call and are always undone in the finally block.
 */
package com.wm.app.b2b.server;

import com.fasterxml.jackson.core.JsonParseException;
import com.talrero.is.rest.openapi.exception.OpenAPIRequestException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.invoke.IServiceFinder;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

public class HTTPInvokeHandler extends InvokeHandler {
	
    public static final boolean debug = false;
	public static final String XML_INPUT_FIELD = "$xmldata";
	public static final String DEFAULT_INVOKE_DIRECTIVE = "invoke";
	public static final String ANONYMOUS = "Anonymous";
	private static final String[] wildCardContentTypes = new String[] {
			"application/merge-patch+json", "application/*-patch+json", "application/*-patch+*",
			"application/merge-*+json", "application/merge-*+*", "application/merge-patch+*", "application/*-*+json",
			"application/*-*+*", "application/*+*", "application/*", "application/*+json" };
	public static final String HTTP_METHOD = "httpMethod";
	public static final String SERVICE_NAME = "serviceName";
	
	/**
	 * Shared by every handler instance. While it is null, updateFromGit returns the node it was
	 * given unchanged.
	 */
	private static IServiceFinder svcFinder = null;
	public static boolean updateFromGitForILive = false;
	
	static {
		// Computed once, when the class loads. It is true only in iLive mode with a non-empty git
		// host and an update interval other than "-1".
		String gitHost = Config.getProperty("watt.server.ilive.git.host");
		String gitUpdateFreq = Config.getProperty("60", "watt.server.ilive.updateSeconds");
		updateFromGitForILive = Server.inILive() && gitHost != null && !gitHost.isEmpty() 
				&& gitUpdateFreq != null && !gitUpdateFreq.equals("-1");
	}

	/**
	 * Replaces any earlier finder. Every later request that goes through updateFromGit uses the
	 * new one.
	 */
	public static void registerServiceFinder(IServiceFinder aServiceFinder) {
		svcFinder = aServiceFinder; 
	}
	
	
	public static void unregisterServiceFinder() {
		svcFinder = null;  
	}

	/**
	 * A URL that already starts with "invoke" keeps the directive "invoke"; for example
	 * "invoke/a.b:c" gives "invoke". Any other URL reads watt.server.invokeDirective, with
	 * "invoke" passed as the fallback.
	 */
	protected String getDirective(ProtocolState state) {
		String directive = DEFAULT_INVOKE_DIRECTIVE;
		if (!state.getHttpRequestUrl().startsWith(DEFAULT_INVOKE_DIRECTIVE)) {
			directive = Config.getProperty(DEFAULT_INVOKE_DIRECTIVE, "watt.server.invokeDirective");
		}
		return directive;
	}

	/**
	 * Same as the four-argument form, but with no DataProcessor, so input and output are not
	 * reshaped.
	 */
	public boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName) throws IOException, AccessException {
		return _process(state, cHandler, svcName, null);
	}
	
	/**
	 * Always returns true when it returns normally. The only exits without handleResponse are
	 * AccessException rethrows and the CSRF redirect page. An IOException from input decoding or
	 * from origin admin handling also escapes, because the Throwable handler does not catch it.
	 */
	public boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName, DataProcessor dataProcessor) throws IOException, AccessException {

		// Declared outside the try so the AccessException handler can put the session token into
		// the redirect query.
		String secureTokenFromReq = null;
		String secureTokenInSession = null;
		
		// A null session sends the request to the else branch, which answers 401 or 503 without
		// invoking anything.
		Session context = state.getInvokeState().getSession();
		Values out = null;
		Thread currentThread = Thread.currentThread();
		ClassLoader oldLoader = currentThread.getContextClassLoader();
		BaseService service = null;
		boolean isError = false;
		// Registered inside the try and unregistered in finally, so it is active only while this
		// request is in progress.
		LifecycleListener listener = new HTTPLifecycleListener(state);
		
		try {	
			
			Session session = state.getInvokeState().getSession();
			secureTokenInSession = session != null ? (String)session.get("secureCSRFToken") : null;
			
			LifecycleManager.registerLifecycleListener(listener);
			
			service = Namespace.getService(svcName);
			
			// Any result that is not a BaseService, null included, is reported as an unknown
			// service (404). This happens before the ordinary null check.
			if(updateFromGitForILive) {
				NSNode node = updateFromGit(state, service, svcName);
				if(node instanceof BaseService) {
					service = (BaseService) node;
				} else {
					throw new UnknownServiceException(EncUtil.filterHTML(svcName.toString()));
				}
			}
			
			if (service == null)
				throw new UnknownServiceException(EncUtil.filterHTML(svcName.toString()));
			String pkg = service.getPackageName();
			if (pkg != null && pkg.length() > 0) {
			    // Service classes are resolved through their package's loader for the duration of
			    // the invoke.
			    ClassLoader pkgLoader = ServerClassLoader.getPackageLoader(pkg);
			    currentThread.setContextClassLoader(pkgLoader);
			}
			
			state.getInvokeState().setService(service);

	        Values in = null;
	        // The input stays null when there is no query string. The later steps all accept a
	        // null input.
	        if (state.getHttpRequestUrlQuery() != null)
		        in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())), service, EncUtil.getNetEncoding());

	        // Runs before the body is read, so xmlFormat and the JSON settings can come only from
	        // query parameters.
	        determineFormattingRequirements(state, service,in);
	        
			// Rejects merge-patch bodies with 415 before the body is read.
			checkJsonMergePatch(state);
	
			in = HTTPInvokeHandlerUtil.getContentForPost_Put_Patch_Delete(state, cHandler, in, false);
			
			// The processor sees the merged query and body input before any $xmldata content is
			// expanded into it.
			if(dataProcessor != null) {
				in = dataProcessor.massageInput(in, svcName, state, cHandler);
			}
			
			getContentFrom$XmlData(state, in);
	
			boolean isRestRequest = thisIsARESTRequest(state);
	
			// Recorded on the invoke state before the CSRF fields are stripped. The origin
			// branches store their rewritten input again.
			state.getInvokeState().setInput(in);
	       
			if (context != null) {
	            if (in == null)
	                in = new Values();
				//
				// Add the request and response header to service input
				//
				if (state.gReqHdr != null)
					in.setPrivate("$httpreqhdr", state.gReqHdr);
				if (state.gRespHdr != null)
					in.setPrivate("$httprsphdr", state.gRespHdr);
				CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
				boolean csrfGuardEnabled = csrfMgr.isCSRFGuardEnabled();
				boolean permitted = ACLManager.permitInvoke(InvokeState.getCurrentUser(), service);
				String aclGrp = ACLManager.getAclGroup(service.toString());
				boolean isOriginHandled = false;
				// Token checks apply only to a caller allowed to invoke a service whose ACL group
				// is not Anonymous, and only while CSRF guarding is on.
				if(permitted && csrfGuardEnabled && !ANONYMOUS.equalsIgnoreCase(aclGrp)){
					String url = "";
					String svcNm = service.toString();
					
					if (isRestRequest) {
						// Builds the URL the guard checks. For a REST request, "pub.flow:debugLog"
						// becomes "pub/flow:debugLog" and then "rest/pub/flow/debugLog".
						String temp = svcNm.replaceAll("\\.", "/");
						temp = temp.replaceAll(":", "/");
						url = url + "rest/" + temp;
					} else {				
						if (isRESTV2Request(state)) {
							url = state.getReqUrl();
						} else {
							url = url + DEFAULT_INVOKE_DIRECTIVE + "/" + svcNm;
						}
					}
					
					String userAgent = null;
					// A User-Agent that differs from the one stored in the session fails as a CSRF
					// error. A request with no User-Agent skips this comparison.
					String userAgentFromRequest = state.gReqHdr.getFieldValue("User-Agent");
					if(session != null){
						userAgent = (String)session.get("userAgent");
						if(userAgentFromRequest != null && !userAgentFromRequest.equals(userAgent)){
							throw new CSRFGuardException(AccessExceptionBundle.class,
									AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
						}
					}
					
					if(in != null){
						// The token is read before it is removed, and TOKEN_NAME and TOKEN_VALUE
						// are dropped as well, so none of these fields reach the service input.
						secureTokenFromReq = (String)in.get("secureCSRFToken");
						in.remove("secureCSRFToken");
		            	IDataCursor cursor = in.getCursor();
		            	if (cursor.first("TOKEN_NAME")) {
		            		cursor.delete();
		            	}
		            	if (cursor.first("TOKEN_VALUE")) {
		            		cursor.delete();
		            	}
		            	cursor.destroy();
					}

					// handle wm.admin.controller:execute calls for origin also
					if ("wm.admin.controller:execute".equals(svcNm)) {
						// For the admin execute service, the guard checks the request path without
						// its leading slash or query string.
						url = getUrlForAdminRequest(state);
					}

					String wmicHeaders = state.gReqHdr.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON");
					if(ILiveUtil.inOrigin() && !isOriginHandled && !Strings.isEmpty(wmicHeaders)){
						// On the origin server, the forwarding header replaces the input with a
						// description of the request. An empty result leaves the input as it was,
						// or creates a new empty one.
						Values tempIn = handleOriginAdminRequests(state, in, cHandler, url, wmicHeaders);
						if(tempIn != null && tempIn.size() > 0){
							in = tempIn;
							state.getInvokeState().setInput(in);
						} else if(in == null)
						{
							in = new Values();
							state.getInvokeState().setInput(in);
						}
						isOriginHandled = true;
					}
					// The agent passed here is the one stored in the session, not the request
					// header. Token sources are tried in order: the input field, then the
					// secureCSRFToken header (only when X-Requested-With contains "ajaxRequest"),
					// then X-CSRF-TOKEN. Both tokens must be present and equal; otherwise the
					// request fails.
					if(csrfMgr.needToCheckToken(url) && !csrfMgr.isAgentAllowed(userAgent)){
						if(secureTokenFromReq == null){
							String xRequestedWith = state.gReqHdr.getFieldValue("X-Requested-With");
							if(null != xRequestedWith && -1 != xRequestedWith.indexOf("ajaxRequest") ){
								secureTokenFromReq = state.gReqHdr.getFieldValue("secureCSRFToken");	
							}
						}
						if(secureTokenFromReq == null){
							secureTokenFromReq = state.gReqHdr.getFieldValue("X-CSRF-TOKEN");
						}
						if(secureTokenInSession != null && secureTokenFromReq != null){
							if(!secureTokenInSession.equals(secureTokenFromReq)){
								throw new CSRFGuardException(AccessExceptionBundle.class,
										AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
							}
						} else {
							throw new CSRFGuardException(AccessExceptionBundle.class,
									AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
						}
					}
				
				}
				
				// ILive related admin requests support (conditions to include checks for origin server are met)
				String wmicHeaders = state.gReqHdr.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON");
				// Covers origin requests that skipped the CSRF block, for example because guarding
				// is off. Only the admin execute service gets a URL, so every other service falls
				// through unchanged.
				if(ILiveUtil.inOrigin() && !isOriginHandled && !Strings.isEmpty(wmicHeaders))
				{
					JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON header is : (" + wmicHeaders + ")");
					String url = null;
					if ("wm.admin.controller:execute".equals(service.toString()))
					{
						url = getUrlForAdminRequest(state);
					}
					if(url != null)
					{
						// this request need to be handle specially
						// special request handling method
						Values tempIn =  handleOriginAdminRequests(state, in, cHandler, url, wmicHeaders);
						if(tempIn != null && tempIn.size() > 0){
							in = tempIn;
							state.getInvokeState().setInput(in);
						}
						isOriginHandled = true;
						// With no input at all, the service receives only request_url. This new
						// object is not stored on the invoke state.
						if(in == null)
						{
							in = new Values();
							in.put("request_url", state.getRequestUrl());
						}
					}
				}
				
				boolean skipDataMassage = false;
				IData outputData = null;
				//Real or mock service execute
				if ("/admin/ping".equalsIgnoreCase(state.getRequestUrl()) ||
						"/admin/isReachable".equalsIgnoreCase(state.getRequestUrl()))
				{
					outputData = IDataFactory.create();
					IDataUtil.put(outputData.getCursor(), "$status", "success");
					skipDataMassage = true;
				}
				else
				{
					outputData = InvokeManager.getDefault().invoke(service, in, false);
				}
				out = Values.use(outputData);
	
				// Errors from massageOutput become the response body and are not rethrown. An
				// OpenAPI error uses the response code and message already set on the state.
				if(!skipDataMassage && dataProcessor != null) {
					try {
					out = dataProcessor.massageOutput(out, svcName, state);
					} catch (com.talrero.is.rest.openapi.exception.OpenAPIRequestException e) {
						isError = true;
						out = handleOpenAPiRequestErrors(state, e);
					}catch (ServiceException e) {
						isError = true;
						out = commonExceptionCleanup(state,svcName, context, service, e);
					}
				}
				
				// Receives the raw service output, not the massaged copy in out.
				HTTPServerUtil.setResponseAndHeaders(outputData);
				if (state.gReqHdr != null)
					out.setPrivate("$httpreqhdr", state.gReqHdr);
				if (state.gRespHdr != null)
					out.setPrivate("$httprsphdr", state.gRespHdr);

				if (!context.isKeepSession() && context.getCalls() <= 1) {
					if (service != null && service.isStateless()) {
						if(state != null)
							state.clearCookieID();
					} else
						context.setKeepSession();
				}
				
				if(service != null && !service.isStateless() && !state.getInvokeState().isStatelessPort())
				{
					context.setKeepSession();
				}

			} else {
		
				// A presented session ID that does not map to a session gets 401, and the ssnid
				// cookie is blanked. Otherwise the server answers 503: first because it is
				// quiesced, and failing that because of the limit error.
				if (state.getPresentedSsnID() != null) {
					isError = true;
					state.setResponseFieldValue("Set-Cookie", "ssnid=; path=/;");
					state.setResponse(401, HTTPMessages.getClientMessage("2"));
					state.checkAndAddWWWAuthHeader();
					out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
							AccessExceptionBundle.INVALID_SESSION_ID, ""));
				} else if (StateManager.isQuiesced()) {
					isError = true;
					state.setResponse(503, HTTPMessages.getClientMessage("3"));
					out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
							AccessExceptionBundle.NOT_ACCEPT_REQS, ""));
				} else {
					isError = true;
					state.setResponse(503, HTTPMessages.getClientMessage("4"));
					out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class,
							AccessExceptionBundle.SERVER_REACH_LIMIT, ""));
				}
		
			} // if (context != null)
		}catch(com.talrero.is.rest.openapi.exception.OpenAPIRequestException e){
			// The body is built from the response code and message already on the state, plus the
			// message of the exception's cause.
			isError = true;
			out = handleOpenAPiRequestErrors(state, e);
		}catch (AccessException e) {
			// After writing the error, this handler rethrows, so handleResponse at the end is
			// skipped.
			boolean isCSRFException = false;		
			String actoinToPerform = CSRFGuardManager.getInstance().getActionToPerform();
			if(e instanceof CSRFGuardException){
				isCSRFException = true;
			}
			if("REDIRECT".equals(actoinToPerform) && e instanceof CSRFGuardException){
				
				// Example: query "a=1" becomes "a=1&secureCSRFToken=<session token>", and an empty
				// query becomes "secureCSRFToken=<session token>". The result is the query of the
				// Continue link.
				String reqStr = state.getHttpRequestUrlQuery();
				if (reqStr != null && !reqStr.isEmpty()) {
					reqStr = reqStr + "&secureCSRFToken=" + secureTokenInSession;
				} else {
					reqStr = "secureCSRFToken=" + secureTokenInSession;
				}
				out = ErrorManager.handleError(e);
				logCSRFException(state, e);
				
				// An HTML response (false) ends the request normally after the redirect page is
				// written. Any other content type has $error written and the exception rethrown.
				if(handleExceptionMsgForCSRF(state, cHandler,out, service, reqStr)){
					if (context.getCalls() == 0)
						state.cleanUpSession(context);
					throw e;
				}
				else{
					return true;
				}
			}
		
			if (isCSRFException) {
				ResourceBundle bundle = ResourceBundle
						.getBundle("com.wm.app.b2b.server.resources.AccessExceptionBundle");
				state.setResponseMessage(MessageFormatter.format(bundle
						.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
			}
			// The session is cleaned up only when no call has been counted on it.
			if (context.getCalls() == 0)
				state.cleanUpSession(context);
			out = ErrorManager.handleError(e);
			HTTPInvokeHandlerUtil.handleExceptionMsg(state, cHandler, out);
			logCSRFException(state, e);
			throw e;
		} catch(UnknownServiceException e) {
			// Unknown services answer 404. The session is cleaned up when at most one call has
			// been counted.
			isError = true;
		    state.setResponse(404, HTTPMessages.getClientMessage("5"));
	    	out = ErrorManager.handleError(e, svcName.toString());
			if (context.getCalls() <= 1)
			{
				state.cleanUpSession(context);
			}
		}
		catch (UnsupportedMediaTypeException e) {
			// Raised by checkJsonMergePatch for an unmapped merge-patch content type.
			isError = true;
			state.setResponse(415, HTTPMessages.getClientMessage("36"));			
			out = ErrorManager.handleError(e, state.gReqUrl);
	    	if (context.getCalls() <= 1){
	    		state.cleanUpSession(context);
	    	}			    	
		}
		catch (Throwable e) {
			isError = true;
			// Status mapping: JSON parse or datatype errors give 400; ResetPasswordException with
			// a message gives 400 with that message; ISRuntimeException gives 503; a
			// ServiceException carrying status 400 gives 400; anything else gives 500.
			if ((e instanceof ServiceException && e.getCause() instanceof JsonParseException)
					|| e instanceof JsonParseException
					|| e instanceof InvalidDatatypeException) {
				state.setResponse(400, HTTPMessages.getClientMessage("30"));
			}
			else if (e instanceof ResetPasswordException && (e.getMessage()) != null)
			{
				state.setResponse(400, e.getMessage());
			}
			else if(e instanceof ISRuntimeException )
			{
				state.setResponse(503, HTTPMessages.getClientMessage("6"));
			} 
			else if(e instanceof ServiceException && ((ServiceException) e).getStatusCode() == 400){
				state.setResponse(400, HTTPMessages.getClientMessage("30"));
			} else {				
				state.setResponse(500, HTTPMessages.getClientMessage("6"));
			}
	    	out = commonExceptionCleanup(state,svcName, context, service, e);
		}  finally {
			// remove lifecycle listener
			LifecycleManager.unregisterLifecycleListener(listener);
			// Runs even when an exception is rethrown, so the thread never leaves with the package
			// loader.
			Thread.currentThread().setContextClassLoader(oldLoader);
		}

		// handle response here
		HTTPInvokeHandlerUtil.handleResponse(state, cHandler, svcName.getFullName(), out, isError);
		// Adds the UI security headers only when X-wM-AdminUI is "true", compared without regard
		// to case.
		setSecurityHeadersForUI(state);
		return true;
	} // process
		
	 /**
	  * Example: "/admin/foo?x=1" gives "admin/foo". A '?' at index 0 is not stripped, because the
	  * test is index > 0. An empty or null request URL gives null.
	  */
	 private String getUrlForAdminRequest(ProtocolState state) {
		 JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler in \"wm.admin.controller:execute\"");
			String tempUrl = state.getRequestUrl();
			String url = null;
			if(!Strings.isEmpty(tempUrl)) {
				url = tempUrl;
				// clean the url to compute params
				if(url.startsWith("/")) {
					url = url.substring(1).trim();
				}
				
				// remove query if in url
				int qMarkIndex = url.indexOf('?');
				if(qMarkIndex > 0) {
					url = url.substring(0, qMarkIndex).trim();
				} 
			}
			return url;
	 }
	
		/**
		 * Returns the input enriched with request_method, request_url, request_payload and
		 * $localadmin "true". With $filterOnInput, the method, endpoint and payload come from the
		 * input's httpMethod, apiEndPoint and input fields. Package jar calls take the method and
		 * service name from the header JSON and use the whole input as payload. If the header
		 * decodes to null, the request header and URL are used. With neither flag set, the four
		 * keys are added to the original input object and request_url is null.
		 */
		private Values handleOriginAdminRequests(ProtocolState state, Values in, ContentHandler cHandler, String url, String wmicHeaders) throws IOException
		{		
			JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin>");
			Values out = in;		
			String requestURL = null;
			String requestMethod = null;
			Values requestPayload = new Values();
			try
			{
				IData paramsData = new JSONCoder().decode(wmicHeaders);
				if(paramsData != null)
				{
					JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON : (" + Values.use(paramsData) + ")");
					IDataMap paramsMap = new IDataMap(paramsData);
					String serviceName = paramsMap.getAsString(SERVICE_NAME);
					// A missing serviceName makes this call throw. The catch below then writes a
					// 500 error.
					boolean isUploadOrDownloadApi = serviceName.contains("/package/") && serviceName.contains("/jar");		
					boolean filterOnInput = paramsMap.getAsBoolean("$filterOnInput");
					JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - $filterOnInput is : " + filterOnInput);
					
					if(filterOnInput) {
						out = new Values();
						Values req_payload = in.getValues("input");
						if(req_payload != null) {
							requestPayload = req_payload;
						} 
						requestMethod = in.getString(HTTP_METHOD);
						requestURL = HTTPHandler.getAdminURL(in.getString("apiEndPoint"));
					}
					if(isUploadOrDownloadApi)
					{
						out = new Values();
						if(paramsMap.get(HTTP_METHOD) != null  && !Strings.isEmpty(String.valueOf((Object) paramsMap.get(HTTP_METHOD)))  ) {
							requestMethod = String.valueOf((Object) paramsMap.get(HTTP_METHOD));
						} else {
							JournalLogger.logDebugPlus(5, 9999, 21, "HttpMethod not available in X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON.");
						}
						if(paramsMap.get(SERVICE_NAME)  != null && !Strings.isEmpty(String.valueOf((Object) paramsMap.get(SERVICE_NAME)))) {
							requestURL = HTTPHandler.getAdminURL(String.valueOf((Object) paramsMap.get(SERVICE_NAME)));
						}  else
						{
							JournalLogger.logDebugPlus(5, 9999, 21, "ServiceName not available in X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON.");
						}
							requestPayload = in;
					}
					
				} else {
					out = new Values();
					requestMethod = state.gReqHdr.getFieldValue(HTTP_METHOD);
					requestURL = state.getRequestUrl();
					requestPayload = in;
				}

				// Query parameters in the target URL are merged into the payload. A URL without
				// '?' is decoded as a whole parameter string.
				Values tempIn =  getRequestURLParams(requestURL);
				if(tempIn != null && tempIn.size() > 0) {
					requestPayload.copyFrom(tempIn);
				}
				// In the package jar case the payload is the input, which may be null.
				if(requestPayload == null) {
					requestPayload = new Values();
				}
				out.put("request_method", requestMethod);
				out.put("request_url", requestURL);
				out.put("request_payload", requestPayload);
				out.put("$localadmin", "true");	
				JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - out is : (" + out + ")");
				return out;			
			} catch (Exception e) {
				// The error body and the 500 status are written before the IOException leaves, so
				// the caller sees the response already populated.
				ErrorInfo errorInfo = HTTPHandler.createErrorInfo(url, e);
				ContentHandler responseCHandler = HTTPInvokeHandlerUtil.getResponseContentHandler(cHandler, state);
				responseCHandler.putOutputValues(state.getResponseOutputStream(), Values.use(errorInfo), state.getInvokeState());
				state.setResponse(500, HTTPServerUtil.getRecomendedReason("500"));
				throw new IOException(e);
			}
		}
		
	/**
	 * An unknown node is looked up through the finder. A known node is reread from the namespace
	 * only when the finder reports that its package was updated. Without a finder, the node is
	 * returned unchanged.
	 */
	public NSNode updateFromGit(ProtocolState state, NSNode node, NSName svcName) throws UnknownServiceException, IOException, ServerException {
		if (node == null) {
			if (svcFinder != null) {
				node = svcFinder.findService(state, svcName);
			}
		} else {
			if (svcFinder != null && svcFinder.updatePackage(state, svcName)) {
				node = Namespace.current().getNode(svcName);
			}
		}

		return node;
	}

	/**
	 * Query values take precedence. Only xmlFormat falls back to the service's own setting; the
	 * three JSON settings are stored as null when they are absent.
	 */
	private void determineFormattingRequirements(ProtocolState state,
			BaseService service, Values in) {
        String xmlFormat = null;
        if (in != null)
        	xmlFormat = in.getString("xmlFormat");
        if (xmlFormat == null)
        	xmlFormat = service.getXmlFormat();
        state.getInvokeState().setXmlFormat(xmlFormat);
        
        String jsonFormat = null;
        if (in != null)
        	jsonFormat = in.getString("jsonFormat");
        state.getInvokeState().setJsonFormat(jsonFormat);
        
        String jsonPrettyPrint = null;
        if (in != null) jsonPrettyPrint = in.getString("jsonPrettyPrint");
        state.getInvokeState().setJsonPrettyPrint(jsonPrettyPrint);
        
        String jsonDateEncoding = null;
        if (in != null) jsonDateEncoding = in.getString("jsonDateEncoding");
        state.getInvokeState().setJsonDateEncoding(jsonDateEncoding);
	}

	/**
	 * startsWith means "application/merge-patch+json; charset=utf-8" is rejected too. A null
	 * request URL, the admin case with request type 8, or a configured mapping lets the request
	 * through.
	 */
	private void checkJsonMergePatch(ProtocolState protocolState) throws UnsupportedMediaTypeException {
		
		HttpHeader reqHdr = protocolState.getReqHdr();
		String contentType = reqHdr == null ? null : reqHdr.getFieldValue("Content-Type");        
        
		if (contentType != null) {        	        	
        	if (contentType.startsWith("application/merge-patch+json") &&
        			protocolState.gReqUrl != null &&
					!(8 == protocolState.getRequestType() && protocolState.gReqUrl.startsWith("admin")) &&
					!isJsonMergePatchMappedToOtherContentType()) {
        		throw new UnsupportedMediaTypeException();
        	}
        }
	}
	
	private boolean isJsonMergePatchMappedToOtherContentType() {
		String mappingString = System.getProperty("watt.server.content.type.mappings");
		if (mappingString != null) {
			String[] mappings = mappingString.split(",");
			for (String mapping : mappings) {
				String[] pair = mapping.trim().split(" ");
				if (Arrays.asList(wildCardContentTypes).contains(pair[0]) &&
						!pair[1].equals("application/merge-patch+json")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The $xmldata string is parsed by the text/xml handler, and the fields it yields are copied
	 * into the same input object. Nothing changes unless that handler is the XML handler.
	 */
	private void getContentFrom$XmlData(ProtocolState state, Values in) throws IOException {
		if (in != null && in.get(XML_INPUT_FIELD) != null) {
			ContentHandler ch = ServerAPI.getContentHandler("text/xml");
			String xml = in.getString(XML_INPUT_FIELD);
			if (ch instanceof ContentHandler_XML && xml != null) {
				Values newIn = ((ContentHandler_XML) ch).getEmbeddedInput(xml, state.getInvokeState());
				if (newIn != null) {
					in.copyFrom(newIn);					
				}					
			}	
		}
	}

	/**
	 * Only CSRF failures are logged: to the error log, and to the security audit log with the URL
	 * and user when that log is enabled.
	 */
	private void logCSRFException(ProtocolState state, AccessException e) {
		if(e instanceof CSRFGuardException){
			Server.logError(e);
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog("CSRFGUARD", "304",
						"FAILURE", new Object[] { state.gReqUrl, state.gUserName });
			}
		}
	}
	
	/**
	 * Compares the first path segment of the URL, which has no leading slash, case-insensitively
	 * with "rest" or watt.server.RESTDirective (":" when unset). Example: "rest/pub/x" is true,
	 * "invoke/pub:x" is false.
	 */
	private boolean thisIsARESTRequest(ProtocolState	state) {
		
		String url = state.getHttpRequestUrl();
        String[] params = url.split("/");
        
        if ((!params[0].equalsIgnoreCase("rest")) && 
				(!params[0].equalsIgnoreCase( System.getProperty("watt.server.RESTDirective", ":"))))  {
        	return false;
        }
        return true;
	}
	
	/**
	 * The same test for "restv2" or watt.server.RESTDirective.V2. "rad" must match exactly, with
	 * case.
	 */
	private boolean isRESTV2Request(ProtocolState	state) {
		String url = state.getHttpRequestUrl();
        String[] params = url.split("/");

        if ((!params[0].equalsIgnoreCase("restv2")) &&
        		(!params[0].equalsIgnoreCase(System.getProperty("watt.server.RESTDirective.V2", ":"))) &&
        		(!params[0].equals("rad"))) {
        	return false;
        }
        
        return true;
   }
	
	/**
	 * For text/html it writes a page whose Continue button reloads /invoke/<service>?<input> and
	 * returns false. For any other type it writes {$error} through the response handler and
	 * returns true. The caller rethrows only on true.
	 */
	private boolean handleExceptionMsgForCSRF(ProtocolState state, ContentHandler requestCHandler, Values out, BaseService service, String input)throws IOException{
		ContentHandler responseCHandler = null;
		responseCHandler = HTTPInvokeHandlerUtil.getResponseContentHandler(requestCHandler, state);
		
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.resources.AccessExceptionBundle");
		
		if (responseCHandler.getContentType().equals("text/html")) {
			state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
			state.gResponse.write(EncUtil.getNetBytes("<table border='1'><tr><td>"+ MessageFormatter.format(bundle.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_REDIRECT))
					+ "</td></tr></table>" +
					"<tr><td colspan='2'> <input type='button' value='Continue'" + 
					" onclick=\"document.location='" + encodeForJavaScriptInAttribute("/invoke/" + service + "?" +
					input) + "';\"></input>" +"</td><tr>"
					));
			state.gResponse.write(EncUtil.getNetBytes("</body></html>\r\n"));
			return false;
		} else{
			Values outData = new Values();
			outData.put("$error", MessageFormatter.format(bundle.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
			responseCHandler.putOutputValues(state.getResponseOutputStream(), outData, state.getInvokeState());
			return true;
		}
	}
	
	private static String encodeForJavaScriptInAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "/?=&%._-:+,~*".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Prefers the error info already recorded on the invoke state. A failure to read it is logged,
	 * and only when no info exists is the original exception logged and turned into output. The
	 * session is cleaned up on a first call, without keep, for a stateless service.
	 */
	private Values commonExceptionCleanup(ProtocolState state, NSName svcName, Session context, BaseService service, Throwable except) {
		Values returnVals = null;
		try {
			returnVals = InvokeState.getCurrentErrorInfo();
		} catch (Throwable t) {
		    Server.logError(t);
		}
		if (returnVals == null) {
			// otherwise... log the better exception to the file
			Server.logError(except);
			returnVals = ErrorManager.handleError(except, svcName.toString());
		}
		if (!context.isKeepSession() && context.getCalls() <= 1 && service != null && service.isStateless()) {
			state.cleanUpSession(context);
		}
		return returnVals;
	}
	
	// build errors for OpenAPI exception
	private Values handleOpenAPiRequestErrors(ProtocolState state, Throwable t) {
		Values errors = new Values();
		errors.put("$code", state.getResponseCode());
		errors.put("$message", state.getResponseMessage());
		errors.put("$errorDetail", t.getCause().getMessage());
		
		Values errorResponse = new Values();
		errorResponse.put("$error", errors);
		
		return errorResponse;
	}
	
	/**
	 * Returns null for a null or empty URL. Example: "admin/x?a=1&b=2" decodes "a=1&b=2" into a
	 * and b; "a=1" with no '?' decodes the whole string.
	 */
	public static Values getRequestURLParams(String requestURL) throws IOException
	{
		if(Strings.isEmpty(requestURL)) {
			return null;
		}
		int idx = requestURL.indexOf("?");
		String url;
		if (idx >= 0) {
			url = requestURL.substring(idx +1);
		} else {
			url = requestURL;
		}
		JournalLogger.logDebugPlus(5, 8, 21, String.format("getRequestURLParams : (originalURL=%s) (modifiedURL=%s)",  requestURL, url));
		Values in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(url)), EncUtil.getNetEncoding());
		JournalLogger.logDebugPlus(5, 8, 21, "AdminRemoteHandler.getRequestPayload GET in: (" + in+")");
	    return in;
	}
	
	/**
	 * Reads the request header without a null check, so it relies on the request header being
	 * present.
	 */
	private static void setSecurityHeadersForUI(ProtocolState state) {
		String adminUIHeader = state.getReqHdr().getFieldValue("X-wM-AdminUI");
		if ("true".equalsIgnoreCase(adminUIHeader)) {
			HTTPDocHandler.setSecurityHeaders(state.getRespHdr());
		}
	}
}
