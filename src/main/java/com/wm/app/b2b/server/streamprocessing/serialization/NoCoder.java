/*
 * A coder whose typed encode hands back the byte array it receives, while genericEncode, decode
 * and genericDecode return null whatever they are given.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.NoCoderConfig;

public class NoCoder extends Coder<byte[]>
{
	/**
	 * Only getCoderType, getAsData, getTypeData and setFromData read this config; none of the
	 * encoding methods do.
	 */
	private final NoCoderConfig _coder;

	public NoCoder(NoCoderConfig coder) {
		_coder = coder;
	}
	
	public NoCoder() {
		_coder = new NoCoderConfig();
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
		// The same array instance is returned, not a copy, so later changes by the caller show in
		// the result.
		return data;
	}

	@Override
	public byte[] genericEncode(Object data) throws Exception {
		return null;
	}

	@Override
	public byte[] decode(byte[] data) throws Exception {
		return null;
	}

	@Override
	public Object genericDecode(byte[] data) throws Exception {
		return decode(data);
	}

}
