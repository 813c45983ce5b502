package com.wm.app.b2b.server;

import com.talrero.is.rest.RequestUtil;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.cacheddom.CachedDocumentCoderImpl;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.Document;
import com.wm.net.HttpHeader;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Handle XML content types on encode/decode.
 *
 */
public class ContentHandler_XML extends BaseContentHandler
{
	/**
	 * Construct a new ContentHandler_XML; used when no content
	 * type is specified.
	 */
	public ContentHandler_XML()
	{
		super();

		// set content type to the default
		contentType = "text/xml";

		// create a new coder
		coder = new XMLCoder(true);
	}

	/**
	 * Construct a new ContentHandler_XML with the specified content
	 * type; used when content type is known.
	 */
	public ContentHandler_XML(String ct)
	{
		this();
		contentType = ct;
	}

	/**
	 * Return the content type used by this handler.
	 */
	public String getContentType()
	{
		return (contentType);
	}

	/**
	 * Decode the stream into values.  If the user agent is
	 * webMethods the stream is decoded with the XML coder;
	 * otherwise the stream is made available according to the
	 * configured XML format.  If parsing fails the returned
	 * Values holds the error information.
	 *
	 * @param	is	the stream to decode
	 * @param	state	the service's current invoke state
	 * @returns	Values containing the key "node" mapping to
	 *		the parsed document, "xmlStream" mapping to the
	 *		stream or "xmlBytes" mapping to the raw bytes,
	 *		depending on the XML format; otherwise Values
	 *		containing the error information.
	 */
	public Values getInputValues(InputStream is, InvokeState state) throws IOException
	{
		return getInputValues(is, state, true);
	}

	private Values getInputValues(InputStream is, InvokeState state, boolean checkWm) throws IOException
	{
		// get user agent
		String agent = state.getUserAgent();

		// get service
		this.service = state.getService();
		
		// start rate enforcement, if necessary
		startTransmissionRateEnforcement(is);

		// see if user agent is wM
		Values input;
		// The XML coder is used only when checkWm is true and the user agent is exactly
		// "webMethods", ignoring case; everyone else gets the configured xmlFormat.
		if (checkWm && agent != null && agent.equalsIgnoreCase("webMethods"))
		{
			// use the XML decoder
			input = (Values) coder.decode(is);
		}
		else
		{
			// create a new Values object to hold the input values
			input = new Values();

			// get the configured xmlFormat
			int xmlFormat = state.getXmlFormat();

			// An xmlFormat outside 0 to 3 matches no case, and the returned Values stays empty.
			switch (xmlFormat)
			{
				case 0:
					// set the parsed xml as a document output value
					try
					{
						// Determine the character encoding to be used for parsing the input stream
						String charset = state.getContentEncoding();
						// The request encoding wins; the server's configured XML encoding is used
						// only when none was given, and it may still be null afterwards.
						if (null == charset) {
							String xmlEncoding = EncUtil.getXmlEncoding();
							if (null != xmlEncoding) {
								xmlEncoding = xmlEncoding.trim();
							}
							charset = EncodingNames.getJavaName(xmlEncoding);
							if (null != charset && JournalLogger.isLogEnabledDebug(3, 13)) {
								JournalLogger.logDebug(3, 13, new String[] { xmlEncoding });
							}
						}

						input.put("node", new Document(is, null, charset, false, true));
					}
					catch (Exception e)
					{
						input.copyFrom(ErrorManager.handleError(e));
					}
					break;

				case 1:
					// set the input stream as a stream value
					input.put("xmlStream", is);
					break;

				case 2:
					// set the read bytes of the InputStream as a byte array value
					input.put("xmlBytes", Streams.readFully(is));
					break;
				case 3:
					// set the parsed xml as a document output value using cached parser
					try
					{
						CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl();
						// External entities and DTDs are switched off on the cached parser before
						// parsing input from the request.
						dc.setInputIsSupportingExternalEntities(false);
						dc.setInputSupportDTD(false);
						input.put("node", dc.parse(is, null, ParsingManager.getInstance().getXMLStore()));
					}
					catch (Exception e)
					{
						// Parse errors are merged into the result instead of being thrown, so
						// callers must look for error keys.
						input.copyFrom(ErrorManager.handleError(e));
					}
					break;
			}
		}

		// stop rate enforcement, if necessary
		stopTransmissionRateEnforcement(is);

		return (input);
	}

