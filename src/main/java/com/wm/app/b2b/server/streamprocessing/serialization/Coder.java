package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.streamprocessing.serialization.AvroCoderConfig;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.DoubleCoderConfig;
import com.wm.streamprocessing.serialization.FloatCoderConfig;
import com.wm.streamprocessing.serialization.IntegerCoderConfig;
import com.wm.streamprocessing.serialization.JSONCoderConfig;
import com.wm.streamprocessing.serialization.LongCoderConfig;
import com.wm.streamprocessing.serialization.NoCoderConfig;
import com.wm.streamprocessing.serialization.RawCoderConfig;
import com.wm.streamprocessing.serialization.StringCoderConfig;
import com.wm.streamprocessing.serialization.XMLCoderConfig;

/**
 * Base class for Coders (aka. De/Serializers). 
 * A Coder class knows how to encode (serialize) and decode (deserialize) data 
 * to and from the format it supports.
 * For example, the StringCoder encodes a String object to a byte array, and 
 * decode a byte array back to a String object.
 * 
 */
public abstract class Coder<T> implements CoderConfig{
	
	/**
	 * Get an instance of a Coder from a CoderConfig.
	 * 
	 * It may be helpful to think of this as a factory, in that every Coder has a corresponding
	 * CoderConfig. The type of the given config decides which Coder is created.
	 * 
	 * @param coderConfig
	 *            A CoderConfig from where the new Coder will get its settings.
	 * @return A properly configured Coder.
	 * @throws StreamingSubsystemException
	 *             If the config type is not supported.
	 */
	public static Coder<?> newInstance(final CoderConfig coderConfig)
			throws StreamingSubsystemException {
		// Every branch either assigns a coder or throws, so the method never returns null.
		Coder<?> externalCoder = null;

		// The order of these checks matters if one config class extends another, because the first
		// matching instanceof test wins.
		if (coderConfig instanceof StringCoderConfig) {
			externalCoder = new StringCoder((StringCoderConfig) coderConfig);
		} else if (coderConfig instanceof IntegerCoderConfig) {
		    externalCoder = new IntegerCoder((IntegerCoderConfig) coderConfig);
		} else if (coderConfig instanceof JSONCoderConfig) {
		    externalCoder = new JSONCoder((JSONCoderConfig) coderConfig);
		} else if (coderConfig instanceof AvroCoderConfig) {
			externalCoder = new AvroCoder((AvroCoderConfig) coderConfig);
		} else if (coderConfig instanceof LongCoderConfig) {
			externalCoder = new LongCoder((LongCoderConfig) coderConfig);
		} else if (coderConfig instanceof FloatCoderConfig) {
			externalCoder = new FloatCoder((FloatCoderConfig) coderConfig);
		} else if (coderConfig instanceof DoubleCoderConfig) {
			externalCoder = new DoubleCoder((DoubleCoderConfig) coderConfig);
		} else if (coderConfig instanceof XMLCoderConfig) {
            externalCoder = new XMLCoder((XMLCoderConfig) coderConfig);
		} else if (coderConfig instanceof RawCoderConfig) {
		    externalCoder = new RawCoder((RawCoderConfig)coderConfig);
		} else if (coderConfig instanceof NoCoderConfig) {
		    externalCoder = new NoCoder((NoCoderConfig)coderConfig);
		} else {
		    // unknown coder type
		    String type = coderConfig != null ? coderConfig.getClass().toString() : "null";
            throw new StreamingSubsystemException(StreamingBundle.CANNOT_CREATE_CODER_INVALID_CONFIGURATION, new String[] {"Type", type});
		}
		
		return externalCoder;
	}
	
	/**
	 * Get an instance of a Coder from an IData representation of a CoderConfig.
	 * 
	 * Essentially this is just a convenience method that calls newInstance(CoderConfig...)
	 * after &quot;decoding&quot; the contents of the passed in IData into a CoderConfig. 
	 * 
	 * @param config
	 *            An IData with properties describing how to create a configured
	 *            Coder.
	 * @return A properly configured Coder.
	 * @throws StreamingSubsystemException
	 */
	public static Coder<?> newInstance(IData config) throws StreamingSubsystemException {
	    // Any failure while building the config from IData, including an unsupported type error
	    // from the overload, is wrapped in a new StreamingSubsystemException.
	    try {
	        return newInstance(CoderConfig.newInstance(config));
	    } catch(Exception se) {
	        throw new StreamingSubsystemException(se);
	    }
	}
	
	/**
	 * Encode an object to a byte[].
	 * 
	 * @param data
	 * @return The byte representation of the data
	 * @throws Exception
	 */
	public abstract byte[] encode(T data) throws Exception;
	
    /**
     * Encode an object to a byte[].
     * 
     * @param data
     * @return The byte representation of the data
     * @throws Exception
     */
    public abstract byte[] genericEncode(Object data) throws Exception;
	
	/**
	 * Decode a given byte array to an object.
	 * 
	 * @param data
	 * @return The object representation of the data
	 * @throws Exception
	 */
	public abstract T decode(byte[] data) throws Exception;
	
    /**
     * Decode a given byte array to an object, in the form specified in the config.
     * 
     * @param data
     * @return The object representation of the data
     * @throws Exception
     */
    public abstract Object genericDecode(byte[] data) throws Exception;

	/**
	 * Validate the coder configuration
	 * @throws IllegalArgumentException if config is invalid
	 */
	public void validate() {}

	/**
	 * Coders that can return their decoded value as a String override this method. By default the
	 * value is decoded in its native type.
	 */
	public boolean isDecodeAsString() {
		return false;
	}

    /**
     * By default no document type is returned. AvroCoder overrides this with its configured
     * document type name.
     */
    public String getDocumentType() {
        return null;
    }

}
