/*
 * Screens an HTTP request for SQL injection by checking its URL query and, when the filter asks
 * for content processing, its body or each multipart part. Query strings and non-XML bodies are
 * URL-decoded, split on "&" into key=value pairs and passed to a validator chosen by the filter's
 * configured database. XML or SOAP bodies are parsed by the server's content handler, and their
 * document text goes through a standard check. Any hit is reported through
 * EnterpriseGatewayUtil.processError with the filter and alert configuration. Bodies whose content
 * type equals an entry in a static, run-time replaceable exclusion list are skipped.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.SqlInjectionFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IDataCursor;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SqlInjectionFilterProcessor implements EnterpriseGatewayFilterProcessor {

	public static final String WATT_SERVER_ENTERPRISE_GATEWAY_SQL_INJECTION_IGNORE_CONTENT_TYPE = "watt.server.enterprisegateway.SQLInjection.ignoreContentType";
	/**
	 * Read once, when the class loads, from the server property named above.
	 */
	private static final String excludedContentTypeStr = Config
	        .getProperty("", WATT_SERVER_ENTERPRISE_GATEWAY_SQL_INJECTION_IGNORE_CONTENT_TYPE);

	/**
	 * Split on commas without trimming, so a value of "a, b" yields " b", which will not match a
	 * content type of "b".
	 */
	private static String[] excludedContentTypes = excludedContentTypeStr.split(",");

	/**
	 * Shared by every request; the only mutable state it relies on is the static exclusion list.
	 */
	private static SqlInjectionFilterProcessor instance = new SqlInjectionFilterProcessor();

	public static SqlInjectionFilterProcessor getInstance() {
		return instance;
	}

	/**
	 * Takes effect for all later requests on every thread, with the same comma splitting and no
	 * trimming; a null argument throws NullPointerException.
	 */
	public static void setIgnoreContentTypes(String ignoreContentTypes) {
		excludedContentTypes = ignoreContentTypes.split(",");
	}

	/**
	 * Runs the query check first and then the body check; each check depends only on its own
	 * filter flags, so either one, both or neither may run.
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
	        HttpHeader internalRequestHeader, List<MultipartParsedContent.PartContent> multiPartsPayload)
	        throws EnterpriseGatewayException {

		// The filter must be a SqlInjectionFilter, or this cast throws ClassCastException.
		SqlInjectionFilter sqlInjectFilter = (SqlInjectionFilter) filter;
		// check whether to check for the specified parameters or all parameters
		List<String> paramsList = new ArrayList<>(0);
		// A blank setting leaves the list empty, which means every parameter is checked; otherwise
		// names are split on commas and must match keys exactly, e.g. "id,name" checks only "id"
		// and "name".
		if (sqlInjectFilter.getSQLInjectionParameters().trim().length() > 0) {
			paramsList = Arrays.asList(sqlInjectFilter.getSQLInjectionParameters().split(","));
		}

		// perform Database specific SQLInjection check
		if (sqlInjectFilter.isDBSQLInjectionEnabled() && httpState.getHttpRequestUrlQuery() != null) {
			if (JournalLogger.isLogEnabled(149, 5)) {
				JournalLogger.logDebugPlus(4,
				        149,
				        new Object[] {filter.getName()});
			}
			try {
				// The whole query is decoded before the split, so "a=1%26b=2" becomes "a=1&b=2"
				// and yields two pairs; here '+' decodes to a space and a malformed escape makes
				// URLDecoder throw.
				String params = URLDecoder.decode(httpState.getHttpRequestUrlQuery(), "UTF-8");
				validateParameters(filter, alertConfig, sqlInjectFilter, paramsList, params.split("&"), httpState);
			} catch (Exception e) {
				// Every exception, including an EnterpriseGatewayException from validation, is
				// rewrapped with only its localized message, so the original type and cause are
				// not kept.
				throw new EnterpriseGatewayException(e.getLocalizedMessage());
			}

		}

		if (sqlInjectFilter.isContentProcessRequired()) {
			try {
				if (multiPartsPayload != null) {

					// Each part is checked against its own content type; the request's top-level
					// Content-Type is not consulted on this path.
					for (MultipartParsedContent.PartContent partContent : multiPartsPayload) {
						if (JournalLogger.isLogEnabled(149, 5)) {
							JournalLogger.logDebugPlus(4,
							        149,
							        new Object[] {sqlInjectFilter.getName() + " Multipart payload [" + partContent + "]"});
						}
						InputStream contentStream = partContent.getPartContent();
						processPayloadForSQLInjection(httpState, partContent.getContentType(), contentStream, filter,
						        alertConfig, sqlInjectFilter, paramsList);
					}

				} else {
					if (JournalLogger.isLogEnabled(149, 5)) {
						JournalLogger.logDebugPlus(4,
						        149,
						        new Object[] {filter.getName()});
					}
					String contentType = httpState.getRequestHeader().getFieldValue("Content-Type");
					// The check is handed the stream from getClonedStream, and it reads that
					// stream through or parses it.
					InputStream contentStream = httpState.getInStream().getClonedStream(-1L);
					processPayloadForSQLInjection(httpState, contentType, contentStream, filter, alertConfig,
					        sqlInjectFilter, paramsList);
				}
			} catch (IOException e) {
				// Only IOException is wrapped here; an EnterpriseGatewayException from the payload
				// check propagates as is.
				throw new EnterpriseGatewayException(e);
			}

		}

	}

	/**
	 * Checks each key=value token against the configured database's rules. Every offending
	 * parameter is reported separately, and the loop carries on after processError returns.
	 */
	private void validateParameters(EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
	        SqlInjectionFilter sqlInjectFilter, List<String> paramsList, String[] urlParams, HTTPState httpState)
	        throws EnterpriseGatewayException {

		String paramKey, paramValue = "";
		for (String urlParameter : urlParams) {
			paramKey = "";
			paramValue = "";
			// Worked cases: "a=b" gives key "a" and value "b"; "a=" gives key "a" and an empty
			// value; a bare "abc" has index -1, so its key is "" and its whole text becomes the
			// value.
			if (urlParameter.indexOf('=') > -1) {
				paramKey = urlParameter.substring(0, urlParameter.indexOf('='));
			}

			if (urlParameter.indexOf('=') < urlParameter.length() - 1) {
				paramValue = urlParameter.substring(urlParameter.indexOf('=') + 1);
			}

			// Check For specific parameter
			if (paramsList.size() != 0 && !paramsList.contains(paramKey)) {
				continue;
			}

			// validate for values
			String invalidChar = "";
			// Each database case runs its own validator and, on a non-empty result, formats
			// message "149.25" with the database, the request URL and the offending characters.
			switch (sqlInjectFilter.getSQLInjectionDB()) {
			case ORACLE:
				invalidChar = EnterpriseGatewayUtil.validateSqlInjectionforOracle(paramValue);
				if (!invalidChar.isEmpty()) {
					String failureMessage = MessageFormatter.format(
					        BundleUtil.getString(bundle, "149.25"), new Object[] {sqlInjectFilter.getSQLInjectionDB(),
					                httpState.getRequestUrl(), invalidChar});
					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}
				break;
			case DB2:
				invalidChar = EnterpriseGatewayUtil.validateSqlInjectionforDB2(paramValue);
				if (!invalidChar.isEmpty()) {
					String failureMessage = MessageFormatter.format(
					        BundleUtil.getString(bundle, "149.25"), new Object[] {sqlInjectFilter.getSQLInjectionDB(),
					                httpState.getRequestUrl(), invalidChar});
					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}
				break;
			case MYSQL:
				invalidChar = EnterpriseGatewayUtil.validateSqlInjectionforMySql(paramValue);
				if (!invalidChar.isEmpty()) {
					String failureMessage = MessageFormatter.format(
					        BundleUtil.getString(bundle, "149.25"), new Object[] {sqlInjectFilter.getSQLInjectionDB(),
					                httpState.getRequestUrl(), invalidChar});
					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}
				break;
			case SQL_SERVER:
				invalidChar = EnterpriseGatewayUtil.validateSqlInjectionforSqlServer(paramValue);
				if (!invalidChar.isEmpty()) {
					String failureMessage = MessageFormatter.format(
					        BundleUtil.getString(bundle, "149.25"), new Object[] {sqlInjectFilter.getSQLInjectionDB(),
					                httpState.getRequestUrl(), invalidChar});
					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}
				break;
			// Any other database setting leaves values unchecked.
			default:
				break; // no DB specific checks
			}
		}
	}

	/**
	 * Walks the Values produced by the content handler and checks the document under "node", or
	 * the document inside the SOAP message under "soapRequestData".
	 */
	private void validateXMLNode(EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
	        SqlInjectionFilter sqlInjectFilter, Values params, HTTPState httpState)
	                throws EnterpriseGatewayException {
		String paramKey;
		Document paramValue = null;

		// A content handler that returns no values leaves nothing to check.
		if (params == null) {
			return;
		}
		IDataCursor paramsCursor = params.getCursor();
		while (paramsCursor.next()) {
			paramKey = paramsCursor.getKey();

			if ("node".equals(paramKey)) {
				paramValue = (Document) paramsCursor.getValue();
			}

			if ("soapRequestData".equals(paramKey)) {
				SOAPMessage soapMessage = (SOAPMessage) paramsCursor.getValue();
				// A null SOAP message leaves paramValue unchanged.
				if (soapMessage != null)
					paramValue = soapMessage.getDocument();
			}
			try {
				if (paramValue != null) {
					// Runs the standard, not database-specific, check over the document's text
					// content, and reports hits with message "149.26".
					String invalidChar = EnterpriseGatewayUtil
					        .validateStandardSqlInjectionforXML(paramValue.getText());

					if (!invalidChar.isEmpty()) {
						String failureMessage = MessageFormatter
						        .format(BundleUtil.getString(bundle, "149.26"), new Object[] {invalidChar,
						                httpState.getRequestUrl()});
						EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
					}
				}
			} catch (WMDocumentException e) {
				throw new EnterpriseGatewayException(e);
			}
		}

	}

	/**
	 * Dispatches one body or part either to the XML check or to the key=value check, according to
	 * its content type and the filter's flags.
	 */
	private void processPayloadForSQLInjection(HTTPState httpState, String contentType, InputStream contentStream,
	        EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, SqlInjectionFilter sqlInjectFilter,
	        List<String> paramsList) throws IOException, EnterpriseGatewayException, UnsupportedEncodingException {

		// Compares the raw header value before normalisation, so "text/xml; charset=UTF-8" does
		// not match an exclusion entry of "text/xml"; a null type matches no entry.
		for (String excludedContentType : excludedContentTypes) {
			if (excludedContentType.equalsIgnoreCase(contentType))
				return;
		}

		// A part with no content stream is not checked.
		if (contentStream != null) {
			// The value ContentInfo reports replaces contentType, and it selects both the server
			// content handler and the branch below.
			ContentInfo contentInfo = new ContentInfo(contentType);
			contentType = contentInfo.getContentType();
			ContentHandler contentHandler = ServerAPI.getContentHandler(contentType);

			// if xml/soap content check for the XML and do standard sqlinjection
			// checks
			if (sqlInjectFilter.isStdSQLInjectionEnabled()
			        && (contentType.toLowerCase().contains("xml") || contentType.toLowerCase().contains("soap"))) {

				// Reached only with standard checks on and a type containing "xml" or "soap". An
				// XML body with only database checks enabled, or a form body with only standard
				// checks enabled, passes both branches unchecked.
				Values paramValues = contentHandler.getInputValues(contentStream, InvokeState.getCurrentState());
				validateXMLNode(filter, alertConfig, sqlInjectFilter, paramValues, httpState);

				// Check for database specific attacks, decode the parameters
			} else if (sqlInjectFilter.isDBSQLInjectionEnabled()
			        && !(contentType.toLowerCase().contains("xml") || contentType.toLowerCase().contains("soap"))) {

				// The whole body is read into memory as UTF-8.
				StringWriter writer = new StringWriter();
				IOUtils.copy(contentStream, writer, "UTF-8");
				String inputParameters = writer.toString();

				// A '%' not followed by two hex digits becomes "%25", so URLDecoder does not
				// throw; e.g. "a=50%" decodes back to "a=50%".
				inputParameters = inputParameters.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
				// '+' is escaped so it decodes to a literal plus rather than a space; e.g. "q=1+1"
				// stays "q=1+1" after decoding.
				inputParameters = inputParameters.replaceAll("\\+", "%2B");

				String params = URLDecoder.decode(inputParameters, "UTF-8");
				// The same parameter list and database rules apply here as to the URL query.
				validateParameters(filter, alertConfig, sqlInjectFilter, paramsList, params.split("&"), httpState);
			}

		}

	}

}