	/**
	 * Encode data from the pipeline and output to the stream.  This
	 * is a utility method that fetches the configured coder and
	 * calls encode() on it.
	 *
	 * @param	os	the stream to encode to
	 * @param	out	the output data to encode
	 * @param	state	the service's current invoke state
	 */
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
	{
		boolean isRestrquest = false;
		if (state.getProtocolInfoIf() instanceof ProtocolState)
		     isRestrquest = RequestUtil.isRestRequest((ProtocolState)state.getProtocolInfoIf());
		
		// The new XML encoding path applies only when the setting is on, the request is REST and
		// there is output; the "isRestRequest" marker is removed first so it does not show up in
		// the document.
		if (out != null && isNewXMLCodderEnabled && isRestrquest) {
			out.remove("isRestRequest");
			IDataMap map = new IDataMap();
			map.put("document", out);
			map.put("encode", Boolean.valueOf(true));
			try {
				String xml = RecordToDocumentService.getDocument(map.getIData(), false);
				Writer stream;
				stream = new OutputStreamWriter(os, "UTF8");
				stream.write(xml);
				stream.flush();
			} catch (Exception e) {
				// Encoding failures are only logged, so the client may get an empty or partial
				// body.
				Server.logError(e);
			}
		} else {
			Object coderInstance = this.coder;
			ProtocolInfoIf protocolInfoIf = InvokeState.getCurrentState().getProtocolInfoIf();
			if (protocolInfoIf != null) {
				HttpHeader req_header = (HttpHeader) protocolInfoIf.getProtocolProperty("Req_Header");
				if (req_header != null) {
					String value = req_header.getFieldValue(XML_PRETTY);
					// The pretty flag set here stays on the shared coder, so it also affects later
					// responses that send no header.
					if (value != null && !value.isEmpty()) {
						Boolean pretty = Boolean.valueOf(value);
						this.coder.setPretty(pretty);
					}
				}
			}
			Reporter template = getServiceTemplate(out, state);
			
			// A service template, when one exists, takes the place of the XML coder.
			if (template != null)
				coderInstance = template;
			 
			if(coderInstance instanceof XMLCoder && out!=null) {
				String outString = out.toString(); 
				
				// Output that refers to itself would print this marker from toString; nothing is
				// encoded in that case, so the response body is left empty.
				if(outString.contains(">>> Values object recursed <<<")) {
					return;
				}
			}
			
			((Coder) coderInstance).encode(os, out);
		}
	}
	
	public Values getEmbeddedInput(String instr, InvokeState state) throws IOException
	{
		// create a new Values object to hold the input values
		Values input = new Values();

		int xmlFormat = state.getXmlFormat();

		byte b[];
		ByteArrayInputStream is;
		String charSet;

		switch (xmlFormat)
		{
			case 0:
				is = new ByteArrayInputStream(com.wm.util.EncUtil.getNetBytes(instr));
				charSet = state.getContentEncoding();

				try
				{
					input.put("node", new Document(is, null, charSet, false, true));
				}
				catch (Exception e)
				{
					input.copyFrom(ErrorManager.handleError(e));
				}
				break;

			case 1:
				b = com.wm.util.EncUtil.getNetBytes(instr);
				is = new ByteArrayInputStream(b);
				input.put("xmlStream", is);
				break;

			case 2:
				b = com.wm.util.EncUtil.getNetBytes(instr);
				input.put("xmlBytes", b);
				break;
			case 3:
				is = new ByteArrayInputStream(com.wm.util.EncUtil.getNetBytes(instr));
				charSet = state.getContentEncoding();

				try
				{
					CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl();
					dc.setInputIsSupportingExternalEntities(false);
					dc.setInputSupportDTD(false);
					input.put("node", dc.parse(is, charSet, ParsingManager.getInstance().getXMLStore()));
				}
				catch (Exception e)
				{
					input.copyFrom(ErrorManager.handleError(e));
				}
				break;
		}
		

		return input;
	}

	/**
	 * Get any specified output template for the specified
	 * service.  If the output or the service specifies a
	 * template and the template file exists, create
	 * an instance of <code>Reporter</code> using the
	 * specified template and return it.
	 *
	 * @param	out	the output data; may return template
	 *			name
	 * @param	state	the service's current invoke state
	 * @return	the reporter or null if no template
	 */
	static Reporter getServiceTemplate(Values out, InvokeState state) throws FileNotFoundException
	{
		// get the current service
		BaseService service = (BaseService)state.getService();

		Reporter reporter = null;

		// if no service, nothing to do
		if (service != null)
		{
			// get the service's package store
			Package pkg = (Package)service.getPackage();
			PackageStore pkgstore = pkg.getStore();

			// get the service's template type
			String tmplType = service.getTemplateType();

			// default the template type to XML
			if (tmplType == null)
				tmplType = "xml";

			// see if a template was specified in the output
			String tmplName = null;
			// A "$template" value in the output overrides the service's own template.
			if (out != null)
				tmplName = out.getString("$template");

			// if no explicit template, check the service
			if (tmplName == null)
				tmplName = service.getTemplate();

			if (tmplName != null)
			{
				// get the template directory
				File tmplDir = pkgstore.getTemplateDir();

				// construct the template file
				File tmpl = ContentHandler_CGI.getTemplateFile(service, tmplName, state.getLocale());

				// if the template exists, return it
				if (tmpl.exists())
				{
					// get the template encoding
					String tmplEncoding = service.getTemplateEncoding();

					// create the reporter
					reporter = new Reporter(
						tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());

					// set the target namespace for resolving ns-ref attrs
					reporter.setNamespace(Namespace.current());
				}
			}
		}

		return (reporter);
	}
	
	public boolean isNewXMLCodderEnabled(){
		return isNewXMLCodderEnabled;
	}
	
	public void setNewXMLCodderEnabled(boolean isNewXMLCodderEnabled){
		this.isNewXMLCodderEnabled = isNewXMLCodderEnabled;
	}

	// the content type
	String contentType = "text/xml";

	// the xml coder
	XMLCoder coder; 
	
	public static final String XML_PRETTY = "$$$webm-xmlcoder-pretty";
	
	public static final String NEW_APPLICATION_XML_CODER_ENABLED = "watt.server.coder.responseAsXML";
	
	/**
	 * Read from a system property once, when the handler is created; after that only the setter
	 * changes it.
	 */
	private boolean isNewXMLCodderEnabled = Boolean.valueOf(System.getProperty(NEW_APPLICATION_XML_CODER_ENABLED, "false"));
        /** Field for storing the service*/
           NSService service;
}
