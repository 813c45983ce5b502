/*
 * Checks a service's input pipeline against the service's signature and throws
 * InvalidInputException, with a message from the REST bundle, at the first missing or malformed
 * value. validate reads the params, requestBody and auth records from the signature and the
 * matching pipeline entries. It then runs the URL, parameter, request body, accept and auth checks
 * in that order, so an earlier failure hides later ones. Signature-driven checks are skipped when
 * the service or its records are absent, but serverURL is always required.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.rest.openapi.exception.InvalidInputException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	private InputValidator() {
	}

	/**
	 * Loaded once at class initialisation and shared by every check to look up message texts by
	 * key.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	// regex for valid url
	private static final String VALID_URL_PATTERN = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" + "(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)"
			+ "([).!';/?:,][[:blank:|:blank:]])?$";

	/**
	 * The pipeline must be non-null because a cursor is taken from it directly. A null service
	 * leaves every signature Optional empty, so only the serverURL check and the auth-type checks
	 * can still fail.
	 */
	public static void validate(IData inputPipleline, NSService service) {
		// top level input
		Optional<NSRecord> inputSignature = Optional.ofNullable(service).map(ser -> service.getSignature()).map(NSSignature::getInput);
		// top level output
		Optional<NSRecord> outputSignature = Optional.ofNullable(service).map(ser -> service.getSignature()).map(NSSignature::getOutput);
		// validated-nssignature input
		Optional<NSRecord> paramField = inputSignature.map(input -> input.getFieldByName("params")).map(NSRecord.class::cast);
		// validated-nssignature request body
		Optional<NSRecord> bodyField = inputSignature.map(input -> input.getFieldByName("requestBody")).map(NSRecord.class::cast);
		// validated-nssignature auth data
		Optional<NSRecord> authField = inputSignature.map(input -> input.getFieldByName("auth")).map(NSRecord.class::cast);
		// input values fully optional
		Optional<String> serverUrl = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "serverURL"));
		Optional<IData> params = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "params"));
		Optional<IData> requestBody = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "requestBody"));
		Optional<String> consumesMediaType = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "contentType"));
		Optional<String> acceptMediaType = Optional.ofNullable(IDataUtil.getString(inputPipleline.getCursor(), "accept"));
		Optional<IData> auth = Optional.ofNullable(IDataUtil.getIData(inputPipleline.getCursor(), "auth"));
		// validations
		validateUrl(serverUrl);
		validateParams(params, paramField);
		validateRequestBody(requestBody, bodyField, consumesMediaType);
		validateAcceptType(outputSignature, acceptMediaType);
		validateAuth(auth, authField);
	}

	private static void validateUrl(Optional<String> serverUrl) {
		// Compiled on every call. serverURL must be present and match the whole pattern: an http,
		// https, ftp, ftps, gopher, telnet or nntp scheme followed by ://, or mailto: or news:,
		// then one or more percent escapes or allowed characters. A bare host name without a
		// scheme therefore fails with key 166.120.
		Pattern pattern = Pattern.compile(VALID_URL_PATTERN);
		Matcher matcher = pattern
				.matcher(serverUrl.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"serverURL"}))));
		if (!matcher.matches()) {
			throw new InvalidInputException(BundleUtil.getString(bundle, "166.120", new Object[]{"serverURL"}));
		}
	}

	private static void validateParams(Optional<IData> paramData, Optional<NSRecord> paramField) {
		// A required params record needs a params document in the pipeline. When the record is
		// optional, validation continues with empty data, and the child checks below may still
		// fail.
		Optional<NSRecord> parameterField = paramField.filter(field -> !field.isOptional());
		if (parameterField.isPresent() && !paramData.isPresent()) {
			throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{parameterField.get().getName()}));
		}
		// The path record is checked whenever the signature declares it, with no optional filter,
		// so a declared path record demands params/path in the pipeline.
		Optional<NSRecord> pathField = paramField.map(field -> field.getFieldByName("path")).map(NSRecord.class::cast);
		Optional<IData> pathData = paramData.map(data -> IDataUtil.getIData(data.getCursor(), "path"));
		pathField.ifPresent(field -> validateField(field, pathData.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()})))));

		// Query, header and cookie records are checked only when marked required. Absent or
		// optional ones are skipped even when data is supplied.
		Optional<NSRecord> queryField = paramField.map(field -> field.getFieldByName("query")).filter(field -> !field.isOptional()).map(NSRecord.class::cast);
		Optional<IData> queryData = paramData.map(data -> IDataUtil.getIData(data.getCursor(), "query"));
		queryField.ifPresent(field -> validateField(field, queryData.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()})))));

		Optional<NSRecord> headerField = paramField.map(field -> field.getFieldByName("header")).filter(field -> !field.isOptional()).map(NSRecord.class::cast);
		Optional<IData> headerData = paramData.map(data -> IDataUtil.getIData(data.getCursor(), "header"));
		headerField.ifPresent(field -> validateField(field, headerData.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()})))));

		Optional<NSRecord> cookieField = paramField.map(field -> field.getFieldByName("cookie")).filter(field -> !field.isOptional()).map(NSRecord.class::cast);
		Optional<IData> cookieData = paramData.map(data -> IDataUtil.getIData(data.getCursor(), "cookie"));
		cookieField.ifPresent(field -> validateField(field, cookieData.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()})))));
	}

	/**
	 * Walks the signature record and the pipeline document in step. Each required child must be
	 * non-null; only presence is checked, not type or content.
	 */
	private static void validateField(NSRecord field, IData fieldInputData) {
		NSField[] nestedFields = field.getFields();
		for (NSField nestedField : nestedFields) {
			if (!nestedField.isOptional() && IDataUtil.get(fieldInputData.getCursor(), nestedField.getName()) == null) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{nestedField.getName()}));
			}
			// field types 2 and 4 are nested documents
			if ((nestedField.getType() == 2 || nestedField.getType() == 4) && IDataUtil.getIData(fieldInputData.getCursor(), nestedField.getName()) != null) {
				// Recursion happens only when the nested document is present. An optional
				// sub-document that is left out is not descended into, while a present one has its
				// own required fields enforced.
				validateField((NSRecord) nestedField, IDataUtil.getIData(fieldInputData.getCursor(), nestedField.getName()));
			}
		}
	}

	private static void validateRequestBody(Optional<IData> requestBody, Optional<NSRecord> bodyField, Optional<String> consumesMediatype) {
		// Nothing is checked when the body field is optional or absent. For a required body,
		// contentType is tested before requestBody, so a call missing both reports contentType.
		Optional<NSRecord> requiredBody = bodyField.filter(field -> !field.isOptional());
		requiredBody.ifPresent(field -> consumesMediatype.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"contentType"}))));
		requiredBody.ifPresent(field -> validateField(field, requestBody.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()})))));
	}

	private static void validateAuth(Optional<IData> auth, Optional<NSRecord> authField) {
		// A missing auth document or type gives an empty string, which matches no scheme. Matching
		// uses contains, so a type naming several schemes, for example BASIC_APIKEY, runs each
		// matching check.
		String type = auth.map(ath -> IDataUtil.getString(ath.getCursor(), "type")).orElse("");

		if (type.contains("BASIC")) {
			// Optional.map turns a null at any level into empty, so a missing http or basic
			// document counts the same as a missing user or pass.
			Optional<IData> basicData = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "http")).map(http -> IDataUtil.getIData(http.getCursor(), "basic"));
			Optional<String> username = basicData.map(basic -> IDataUtil.getString(basic.getCursor(), "user"));
			Optional<String> password = basicData.map(basic -> IDataUtil.getString(basic.getCursor(), "pass"));
			if (!username.isPresent() || !password.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"user & pass"}));
			}
		}
		if (type.contains("DIGEST")) {
			Optional<IData> digestData = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "http")).map(http -> IDataUtil.getIData(http.getCursor(), "digest"));
			Optional<String> username = digestData.map(digest -> IDataUtil.getString(digest.getCursor(), "user"));
			Optional<String> password = digestData.map(digest -> IDataUtil.getString(digest.getCursor(), "pass"));
			if (!username.isPresent() || !password.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"user & pass"}));
			}
		}
		if (type.contains("BEARER")) {
			Optional<IData> bearerData = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "http")).map(http -> IDataUtil.getIData(http.getCursor(), "bearer"));
			Optional<String> token = bearerData.map(bearer -> IDataUtil.getString(bearer.getCursor(), "token"));
			if (!token.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"token"}));
			}
		}
		if (type.contains("OAUTH2")) {
			// OAuth2 and OpenID tokens are read directly from their own documents under auth, not
			// from under http.
			Optional<String> token = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "oauth2")).map(oauth -> IDataUtil.getString(oauth.getCursor(), "token"));
			if (!token.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"token"}));
			}
		}
		if (type.contains("OPENID")) {
			Optional<String> token = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "openIdConnect")).map(openId -> IDataUtil.getString(openId.getCursor(), "token"));
			if (!token.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"token"}));
			}
		}
		if (type.contains("APIKEY")) {
			// Every field declared under the signature's auth/apiKey record must be present in the
			// pipeline's apiKey document, whatever its optional flag. The apiKey document itself
			// is required even when the signature has no such record.
			Optional<NSField[]> apiKeyFields = authField.map(field -> field.getFieldByName("apiKey")).map(NSRecord.class::cast).map(NSRecord::getFields);
			IData apiKey = auth.map(ath -> IDataUtil.getIData(ath.getCursor(), "apiKey"))
					.orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"apiKey"})));
			apiKeyFields.ifPresent(fields -> {
				for (NSField field : fields) {
					if (IDataUtil.get(apiKey.getCursor(), field.getName()) == null) {
						throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{field.getName()}));
					}
				}
			});
		}
	}

	private static void validateAcceptType(Optional<NSRecord> outputSignature, Optional<String> acceptMediaType) {
		// The accept media type is required only when some top-level output field is of type 2 or
		// 4. An absent output signature, or one with only other field types, needs none.
		outputSignature.map(NSRecord::getFields).ifPresent(fields -> {
			boolean responseBodyAvaialble = Arrays.stream(fields).map(NSField::getType)
					.anyMatch(type -> type.intValue() == 2 || type.intValue() == 4);
			if (responseBodyAvaialble && !acceptMediaType.isPresent()) {
				throw new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[]{"accept"}));
			}
		});
	}
}
