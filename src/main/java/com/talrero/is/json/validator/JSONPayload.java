/*
 * Turns one of three JSON sources (a string, an input stream or an IData document) into a single
 * JSON string held by a payload. Callers set inputs on PayloadBuilder and then call build. If more
 * than one source is set, build takes the first one in the order string, stream, document.
 */
package com.talrero.is.json.validator;

import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

/**
 * This class represents The JSON payload.
 * @exclude
 *
 */
public class JSONPayload {

	private String jsonString;
	
	/**
	 * Payloads are created only through PayloadBuilder.build, which fills jsonString directly.
	 */
	private JSONPayload(){
		
	}
	
	public String getJSONString(){
		return jsonString;
	}
	
	public static class PayloadBuilder{
		
		private String jsonStr;
		private InputStream jsonStream;
		private IData jsonDoc;
		private String encoding;
		
		public PayloadBuilder setJson(String jsonString){
			// A null, empty or whitespace-only string is ignored, so jsonStr stays unset and build
			// falls through to the stream or document.
			if(StringUtils.isNotBlank(jsonString)) {
				this.jsonStr = jsonString.trim();
			}
			return this;
		}
		
		public PayloadBuilder setJson(InputStream jsonStream){
			this.jsonStream = jsonStream;
			return this;
		}
		
		public PayloadBuilder setJson(IData jsonDoc){
			this.jsonDoc = jsonDoc;
			return this;
		}
		
		public PayloadBuilder setEncoding(String encoding){
			this.encoding = encoding;
			return this;
		}
		
		public JSONPayload build() throws ServiceException, IOException{
			JSONPayload payload = new JSONPayload();
			// Fails only when none of the three sources is set.
			if(StringUtils.isEmpty(jsonStr) && jsonStream == null && jsonDoc == null){
				throw new ServiceException("Specify one of these inputs : jsonString, jsonStream, or jsonDocument");
			}
			
			if(!StringUtils.isEmpty(jsonStr)) {
				payload.jsonString = jsonStr;
			}else if(jsonStream != null){
				// The stream is decoded with the builder's encoding, so setEncoding must be called
				// before building from a stream. lines() splits on "\n", "\r" and "\r\n", so line
				// endings come out as "\n" and a trailing newline is dropped.
				payload.jsonString = new BufferedReader(new InputStreamReader(jsonStream, encoding))
						  .lines().collect(Collectors.joining("\n"));

			}else{
				// The document is encoded to bytes as UTF8 and decoded with the same charset name,
				// so the string matches the encoder's bytes.
				String internalEnc = "UTF8";
				IDataJSONCoder jsonCoder = new IDataJSONCoder();
				jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(internalEnc));
				ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
				jsonCoder.encode(encodedStream, jsonDoc);
				payload.jsonString = new String(encodedStream.toByteArray(), internalEnc);
			}
			return payload;
		}
	}
}
