package com.talrero.is.metadata.apiportal.publish;

import com.ibm.icu.text.MessageFormat;
import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIPortalConstants;
import com.talrero.is.metadata.api.exception.AbstractException;
import com.talrero.is.metadata.api.exception.AuthorizationException;
import com.talrero.is.metadata.api.exception.InvalidSwaggerException;
import com.talrero.is.metadata.api.exception.PublishException;
import com.talrero.is.metadata.api.exception.StreamCreationException;
import com.talrero.is.metadata.api.exception.UUIDException;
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
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLHandshakeException;

/**
 * This class is used to upload the swagger doc in APIPortal using REST api
 *
 */
public class APIPortalRestClient {

	private APIConnection connection;
	private InputStream swaggerStream;
	private String apiportalIdentifier;
	private String rsdName;
	private HttpContext ctx;
	private String type;

	public static final int HTTP_200 = 200;
	public static final int HTTP_401 = 401;
	public static final int HTTP_404 = 404;
	public static final int HTTP_500 = 500;

	public APIPortalRestClient(APIConnection connection, InputStream swaggerStream, String apiportalIdentifier, String type, String rsdName) {
		this.connection = connection;
		this.swaggerStream = swaggerStream;
		this.apiportalIdentifier = apiportalIdentifier;
		this.rsdName = rsdName;
		this.type = type;
		
	}

