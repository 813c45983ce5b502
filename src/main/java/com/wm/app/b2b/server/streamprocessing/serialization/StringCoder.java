/*
 * Converts Strings to and from bytes using the charset name stored in the config, with null
 * mapping to null in both directions.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.StringCoderConfig;

public class StringCoder extends Coder<String> {

	/**
	 * The charset name is read on every call, so changing it through setFromData affects later
	 * conversions. A name the JVM does not support surfaces as UnsupportedEncodingException.
	 */
	private final StringCoderConfig config;
	
	public StringCoder() {
		config = new StringCoderConfig();
	}
	
	public StringCoder(StringCoderConfig config) {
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
	public byte[] encode(String data) throws Exception {
		return data==null ? null : data.getBytes(config.getCharsetName());
	}

	@Override
	public byte[] genericEncode(Object data) throws Exception {
		// Anything that is not a String, null included, yields null rather than an error.
		return !(data instanceof String) ? null : ((String)data).getBytes(config.getCharsetName());
	}

	@Override
	public String decode(byte[] data) throws Exception {
		return data==null ? null : new String(data, config.getCharsetName());
	}

	@Override
	public Object genericDecode(byte[] data) throws Exception {
		return decode(data);
	}

}
