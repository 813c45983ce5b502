package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.net.HttpHeader;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.MimeHeaders;

/**
 * Callback for retrieving content from the service's input stream
 * and sending encoded output back into the service's output stream.
 *
 */
public class ContentHandler_SOAP implements ContentHandler
{
	/**
	 * Construct a new ContentHandler_SOAP with the default content
	 * type "text/xml"; used when no content type is provided.
	 */
	public ContentHandler_SOAP()
	{
		super();

		// set content type to the default
		contentType = "text/xml";
	}

	/**
	 * Construct a new ContentHandler_SOAP with the specified content
	 * type; used when content type is known.
	 */
	public ContentHandler_SOAP(String ct)
	{
		super();
		contentType = ct;
	}

	/**
	 * Decode the stream into values.  This implementation decodes
	 * SOAP from the given stream and returns the result as Values.
	 * On success the returned Values maps the key "soapRequestData"
	 * to the decoded SOAP message; for non-MTOM requests the key
	 * "soapResponseData" additionally maps to an empty response
	 * message of the same protocol.  If any error occurs the
	 * returned Values maps the key "$error" to the error message.
	 *
	 * @param	is	the stream to decode
	 * @param	state	the service's current invoke state
	 * @returns	Values containing the key "soapRequestData" if the
	 *		stream was successfully parsed; otherwise Values
	 *		containing the key "$error" mapping to the error
	 *		message
	 */
	public Values getInputValues(InputStream is, InvokeState state) throws IOException
	{
		/**
		 * Requirements
		 *
		 * If content type is multipart/related, set the contentType
		 * to multipart/related and do .xop stuff
		 */
		
		Values input = new Values();
		ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
		ContentType cType = null;
		HttpHeader reqHdr = null;

		if (protocolInfo instanceof ProtocolState){
			reqHdr = ((ProtocolState)protocolInfo).getReqHdr();
			String cTypeStr = reqHdr.getFieldValue("Content-Type");
			try {
				// A missing Content-Type header leaves cType null, which isMtomProcessingRequired
				// treats as non-MTOM.
				cType = new ContentType(cTypeStr);
			} catch (ParseException e) {
				// an unparseable content type is treated as non-MTOM
			}
		}

		// This check also switches the handler's contentType to multipart/related, so the response
		// later advertises the same type as the request.
		boolean isMtomProssingNeeded = isMtomProcessingRequired(cType);
		boolean validateSOAPData = state.isValidateSOAPData();

		if (isMtomProssingNeeded){
			// read the stream to read things correctly and to split payload
			try {
				// The whole XOP package is read here before the parts are merged into one SOAP
				// message; any failure lands under "$error" rather than being thrown.
				com.wm.app.b2b.server.saaj.SOAPMessage message = (com.wm.app.b2b.server.saaj.SOAPMessage)
					AttachmentsUtil.deserializeXopPackage(is, reqHdr, cType);
				AttachmentsUtil.convertXopPackageToSoapMessage(message);
				input.put("soapRequestData", message);
			} catch (Exception e){
				input.put("$error", e.getMessage());
			}
		} else {

			// get the calling service 
			this.service = state.getService();
			
			try {
				MimeHeaders mhs = new MimeHeaders();
				// The request encoding travels as a MIME header so the message factory can decode
				// the body with it.
				mhs.addHeader("Content-Encoding", state.getContentEncoding());
				
				com.wm.app.b2b.server.saaj.SOAPMessage request =
					(com.wm.app.b2b.server.saaj.SOAPMessage)MessageFactory.newInstance(validateSOAPData).createMessage(mhs, is);
						input.put("soapRequestData", request);
						
				// The empty response is built with the request's protocol so a reply matches the
				// SOAP version of the request.
				com.wm.app.b2b.server.saaj.SOAPMessage response =
					(com.wm.app.b2b.server.saaj.SOAPMessage)MessageFactory.newInstance(request.getProtocol()).createMessage(mhs, null);
				input.put("soapResponseData", response);
				
			}	catch (Exception e) {
				// Any failure, whether the request or the response message is at fault, is
				// reported under "$error"; if the request parsed, "soapRequestData" stays set as
				// well.
				input.put("$error", e.getMessage());
			}
		}
		
		return input;
	}


