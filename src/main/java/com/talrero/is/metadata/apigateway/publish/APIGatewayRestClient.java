/*
 * Sends one API definition to an API Gateway REST endpoint as a multipart form and returns the
 * gateway's id for it. invoke opens a session HTTP context with the connection's credentials and
 * builds the multipart body. It parses the body's own top-level headers back out to use as request
 * headers, then POSTs to create or PUTs to update, depending on the identifier and the bean's
 * cloud operation. Before an update it GETs the existing API, treating a 404 as "create instead"
 * and refusing to replace an active API. The static testConnection and the instance method
 * getApiNameAndVersion issue standalone GETs, and the methods that send requests release their
 * context in finally blocks.
 */
package com.talrero.is.metadata.apigateway.publish;

import com.ibm.icu.text.MessageFormat;
import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.beans.APIBean;
import com.talrero.is.metadata.api.exception.AbstractException;
import com.talrero.is.metadata.api.exception.AuthorizationException;
import com.talrero.is.metadata.api.exception.PublishException;
import com.talrero.is.metadata.api.exception.StreamCreationException;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.mime.MimeData;
import com.wm.net.mime.MimeDataException;
import com.wm.net.mime.MimeDataUtil;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLHandshakeException;

public class APIGatewayRestClient {

	public static final int HTTP_201 = 201;

	public static final int HTTP_200 = 200;

	public static final int HTTP_400 = 400;

	public static final int HTTP_401 = 401;

	public static final int HTTP_404 = 404;

	public static final int HTTP_500 = 500;

	private APIConnection connection;
	/**
	 * Raw API definition placed in the file part; only the four-argument constructor sets it.
	 */
	private InputStream inputStream;
	/**
	 * Gateway id of an existing API; null or empty means create. It is cleared to null when the
	 * gateway answers 404 for it.
	 */
	private String apiGatewayIdentifier;
	/**
	 * Context shared by invoke and makeRestCall; makeRestCall releases it after the main request.
	 */
	private HttpContext ctx;
	private APIBean apiBean;

	public APIGatewayRestClient(APIConnection connection, InputStream inputStream, String apiGatewayIdentifier,
			APIBean apiBean) {
		this.connection = connection;
		this.inputStream = inputStream;
		this.apiGatewayIdentifier = apiGatewayIdentifier;
		this.apiBean = apiBean;
	}

	/**
	 * Suits getApiNameAndVersion; invoke needs the bean and stream that only the other constructor
	 * sets.
	 */
	public APIGatewayRestClient(APIConnection connection) {
		this.connection = connection;
	}

	/**
	 * Stream and messaging failures become StreamCreationException, while gateway exceptions pass
	 * through unchanged. The success message is chosen after the call, so an identifier cleared by
	 * a 404 is logged as a new publish rather than an update.
	 */
	public String invoke() throws AbstractException {
		ctx = Session.getHttpContext(true, "(httpclient)");
		ctx.setAuth(connection.getUserName(), connection.getPassword());

		InputStream mimeStream = null;
		String identifier = null;

		try {
			// One stream serves two readers in order: prepareHttpHeader consumes the envelope's
			// header lines, then makeRestCall sends the rest as the request body.
			mimeStream = prepareMimeStream();
			Values headers = prepareHttpHeader(mimeStream);
			identifier = makeRestCall(headers, mimeStream);
		} catch (MessagingException | IOException e) {
			throw new StreamCreationException(e, "API_GATEWAY", apiBean.getDescriptorName());
		} catch (Exception e) {
			throw e;
		} 
		if (null == apiGatewayIdentifier) {
			APLog.info(APMessageBundle.API_GATEWAY_PUBLISH_SUCCESS, apiBean.getDescriptorName(), identifier);
		} else {
			APLog.info(APMessageBundle.API_GATEWAY_UPDATE_SUCCESS, apiBean.getDescriptorName());
		}
		return identifier;
	}

	public InputStream prepareMimeStream() throws MimeDataException {
		MimeData temp = getMimeData();
		return getMimeStream(temp);
	}

