/*
 * Decodes multipart request bodies into Values with one entry per part, keyed $part_1, $part_2 and
 * so on. The Content-Type and Content-Length come from the request's Req_Header protocol property,
 * and a coder is chosen from the service name. The per-part path runs only when that coder is a
 * MultipartCoder and decoding returns parts; otherwise the coder decodes the whole stream under
 * transmission-rate enforcement. putOutputValues encodes with the stored coder, swapping a
 * MultipartCoder for a DefaultCoder, so it depends on getInputValues having run first on the same
 * instance.
 */
package com.wm.app.b2b.server;

import com.talrero.is.multipart.MultiPartProcessorUtils;
import com.talrero.is.multipart.MultipartParsedContent;
import com.talrero.is.util.IDataMap;
import com.wm.net.HttpHeader;
import com.wm.util.Streams;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentHandler_Multipart extends BaseContentHandler
{
	/**
	 * Default used only when there is no request header; setContentType otherwise replaces it with
	 * the header's Content-Type value.
	 */
	private String _httpContentType = "multipart/related";
	/**
	 * Holds state from getInputValues until putOutputValues, which clears it after encoding.
	 */
	private Coder coder = null;

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException
	{
		setContentType(state);
		coder = HandlerFactory_Multipart.createCoder(state.getService()!=null?state.getService().toString():null);
		if (coder instanceof MultipartCoder) {
			Values parts = ((MultipartCoder) coder).decode(is, getContentType(), getContentLength(state));
			if (null != parts) {
				MultipartParsedContent content = (MultipartParsedContent) parts.get("parts");
				List<MultipartParsedContent.PartContent> partsInfo = content.getParts();
				Values val = new Values();
				// Starts at 1 and is kept in an AtomicInteger because the forEach lambda cannot
				// change a local int.
				AtomicInteger counter = new AtomicInteger(1);
				
				partsInfo.forEach(part -> {
					String partName = part.getPartNameKey();
					String contentType = part.getContentType();
					String charSet = null;
					if(!ValidationsUtil.isNullOREmpty(contentType)) {
						// The first segment separated by ";" is the media type, and later segments
						// are checked for a charset parameter. For "text/plain;charset=UTF-8" the
						// type is "text/plain" and charSet is "UTF-8".
						String[] contentMappingParts =  contentType.split(";");
						contentType = contentMappingParts[0];
						for(int i=1;i<contentMappingParts.length;i++) {
							String[] extraParams =  contentMappingParts[i].split("=");;
							if(extraParams.length == 2 && extraParams[0].equalsIgnoreCase("charset")) {
								charSet = extraParams[1];
							}
						}
						
					}

					// Typed parts that are not file uploads go to the registered handler for their
					// media type; file uploads and parts without a type use
					// ContentHandler_Default.
					ContentHandler handler = !ValidationsUtil.isNullOREmpty(contentType) && !part.isFileUpload()? ServerAPI.getContentHandler(contentType) : new ContentHandler_Default();
					Values retVal = new Values();
					try {
						retVal = handler.getInputValues(part.getPartContent(), state);
						
						// If the handler returned a contentStream, a file upload has it read into
						// bytes under the part name, or under "contentStream" when unnamed.
						// Otherwise the handler's values are nested under the part name.
						Object returnedStream = retVal.get("contentStream");
						if (returnedStream != null && returnedStream instanceof InputStream) {

							if(part.isFileUpload()) {
								String key = ValidationsUtil.isNullOREmpty(partName) ? "contentStream" : partName;
								retVal.remove("contentStream");
								retVal.put(key, Streams.readFullyAndClose((InputStream) returnedStream));
							}
							
						}else {
							Values tempValue = new Values();
							tempValue.put(partName,retVal);
							retVal = tempValue;
						}
					} catch (IOException e) {
						// sneakyThrow lets the checked IOException leave the lambda, which cannot
						// declare it.
						MultiPartProcessorUtils.sneakyThrow(e);
					}
					if(contentType != null) {
						// Stores the part's full Content-Type header, parameters included, not the
						// trimmed media type.
						retVal.put("contentType",part.getContentType());
					}
					IDataMap headers = new IDataMap(part.getHeaders());
					retVal.put("headers",headers.getIData());

					if(part.isFileUpload()){
						retVal.put("fileName", part.getFileName());
					}
					
					else if (ValidationsUtil.isNullOREmpty(contentType) || contentType.toLowerCase().startsWith("text/")) {
				            try {
				            	String contentString = new String(Streams.readFullyAndClose(part.getPartContent()));
				            	retVal.remove("contentStream");
				            	retVal.put(ValidationsUtil.isNullOREmpty(partName) ? "contentString" : partName, contentString);
				            	
				            } catch (final IOException ex) {}
				        }										
					
					
					val.put("$part_"+counter.getAndIncrement(),retVal);
				});
				
				
				return val;
			}
		}

		// Fallback used when the coder is not a MultipartCoder or its decode returned null.
		startTransmissionRateEnforcement(is);
		Values values = coder.decode(is);
		stopTransmissionRateEnforcement(is);

		return values;
	}
	
	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
	{
		if (coder instanceof MultipartCoder)
		{
			coder = new DefaultCoder();
		}
		    coder.encode(os, out);
		    coder = null;
	}

	@Override
	public String getContentType() {
		return _httpContentType;
	}

	/**
	 * Changes the content type only when both the protocol info and its Req_Header exist.
	 */
	protected void setContentType(InvokeState state){
		HttpHeader hh = null;
		ProtocolInfoIf httpstate = state.getProtocolInfoIf();	
		if (httpstate != null)
			hh = (HttpHeader)httpstate.getProtocolProperty("Req_Header");
		if (hh != null)
			_httpContentType = hh.getFieldValue("Content-Type");
		
	}

	/**
	 * Needs non-null protocol info. It returns 0 when the header or field is missing or empty, or
	 * when the value is "0"; a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getContentLength(InvokeState state)
	{
		HttpHeader hdr = (HttpHeader)state.getProtocolInfoIf().getProtocolProperty("Req_Header");
		if(hdr != null) { 
			String contentLength = hdr.getFieldValue("Content-Length");
			if (!ValidationsUtil.isNullOREmpty(contentLength) && !"0".equals(contentLength)) {
				return Integer.parseInt(contentLength);	
				}
			}
		return 0;
	}
}
