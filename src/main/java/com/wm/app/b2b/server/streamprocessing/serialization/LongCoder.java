/*
 * Maps a Long to exactly eight big-endian bytes and back. genericEncode also accepts decimal
 * strings. genericDecode can return the value as a String when the config asks for it. Null passes
 * through both directions as null.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.LongCoderConfig;

public class LongCoder extends Coder<Long> {

	private final LongCoderConfig config;
	
	public LongCoder() {
		config = new LongCoderConfig();
	}
	
	public LongCoder(LongCoderConfig config) {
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
	public byte[] encode(final Long data) throws Exception {
		// The most significant byte comes first, each taken by an unsigned shift and a truncating
		// cast; for example, 258L becomes 0,0,0,0,0,0,1,2.
		if(data==null)
			return null;
		else
			return new byte[] {(byte)(data>>>56), (byte)(data>>>48),(byte)(data>>>40), (byte)(data>>>32),(byte)(data>>>24), (byte)(data>>>16),(byte)(data>>>8), data.byteValue()};
	}
	
	@Override
	public byte[] genericEncode(Object data) throws Exception {
		if(data == null)
			return null;
		else if(data instanceof String) {
			try {
				// Long.parseLong accepts strings such as "42" or "-7", but "4.2" and "" fail and
				// are rethrown as a plain Exception naming the input.
				return encode(Long.parseLong((String) data));
			} catch (NumberFormatException nfe) {
				throw new Exception("Error encoding Integer: Data is in the wrong format. Expected a valid Long, but received " + data + ". Exception: " + nfe);
			}
		} else if(data instanceof Long)
			return encode((Long)data);
		else
			throw new Exception("Error encoding Integer: Data is in the wrong format. Expected a valid Long, but received " + data);
		
	}

	@Override
	public Long decode(final byte[] data) throws Exception {
		if(data==null) return null;
		if(data.length!=8)
			throw new Exception("Size of data received by LongDeserializer is not 8");

		long value = 0;
		// Each byte shifts the total left by eight and is ORed in; masking with 0xFF stops
		// negative bytes from sign-extending. For example, ...,1,2 gives (1<<8)|2 = 258, and eight
		// 0xFF bytes give -1.
		for (byte b : data)
		{
			value <<= 8;
			value |= b & 0xFF;
		}
		return value;
	}

	@Override
	public Object genericDecode(byte[] data) throws Exception {
		Long l = decode(data);
		// String.valueOf is applied to the boxed value, so a null from decode becomes the text
		// "null".
		if (config.isDecodeAsString()) {
			return String.valueOf(l);
		}
		return l;
	}
	
	@Override
	public boolean isDecodeAsString() {
		return config.isDecodeAsString();
	}

}
