/*
 * Converts IData documents to and from JSON bytes through the IDataJSONCoder classes. The document
 * type name in the config decides which coder is used. If the name is set and resolves in the
 * current Namespace to a JSON record, the record-aware coder is used; otherwise the plain coder is
 * used. The config, whether passed in or created here, also supplies the coder type and charset,
 * and getAsData and setFromData read and change it.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.JSONCoderConfig;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataJSONCoderWithJSONDoc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class JSONCoder extends Coder<IData> {
	
	private final JSONCoderConfig config;
	
	public JSONCoder() {
		config = new JSONCoderConfig();
	}
	
	public JSONCoder(JSONCoderConfig config) {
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
		
		Namespace ns = Namespace.current();
		
		IDataJSONCoder jsonCoder = null;
		
		String jsonDocType = config.getDocumentTypeName();
		
		// A missing or empty document type name skips the namespace lookup entirely, and the
		// generic coder handles the data.
		if (jsonDocType == null || jsonDocType.isEmpty()) {
			jsonCoder = new IDataJSONCoder();
		}
		else {
			NSName nsName = NSName.create(config.getDocumentTypeName());
		
			// The lookup runs on every call, so the record is re-resolved each time rather than
			// cached. The cast requires that the node found is a record.
			NSRecord jsonDoc = (NSRecord) ns.getNode(nsName);
			if (!jsonDoc.isJson()) {
				jsonCoder = new IDataJSONCoder();
			}
			else {
				// Pretty printing and the configured charset are applied only on this branch; the
				// plain coder keeps its own defaults.
				jsonCoder = new IDataJSONCoderWithJSONDoc(true, jsonDoc);
			
				// Enable pretty printing of the JSON output.
				jsonCoder.setPrettyPrint(true);
			
				// set the configured character set encoding for the JSON string
				jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.fromString(config.getCharsetName()));
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		jsonCoder.encode(os, data);
		return os.toByteArray();
	}
	
	@Override
	public byte[] genericEncode(Object data) throws Exception {
		if (data instanceof IData) {
			return encode((IData) data);
			
		}
		else {
			// Any input that is not IData is cast to String and encoded in the configured charset,
			// so other types raise ClassCastException.
			return ((String) data).getBytes(config.getCharsetName());
		}
	}
	
	@Override
	public IData decode(byte[] data) throws Exception {
		IDataJSONCoder coder = null;
		
		String jsonDocType = config.getDocumentTypeName();
		
		if (jsonDocType == null || jsonDocType.isEmpty()) {
			coder = new IDataJSONCoder();
		}
		else {
		
			Namespace ns = Namespace.current();
		
			NSName nsName = NSName.create(config.getDocumentTypeName());
		
			NSRecord jsonDoc = (NSRecord) ns.getNode(nsName);
		
			if (!jsonDoc.isJson()) {
				coder = new IDataJSONCoder();
			}
			else {
				coder = new IDataJSONCoderWithJSONDoc(true, jsonDoc);
			}
		}
		
		// Decoding picks its coder the same way encode does, but it sets neither pretty printing
		// nor the charset.
		return ((IDataCoder) coder).decode(new ByteArrayInputStream(data));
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
