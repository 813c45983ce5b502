/*
 * Handles form posts by decoding the body with CGIBinCoder against the called service's input
 * signature. Output is rendered as HTML through the service template, or as a DefaultCoder page
 * when there is none. putHTML is also used by ContentHandler_Default.
 */
package com.wm.app.b2b.server;

import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Form posts (application/x-www-form-urlencoded): the body is decoded like a query string; the
 * output is the service's HTML template when it has one, else an HTML page of the values.
 */
public class ContentHandler_CGI extends BaseContentHandler {

	public ContentHandler_CGI() {
		contentType = "text/html";
		coder = new DefaultCoder();
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		// The service is kept in the inherited field and passed to the decoder, so list fields of
		// its input come out as String[].
		service = state.getService();
		// The charset comes from the handler's own charset, then the request's content encoding,
		// then the charset parameter of its Content-Type, and last the server's network encoding.
		String enc = charset != null ? charset : state.getContentEncoding();
		if (enc == null && state.getContentInfo() != null) {
			enc = state.getContentInfo().getParam("charset");
		}
		return new CGIBinCoder().decode(is, service, enc != null ? enc : EncUtil.getNetEncoding());
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		putHTML(os, out, state, coder);
	}

	/** Writes the output through the service's template, or with the given coder. */
	static void putHTML(OutputStream os, Values out, InvokeState state, Coder fallback) throws IOException {
		Reporter template = ContentHandler_XML.getServiceTemplate(out, state);
		(template != null ? template : fallback).encode(os, out);
	}

	/**
	 * The template file of the service: the locale's folder of the package's templates is tried
	 * before the templates folder itself.
	 */
	public static File getTemplateFile(BaseService service, String tmplName, Locale locale) {
		Package pkg = (Package) service.getPackage();
		File localized = new File(pkg.getStore().getTemplateDir(locale), tmplName);
		// The localized file is used only if it exists; otherwise the templates folder's file is
		// returned, whether or not that file exists.
		return localized.exists() ? localized : new File(pkg.getStore().getTemplateDir(), tmplName);
	}
}