	/**
	 * Builds a multipart/form-data envelope whose parts are file (the definition stream), type,
	 * apiName and, when set, apiVersion.
	 */
	public MimeData getMimeData() throws MimeDataException {
		MimeData niftyMime;
		IData headerIData = IDataFactory.create();
		IDataUtil.put(headerIData.getCursor(), "Accept", "application/json");
		IDataUtil.put(headerIData.getCursor(), "Content-type", "multipart/form-data");
		niftyMime = (MimeData) MimeDataUtil.createMimeMessage(null, null, headerIData);

		// headerIData is reused as the file part's headers, so the envelope's Accept and
		// Content-type entries are removed first.
		IDataUtil.remove(headerIData.getCursor(), "Accept");
		IDataUtil.remove(headerIData.getCursor(), "Content-type");
		InputStream apiTypeStream = null;
		// Type mapping: WSD sends "wsdl" with file name wsd.wsdl as octet-stream;
		// RAD_OPENAPI_PRODUCER sends "openapi" and any other type sends "swagger", both as
		// swagger.json with text/json.
		if ("WSD".equalsIgnoreCase(apiBean.getType())) {
			IDataUtil.put(headerIData.getCursor(), "Content-type", "application/octet-stream");
			IDataUtil.put(headerIData.getCursor(), "Content-Disposition",
					"form-data; name=\"file\";filename=\"wsd.wsdl\"");
			apiTypeStream = new ByteArrayInputStream("wsdl".getBytes());
		} else {
			IDataUtil.put(headerIData.getCursor(), "Content-type", "text/json");
			IDataUtil.put(headerIData.getCursor(), "Content-Disposition",
					"form-data; name=\"file\";filename=\"swagger.json\"");
			if ("RAD_OPENAPI_PRODUCER".equalsIgnoreCase(apiBean.getType())) {
				apiTypeStream = new ByteArrayInputStream("openapi".getBytes());
			} else {

				apiTypeStream = new ByteArrayInputStream("swagger".getBytes());
			}
		}
		// The file part reads the caller's definition stream, which must not have been consumed
		// earlier.
		MimeDataUtil.addBodyPart(niftyMime, inputStream, null, null, null, true, true, headerIData, false);

		// Each form field is its own nested MimeData carrying a Content-Disposition name, then
		// added as a body part of the envelope.
		IData apiTypeHeaderIData = IDataFactory.create();
		IDataUtil.put(apiTypeHeaderIData.getCursor(), "Content-Disposition", "form-data; name=\"type\"");
		MimeData apiTypeMimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, apiTypeHeaderIData);
		MimeDataUtil.addBodyPart(apiTypeMimeData, apiTypeStream, null, null, null, true, true, null, false);
		MimeDataUtil.addBodyPart(niftyMime, apiTypeMimeData, null, null, null, true, false, null, false);

