/*
 * Converts IData documents to and from XML bytes through ImportExportIDataUtil, passing the
 * document type name and charset from the config on each call. Encoding builds the whole XML
 * string first and then takes its bytes in the configured charset. Decoding wraps the bytes in a
 * stream and lets the utility read them with the same charset.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.streamprocessing.util.ImportExportIDataUtil;
import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.XMLCoderConfig;

import java.io.ByteArrayInputStream;

public class XMLCoder extends Coder<IData> {

	private final XMLCoderConfig config;
	
	public XMLCoder() {
		config = new XMLCoderConfig();
	}
	
	public XMLCoder(XMLCoderConfig config) {
		this.config = config;
	}

	@Override
	public CoderConfig.CoderType getCoderType() {
		return config.getCoderType();
	}

	@Override
	public IData getAsData() {
		return config.getAsData();
	}

	public IData getTypeData() {
		return config.getTypeData();
	}

	public void setFromData(IData data) {
		config.setFromData(data);
	}

	@Override
	public byte[] encode(IData data) throws Exception {
		String encodedData = ImportExportIDataUtil.getXMLStringFromIData(data, config.getDocumentTypeName());
		return encodedData.getBytes(config.getCharsetName());
	}
	
	@Override
	public byte[] genericEncode(Object data) throws Exception {
		if (data instanceof IData) {
			return encode((IData) data);
		}
		else {
			// Input that is not IData is treated as ready-made XML text and cast to String, so any
			// other type throws ClassCastException.
			return ((String) data).getBytes(config.getCharsetName());
		}
	}
	
	@Override
	public IData decode(byte[] data) throws Exception {
		return ImportExportIDataUtil.getIDataFromXmlString(
				new ByteArrayInputStream(data), 
				config.getDocumentTypeName(), 
				config.getCharsetName());
	}

	@Override
	public Object genericDecode(byte[] data) throws Exception {
		return decode(data);
	}
	
	@Override
	public String getDocumentType() {
		return config.getDocumentTypeName();
	}
}
