/*
 * Handles payloads that are already bytes: encode and decode return the array they receive.
 * genericEncode also accepts Strings and turns them into UTF-8 bytes.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.RawCoderConfig;

import java.nio.charset.StandardCharsets;

public class RawCoder extends Coder<byte[]>
{
	private final RawCoderConfig _coder;

	public RawCoder(RawCoderConfig coder) {
		_coder = coder;
	}
	
	public RawCoder() {
		_coder = new RawCoderConfig();
	}
	
	@Override
	public CoderConfig.CoderType getCoderType() {
		return _coder.getCoderType();
	}

	@Override
	public IData getAsData() {
		return _coder.getAsData();
	}

	public IData getTypeData() {
		return _coder.getTypeData();
	}

	public void setFromData(IData data) {
		_coder.setFromData(data);
	}

	@Override
	public byte[] encode(byte[] data) throws Exception {
		return data;
	}
	
	@Override
	public byte[] genericEncode(Object data) throws Exception {
		// Arrays come back as the same instance. Strings always use UTF-8, whatever the config
		// says. Any other type, null included, yields null.
		if(data instanceof byte[])
			return (byte[])data;
		else if(data instanceof String)
			return ((String)data).getBytes(StandardCharsets.UTF_8);
		else
			return null;
	}

	@Override
	public byte[] decode(byte[] data) throws Exception {
		// No copy is made, so the caller and the receiver share one buffer.
		return data;
	}

	@Override
	public Object genericDecode(byte[] data) throws Exception {
		return decode(data);
	}
}