	/**
	 * Encode the SOAP response from the pipeline and output it to
	 * the stream.
	 *
	 * @param	os	the stream to encode to
	 * @param	out	the output data to encode
	 * @param	state	the service's current invoke state
	 */
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
	{
		Object response = out.get("soapResponseData");
		Writer stream;
		String envelope_str;
		if(response!=null){

			if(response instanceof com.wm.app.b2b.server.saaj.SOAPMessage)
			{
				com.wm.app.b2b.server.saaj.SOAPMessage msg = (com.wm.app.b2b.server.saaj.SOAPMessage)response;
				
				// The handler's content type is taken from the outgoing message, overriding the
				// default or the MTOM value.
				contentType = msg.getContentType().toString();
				
				IData pipelineValues = msg.getRPCPipeline();
				
				// With an RPC pipeline the body is encoded from the pipeline and output signature;
				// otherwise the message is written out as it stands.
				if(pipelineValues!=null){
				
					ISoapCoder soapCoder = SoapCoderFactory.create(0);
					NSRecord outputSig = msg.getOutputSig();
					QName root = msg.getResponseName();
					Name nominatedURI = msg.getNominatedURI();
					
					try {
						soapCoder.encode(os, pipelineValues, outputSig, root, nominatedURI);
					} catch(Throwable e){
						SOAPException se = new SOAPException("Client",
								SOAPExceptionBundle.ENCODE,
								SOAP.getSOAPActor(),
								null, null, e,
								null, true,msg.getProtocol());
						
						// Reset the output stream of any partial output			 
						((ByteOutputBuffer)os).reset();
						stream = new OutputStreamWriter(os, msg.getContentEncoding());
						stream.write(se.getMessage());

						stream.flush();
					}
				} else {
					String s;
					stream = new OutputStreamWriter(os, msg.getContentEncoding());
					s = msg.toString();
					stream.write(s);
					stream.flush();
				}

			}else if (response instanceof String){
				// A plain string envelope is always written as UTF-8, unlike the message path,
				// which uses the message's own encoding.
				stream = new OutputStreamWriter(os, "UTF-8");
				envelope_str = (String)response;
				stream.write(envelope_str);
				stream.flush();

			}
		}
		
	}

	/**
	 * Return the content type used by this handler.
	 */
	public String getContentType()
	{
		return (contentType);
	}

	boolean isMtomProcessingRequired(ContentType cType){

		if(cType!=null){
			String baseType  = cType.getBaseType();
			// The comparison ignores case and surrounding spaces, so " Multipart/Related" also
			// turns MTOM handling on.
			if(baseType!=null && baseType.trim().toLowerCase().equals("multipart/related")){
				// the response uses the same content type as the request
				contentType = baseType;
				return true;
			}

		}

		return false;
	}

	String getFullyQualifiedWsdName(InvokeState iState){

		/*
		 * Locating the soap mime services -- assuming that the client
		 * will make a request to the URL ending with just the WS name, ie
		 * http://hostname:port/ws/folder:MyWebService
		 * 
		 */

		ProtocolInfoIf protocolInfo = iState.getProtocolInfoIf();
		String wsdQName = null;
		if(protocolInfo instanceof ProtocolState){


			String reqUrl = ((ProtocolState)protocolInfo).getReqUrl();
			if(reqUrl!=null){
				// Only the text after the last slash is kept, so ".../ws/folder:MyWebService"
				// yields "folder:MyWebService"; a URL ending in "/" yields an empty string.
				int lastSlash = reqUrl.lastIndexOf("/");
				if(lastSlash != -1) {
					wsdQName = reqUrl.substring(lastSlash+1);
				}    
			}
		}

		return wsdQName;
	}

	String getSoapAction(InvokeState iState){
		String soapAction = null;
		ProtocolInfoIf protocolInfo = iState.getProtocolInfoIf();
		if(protocolInfo instanceof ProtocolState){

			HttpHeader reqHdr = ((ProtocolState)protocolInfo).getReqHdr();

			// Quotes are stripped one at a time, so a value opening with a quote but not closing
			// with one loses only the leading quote.
			soapAction = reqHdr.getFieldValue("soapAction");
			if (soapAction != null) {
				// strip surrounding quotes
				if (soapAction.startsWith("\""))
					soapAction = soapAction.substring(1);
				if (soapAction.endsWith("\""))
					soapAction =
						soapAction.substring(0, soapAction.length() - 1);
			}

		}

		return soapAction;
	}



	boolean isAttachmentsEnabled(InvokeState iState){
		
		String wsdQName = getFullyQualifiedWsdName(iState);
		// Attachments count as disabled when the URL gives no name or no descriptor is found for
		// it.
		if(wsdQName != null){
			NSWSDescriptor wsd = AttachmentsUtil.getNSWSDescriptor(wsdQName);
			if (wsd != null){
				return wsd.isAttachmentEnabled();
			}

		}
		return false;
	}

	// the content type
	String contentType = null;
	NSService service;

}