		IData apiNameHeaderIData = IDataFactory.create();
		IDataUtil.put(apiNameHeaderIData.getCursor(), "Content-Disposition", "form-data; name=\"apiName\"");
		MimeData apiNameMimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, apiNameHeaderIData);
		String apiName;
		// Without an explicit API name, the descriptor name is used with each ':' turned into '.',
		// e.g. "pkg.sub:svc" becomes "pkg.sub.svc".
		if (!ValidationsUtil.isNullOREmpty(apiBean.getApiName())) {
			apiName = apiBean.getApiName();
		} else {
			apiName = apiBean.getDescriptorName();
			apiName = apiName.replace(':', '.');
		}

		InputStream apiNameStream = new ByteArrayInputStream(apiName.trim().getBytes());
		MimeDataUtil.addBodyPart(apiNameMimeData, apiNameStream, null, null, null, true, true, null, false);
		MimeDataUtil.addBodyPart(niftyMime, apiNameMimeData, null, null, null, true, false, null, false);
		

		
		// The apiVersion part is sent only when a non-empty version is set; the value is trimmed
		// like the name.
		if(!ValidationsUtil.isNullOREmpty(apiBean.getApiVersion())) {

			IData apiVersionHeaderIData = IDataFactory.create();
			IDataUtil.put(apiVersionHeaderIData.getCursor(), "Content-Disposition", "form-data; name=\"apiVersion\"");
			MimeData apiVersionMimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, apiVersionHeaderIData);
			InputStream apiVersionStream = new ByteArrayInputStream(apiBean.getApiVersion().trim().getBytes());
			MimeDataUtil.addBodyPart(apiVersionMimeData, apiVersionStream, null, null, null, true, true, null, false);
			MimeDataUtil.addBodyPart(niftyMime, apiVersionMimeData, null, null, null, true, false, null, false);
		}	
		
		return niftyMime;
	}

	/**
	 * Serializes the whole envelope, top-level headers included, to a string and wraps its bytes
	 * in the platform default charset.
	 */
	private InputStream getMimeStream(MimeData niftyMime) throws MimeDataException {
		InputStream temp = new ByteArrayInputStream(MimeDataUtil.getEnvelopeStream(niftyMime, null, true).getBytes());
		if (!(temp instanceof ByteArrayInputStream) && !(temp instanceof BufferedInputStream))
			temp = new BufferedInputStream(temp);
		return temp;
	}

	/**
	 * Reads header lines up to the first blank line, leaving the stream positioned at the body.
	 * Each header is appended at the end, so repeated names keep their order.
	 */
	public Values prepareHttpHeader(InputStream temp) throws MessagingException {
		InternetHeaders mimeheaders = new InternetHeaders(temp);
		Enumeration headers = mimeheaders.getAllHeaders();
		Header mHdr;
		IData hdr = IDataFactory.create();
		IDataCursor idhc_hdr = hdr.getCursor();
		while (headers.hasMoreElements()) {
			mHdr = (Header) headers.nextElement();
			idhc_hdr.last();
			idhc_hdr.insertAfter(mHdr.getName(), mHdr.getValue());
		}
		idhc_hdr.destroy();
		return Values.use(hdr);
	}

	private String makeRestCall(Values headers, InputStream mimeStream)
			throws AbstractException, IOException {
		String identifier = null;
		try {
			// Runs before the create/update choice because a 404 there clears
			// apiGatewayIdentifier, turning a non-cloud update into a create.
			boolean isApiActive = checkApiIdentifierStatus(headers);
			ctx.setTempHdr(headers);
			InputStream is = null;
			// POST when a non-cloud bean has no identifier or a cloud bean's operation is
			// "create"; any other case takes the PUT path to the identifier.
			if ((ValidationsUtil.isNullOREmpty(apiGatewayIdentifier) && !apiBean.isCloudApi())
					|| (apiBean.isCloudApi() && apiBean.getOperation().equals("create"))) {
				String url = MessageFormat.format("{0}/rest/apigateway/apis", connection.getHost());
				if (url.startsWith("https"))
					setConnectionContext(ctx);
				is = ctx.post(url, mimeStream, null);
			} else {
				// A cloud update with no API id, including one cleared by a 404, is rejected
				// instead of falling back to create.
				if(apiBean.isCloudApi() && apiBean.getApiID() == null && apiBean.getOperation().equals("update")) {
					throw new PublishException(connection, "CLOUD_API", apiBean.getDescriptorName());
				}
				// An active API is not overwritten; for cloud beans, code 500 is recorded before
				// the throw.
				if (isApiActive) {
					if(apiBean.isCloudApi())
						apiBean.setResponseCode(HTTP_500);
					throw new PublishException(connection, "API_GATEWAY", "UPDATE", apiBean.getDescriptorName());
				}
				String url = MessageFormat.format("{0}/rest/apigateway/apis/{1}", connection.getHost(),
						apiGatewayIdentifier);
				if (url.startsWith("https"))
					setConnectionContext(ctx);
				is = ctx.put(url, mimeStream, null);
			}
			identifier = processResponse(is, ctx);
		} catch (Exception e) {
			throw e;
		} finally {
			// Releases the main context on success and on every exception, including those thrown
			// before any request is sent.
			releaseContext(ctx);
		}
		return identifier;
	}

	private static void setConnectionContext(HttpContext ctx) {
		Values v = new Values();
		ctx.setConnectionContext(v);
	}

	/**
	 * Status 200 and 201 go on to parse the body; 401 throws AuthorizationException; any other
	 * code throws PublishException carrying it, e.g. 409 gives a PUBLISH failure with "409". Cloud
	 * beans get the code recorded before any throw.
	 */
	private String processResponse(InputStream stream, HttpContext ctx)
			throws AbstractException, IOException {
		HttpHeader httpHeader = ctx.getResponseHeader();
		int returnCode = httpHeader.getResponseCode();
		if(apiBean.isCloudApi())
			apiBean.setResponseCode(returnCode);
		if (returnCode != HTTP_200 && returnCode != HTTP_201 && returnCode != HTTP_401) {
			throw new PublishException(connection, "API_GATEWAY", "PUBLISH", apiBean.getDescriptorName(),
					String.valueOf(returnCode));
		} else {
			if (returnCode == HTTP_401) {
				throw new AuthorizationException(connection, "API_GATEWAY", apiBean.getDescriptorName());
			}
		}
		
		// The id is taken from the JSON body; for cloud beans it is also stored on the bean, even
		// when it is null.
		IDataJSONCoder jsonCoder = new IDataJSONCoder();
		IDataCursor cursor = jsonCoder.decode(stream).getCursor();
		String apiIDFromResponse = getAPIIDFromResponse(cursor);
		if(apiBean.isCloudApi())
			apiBean.setApiID(apiIDFromResponse);
		return apiIDFromResponse;
	}
	
	/**
	 * The id is read from apiResponse.api.id only when responseStatus is SUCCESS, and null is
	 * returned otherwise. The apiResponse object must be present, and api must be present whenever
	 * the status is SUCCESS.
	 */
	public String getAPIIDFromResponse(IDataCursor cursor) {
		String identifier = null;
		IData response = IDataUtil.getIData(cursor, "apiResponse");
		if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
			IData api = IDataUtil.getIData(response.getCursor(), "api");
			identifier = IDataUtil.getString(api.getCursor(), "id");
		}
		return identifier;
	}

	/**
	 * Disconnects and closes the context, then drops the session's http-ctx entry. The idle
	 * timeout is reset only when the context created the session, and with no current session only
	 * the close happens.
	 */
	private void releaseContext(HttpContext ctx) {
		ctx.disconnect();
		ctx.close();
		Session session = Service.getSession();
		if (session == null)
			return;
		session.remove("http-ctx");
		if (ctx.isNewlyCreatedSession())
			Session.setIdleTimeoutForHttpClientSession(session);
	}

	/**
	 * Returns the HTTP status of a GET on the APIs list and logs an error for anything but 200.
	 * Any exception returns -1, logged as bad credentials when its message mentions Unauthorized,
	 * as a connection error for an SSL handshake cause, and otherwise as an unknown host.
	 * isSearchApi only selects which message variant is logged.
	 */
	public static int testConnection(APIConnection connection, boolean isSearchApi) {
		HttpContext ctx = Session.getHttpContext(true, "(httpclient)");

		try {
			String url = MessageFormat.format("{0}/rest/apigateway/apis", connection.getHost());
			if (url.startsWith("https")) {
				setConnectionContext(ctx);
			}
			ctx.setAuth(connection.getUserName(), connection.getPassword());
			ctx.get(url);
			HttpHeader httpHeader = ctx.getResponseHeader();
			int returnCode = httpHeader.getResponseCode();
			if (returnCode != HTTP_200) {
				if (isSearchApi)
					APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_UNKNOWN_HOST, connection.getHost());
				else
					APLog.error(APMessageBundle.API_GATEWAY_UNKNOWN_HOST, connection.getHost());
			}
			return returnCode;
		} catch (Exception e) {
			if (e.getMessage().contains("Unauthorized")) {
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_AUTH, connection.getHost(), connection.getUserName());
				return -1;
			} else if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				if (isSearchApi)
					APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_CONNECTION_ERROR, connection.getHost());
				else
					APLog.error(APMessageBundle.API_GATEWAY_CONNECTION_ERROR, connection.getHost());
				return -1;
			} else {
				if (isSearchApi)
					APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_UNKNOWN_HOST, connection.getHost());
				else
					APLog.error(APMessageBundle.API_GATEWAY_UNKNOWN_HOST, connection.getHost());
				return -1;
			}
		} finally {
			ctx.disconnect();
			ctx.close();
			Session session = Service.getSession();
			if (session != null) {
				session.remove("http-ctx");
				if (ctx.isNewlyCreatedSession())
					Session.setIdleTimeoutForHttpClientSession(session);
			}
		}
	}

	/**
	 * With no identifier it returns false without a request. The GET reuses the multipart request
	 * headers. A 404 clears the identifier and, for a cloud update, also clears the bean's id and
	 * records the 404; otherwise isActive is read from a SUCCESS response.
	 */
	private boolean checkApiIdentifierStatus(Values headers) throws IOException {
		boolean isApiActive = false;
		if (!ValidationsUtil.isNullOREmpty(apiGatewayIdentifier)) {
			String getUrl = MessageFormat.format("{0}/rest/apigateway/apis/{1}", connection.getHost(),
					apiGatewayIdentifier);
			HttpContext ctx1 = Session.getHttpContext(true, "(httpclient)");
			ctx1.setAuth(connection.getUserName(), connection.getPassword());
			ctx1.setTempHdr(headers);
			try {
				InputStream stream = ctx1.get(getUrl);
				if (ctx1.getResponseHeader().getResponseCode() == HTTP_404) {
					apiGatewayIdentifier = null;
					if (apiBean.isCloudApi() && apiBean.getOperation().equals("update")) {
						apiBean.setApiID(null);
						apiBean.setResponseCode(ctx1.getResponseHeader().getResponseCode());
					}
				} else {
					IDataJSONCoder jsonCoder = new IDataJSONCoder();
					IDataCursor cursor = jsonCoder.decode(stream).getCursor();
					IData response = IDataUtil.getIData(cursor, "apiResponse");
					if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
						IData api = IDataUtil.getIData(response.getCursor(), "api");
						isApiActive = IDataUtil.getBoolean(api.getCursor(), "isActive");
					}
				}
			} finally {
				releaseContext(ctx1);
			}
		}
		return isApiActive;
	}

	/**
	 * Returns a bean holding the descriptor name with a blank name and version. These are filled
	 * from the gateway only when apiID is set and the GET answers SUCCESS; a 404 is logged and
	 * leaves them blank.
	 */
	public APIBean getApiNameAndVersion(String descriptorName, String apiID) throws IOException {
		APIBean resultBean = new APIBean();

		resultBean.setDescriptorName(descriptorName);
		resultBean.setApiName("");
		resultBean.setApiVersion("");
		if (!ValidationsUtil.isNullOREmpty(apiID)) {
			String url = MessageFormat.format("{0}/rest/apigateway/apis/{1}", connection.getHost(), apiID);

			HttpContext ctx1 = Session.getHttpContext(true, "(httpclient)");

			if (url.startsWith("https"))
				setConnectionContext(ctx1);

			ctx1.setAuth(connection.getUserName(), connection.getPassword());

			IData headerIData = IDataFactory.create();
			IDataUtil.put(headerIData.getCursor(), "Accept", "application/json");
			IDataUtil.put(headerIData.getCursor(), "Content-type", "text/json");

			// Unlike the publish path, this GET sends its own JSON Accept and Content-type
			// headers.
			ctx1.setTempHdr(Values.use(headerIData));
			try {
				InputStream stream = ctx1.get(url);

				if (ctx1.getResponseHeader().getResponseCode() == HTTP_404) {
					APLog.error(APMessageBundle.API_GATEWAY_GET_API_DATA_ERROR, descriptorName, connection.getHost());
				} else {
					IDataJSONCoder jsonCoder = new IDataJSONCoder();
					IDataCursor cursor = jsonCoder.decode(stream).getCursor();
					IData response = IDataUtil.getIData(cursor, "apiResponse");
					if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
						IData api = IDataUtil.getIData(response.getCursor(), "api");
						resultBean.setApiName(IDataUtil.getString(api.getCursor(), "apiName"));
						resultBean.setApiVersion(IDataUtil.getString(api.getCursor(), "apiVersion"));

					}
				}

			} finally {
				releaseContext(ctx1);
			}
		}
		return resultBean;
	}
}