	/**
	 * This method will invoke the REST api of APIPortal to upload the document
	 * based on presence of APIPortal identifier in cnf file
	 *
	 * @return string - ApiPortal API identifier created or updated.
	 * @throws AbstractException
	 */
	public String invoke() throws AbstractException{
		//now we have to build a POST request with mimestream and header
		this.ctx = Session.getHttpContext(true, "(httpclient)");
		ctx.setAuth(connection.getUserName(), connection.getPassword());

		try {
			//prepare mime message
			InputStream mimeStream = prepareMimeStream();
			//prepare header
			Values headers = prepareHttpHeader(mimeStream);
			//hit the apiportal
			return makeRestCall(headers, mimeStream);
		} catch (MessagingException | IOException e) {
			throw new StreamCreationException(e, "API_PORTAL", rsdName);
		}
	}
	/**
	 * Creates InputStream of request body.
	 * @return multipart request body carrying the swagger document
	 * @throws MimeDataException
	 */
	private InputStream prepareMimeStream() throws MimeDataException {
		IData headerIData = IDataFactory.create();
		IDataUtil.put(headerIData.getCursor(), "Content-type", "multipart/form-data");
		// The envelope is created as multipart/form-data first; the header set is then reused for
		// the single JSON body part.
		MimeData mimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, headerIData);
		IDataUtil.remove(headerIData.getCursor(), "Content-type");
		IDataUtil.put(headerIData.getCursor(), "Content-type", "text/json");
		IDataUtil.put(headerIData.getCursor(), "Content-Disposition",
				"form-data; name=\"api-package\";filename=\"api-package.json\"");
		MimeDataUtil.addBodyPart(mimeData, swaggerStream, null, null, null, true, true, headerIData, false);
		// The whole envelope is buffered in memory so the same stream can be read twice, first for
		// headers and then as the body.
		InputStream mimestream = new ByteArrayInputStream(MimeDataUtil.getEnvelopeStream(mimeData, null, true).getBytes());
		if ((!(mimestream instanceof ByteArrayInputStream)) && (!(mimestream instanceof BufferedInputStream)))
			mimestream = new BufferedInputStream(mimestream);
		return mimestream;
	}

	private Values prepareHttpHeader(InputStream mimeStream) throws MessagingException {
		// Reading the headers consumes only the header block, leaving the stream positioned at the
		// body that is posted next.
		InternetHeaders mimeheaders = new InternetHeaders(mimeStream);
		Enumeration headers = mimeheaders.getAllHeaders();
		IData hdr = IDataFactory.create();
		IDataCursor idhc_hdr = hdr.getCursor();
		while(headers.hasMoreElements()) {
			Header mHdr = (Header) headers.nextElement();
			// Moving to the end before each insert keeps the headers in their original order.
			idhc_hdr.last();
			idhc_hdr.insertAfter(mHdr.getName(), mHdr.getValue());
		}
		idhc_hdr.destroy();
		return Values.use(hdr);
	}
	/**
	 * Hits the webMethods APIPortal upsert api.
	 * @param headers
	 * @param mimeStream
	 * @param urlSuffix For Creation it will be null and for update it will be identifier
	 * @return In case of APIPortal publication success, it returns APIPortal identifier, else null.
	 * @throws AbstractException
	 * @throws IOException
	 */
	private String makeRestCall(Values headers, InputStream mimeStream, String urlSuffix)
			throws AbstractException, IOException {
		String identifier = null;
		//set the header in httpContext
		ctx.setTempHdr(headers);
		InputStream is = null;
		// A null suffix targets the create URL; a non-null identifier appends "/id" to target the
		// update URL.
		String url = MessageFormat.format(APIPortalConstants.API_PORTAL_UPSERT_URL,
				connection.getHost(),
				urlSuffix == null ? "" : "/" + urlSuffix,
				type,
				connection.getTenant());
		/*
		 * For https the HTTP client expects a connection context.
		 * An empty one is set to initialize the client.
		 * */
		if(url.startsWith("https")) {
			setConnectionContext(ctx);
		}
		try {
			is = ctx.post(url, mimeStream, null);
			identifier = processResponse(is, ctx);
		}finally {
			// The context is released even when the post or the response check throws.
			releaseContext(ctx);
		}
		return identifier;
	}

	/**
	 * First check config file for apiportal identifier
	 * if it exists then try update it, otherwise, create it.
	 *
	 * @param headers
	 * @param mimeStream
	 * @return  In case of APIPortal publication success, it returns APIPortal identifier, else null.
	 * @throws AbstractException
	 * @throws IOException
	 */
	private String makeRestCall(Values headers, InputStream mimeStream) throws AbstractException, IOException {
		String identifier = null;
		try {
			// Clears a stored identifier that now returns 404, so the call below creates instead
			// of updating.
			cleanUpObsoleteIdentifier(headers);
			identifier = makeRestCall(headers, mimeStream, apiportalIdentifier);
		} catch (UnknownHostException|InvalidSwaggerException e) {
			throw e;
		} catch (UUIDException e) {
			// With the identifier cleared, the retry makes a fresh create call, and the GET check
			// is skipped because the identifier is empty.
			this.apiportalIdentifier = null;
			/*
			 * During an update API portal returned 500 with "Invalid UUID", so the record is treated as deleted.
			 * We will do the fresh insert now.
			 * */
			return invoke();
		}
		//Log appropriate message.
		if(apiportalIdentifier == null) {
			APLog.info(APMessageBundle.API_PORTAL_SUCCESS, rsdName, identifier);
		}else {
			APLog.info(APMessageBundle.API_PORTAL_UDPATE_SUCCESS, rsdName);
		}
		return identifier;
	}
	private void cleanUpObsoleteIdentifier(Values headers) throws IOException {
		/*If apiportalIdentifier is present in cnf and user has deleted the service from API portal
		 * then the update would fail.
		 * Hence before actually hitting the service creation url, hit the get URL.
		 * If 404 then we will try to create otherwise we try update.
		 *  */
		if(!ValidationsUtil.isNullOREmpty(apiportalIdentifier)) {
			// Any status other than 404, including errors, keeps the identifier, so an update is
			// still attempted.
			String getUrl = MessageFormat.format("{0}/abs/apirepository/apis/{1}?tenantName={2}",
					connection.getHost(),
					apiportalIdentifier,
					connection.getTenant());
			// A separate context is used so the main upload context is not disturbed by this
			// lookup.
			HttpContext ctx1 = Session.getHttpContext(true, "(httpclient)");
			ctx1.setAuth(connection.getUserName(), connection.getPassword());
			// The multipart headers from the upload are also sent on this GET.
			ctx1.setTempHdr(headers);
			try {
				ctx1.get(getUrl);
				int returnCode = ctx1.getResponseHeader().getResponseCode();
				if ( returnCode == HTTP_404) {
					apiportalIdentifier = null;
				} 
			} finally {
				releaseContext(ctx1);
			}
		}
	}

	private void releaseContext(HttpContext ctx) {
		ctx.disconnect();
		ctx.close();
		Session session = Service.getSession();
		if (session != null) {
			session.remove("http-ctx");
			if (ctx.isNewlyCreatedSession()) {
				Session.setIdleTimeoutForHttpClientSession(session);
			}
		}
	}

	/**
	 * This will also check for errors and throw respective exceptions.
	 *
	 * @param stream
	 * @param ctx
	 * @throws AbstractException
	 */
	private String processResponse(InputStream stream, HttpContext ctx) throws AbstractException, IOException {
		String identifier = null;
		HttpHeader httpHeader = ctx.getResponseHeader();
		int returnCode = httpHeader.getResponseCode();
		// Only 200, 401 and 500 carry a JSON body to decode; any other code becomes a
		// PublishException with that status.
		if (returnCode == HTTP_200 || returnCode == HTTP_401 || returnCode == HTTP_500) {
			IDataJSONCoder jsonCoder = new IDataJSONCoder();
			IDataCursor temp = jsonCoder.decode(stream).getCursor();
			if (returnCode == HTTP_401) {
				throw new AuthorizationException(connection, "API_PORTAL", rsdName);
			} else if (returnCode == HTTP_500 && IDataUtil.getString(temp, "message") != null) {
				String msg = IDataUtil.getString(temp, "message");
				if (msg.contains("Invalid UUID")) {
					throw new UUIDException(connection, rsdName, apiportalIdentifier);
				}else {
					throw new InvalidSwaggerException(connection, rsdName);
				}
			}

			// The body is expected to be a JSON array; its first element holds the outcome.
			IData[] tempArray = IDataUtil.getIDataArray(temp, "$rootArray");
			IData response = tempArray[0];
			/*
			 * Only a SUCCEEDED status yields an identifier; otherwise null is returned.
			 * */
			if("SUCCEEDED".equals(IDataUtil.getString(response.getCursor(), "status"))) {
				String link = IDataUtil.getString(response.getCursor(), "link");
				// The identifier is the last path segment of the link, e.g. ".../apis/abc-123"
				// gives "abc-123".
				identifier = link.substring(link.lastIndexOf('/') + 1, link.length());
			}
		} else {
			throw new PublishException(connection, "API_PORTAL", rsdName, String.valueOf(returnCode));
		}
		return identifier;
	}

	private static void setConnectionContext(HttpContext ctx) {
		Values v = new Values();
		ctx.setConnectionContext(v);
	}
	
	
	/**
	 * Returns the HTTP status, or -1 when an IOException is raised; a non-200 status is logged as
	 * invalid credentials but still returned.
	 */
	public static int testConnection(APIConnection connection) {
		HttpContext ctx = Session.getHttpContext(true, "(httpclient)");
		try {
			String url = MessageFormat.format("{0}/umc/rest/users?tenant={1}",
					connection.getHost(), connection.getTenant());
			if (url.startsWith("https")) {
				setConnectionContext(ctx);
			}
			ctx.setAuth(connection.getUserName(), connection.getPassword());
			// An empty POST to the users endpoint is enough to check host, tenant and credentials.
			ctx.post(url, (String) null);
			HttpHeader httpHeader = ctx.getResponseHeader();
			int returnCode = httpHeader.getResponseCode();
			if (returnCode != HTTP_200) {
				APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH,
						connection.getHost(), connection.getUserName(), connection.getTenant());
			}
			return returnCode;
		} catch (IOException e) {
			// The exception message is matched on "Unauthorized" to tell rejected credentials
			// apart from host or TLS problems.
			if (e.getMessage().contains("Unauthorized")) {
				APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH,
						connection.getHost(), connection.getUserName(), connection.getTenant());
				return -1;
			}
			if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				APLog.error(APMessageBundle.API_PORTAL_CONNECTION_ERROR, connection.getHost());
				return -1;
			}
			// Any other IOException is reported as an unknown host.
			APLog.error(APMessageBundle.API_PORTAL_UNKNOWN_HOST, connection.getHost());
			return -1;
		} finally {
			ctx.disconnect();
			ctx.close();
			Session session = Service.getSession();
			if (session != null) {
				session.remove("http-ctx");
				if (ctx.isNewlyCreatedSession()) {
					Session.setIdleTimeoutForHttpClientSession(session);
				}
			}
		}
	}
}
