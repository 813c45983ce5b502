/*
 * Picks a compression action from a Content-Encoding value and uses it to compress request bodies
 * or decompress response bodies. One constructor takes the scheme name directly. The other reads
 * the name from an IData pipeline, from a response "header" IData if there is one, or else from a
 * request "headers" IData, and keeps references to the body fields it will later rewrite.
 * compressRequestPayload and deCompressResponsePayload then replace those fields in place. When no
 * valid scheme is found, compressionAction stays empty, each apply method returns empty and the
 * body is left as it was.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.ValidationsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public class ContentCompressor{
	
	private static final String MIME_STREAM = "mimeStream";
	/**
	 * Stays empty until a constructor finds a valid scheme; every apply method checks it first.
	 */
	Optional<ICompressionAction> compressionAction = Optional.ofNullable(null);
	/**
	 * These body fields are filled only by the IData constructor; the String constructor leaves
	 * them null and isResponse false, so both payload methods then do nothing.
	 */
	byte[] bytesBody;
	InputStream mimeStream;
	String stringBody;
	IData actualBody ;
	boolean isResponse;
	InputStream stream;

	
	/**
	 * When getValidScheme gives null nothing is set; otherwise its result is upper-cased to find
	 * the CompressionScheme enum constant.
	 */
	public ContentCompressor(String compressionScheme) {
		Optional.ofNullable(CompressionScheme.getValidScheme(compressionScheme)).ifPresent(ce -> 
		compressionAction = Optional.of(CompressionScheme.get(CompressionScheme.valueOf(ce.toUpperCase())))
		);
	}
	
	public ContentCompressor(IData data) {
		// A "header" entry selects the response path: the encoding comes from the header's "lines"
		// and the body bytes from "body".
		Optional<IData> responseHeader = Optional.ofNullable(IDataUtil.getIData(data.getCursor(), "header"));
		if(responseHeader.isPresent()) {
			Optional.ofNullable(CompressionScheme.getValidScheme(getContentEncoding(responseHeader.get()))).ifPresent(ce -> {
				compressionAction = Optional.of(CompressionScheme.get(CompressionScheme.valueOf(ce.toUpperCase())));
				actualBody = IDataUtil.getIData(data.getCursor(), "body");
				if(actualBody != null) {
					bytesBody = (byte[]) IDataUtil.get(actualBody.getCursor(), "bytes");
					isResponse = true;
				}
				});
		}else {
			// Without "header", the request path looks up Content-Encoding in "headers" ignoring
			// case, and takes the body from "data", which may hold a string, bytes, mimeStream or
			// stream.
			Optional<IData> headers = Optional.ofNullable(IDataUtil.getIData(data.getCursor(), "headers"));
			headers.ifPresent(h -> {
				Optional.ofNullable(CompressionScheme.getValidScheme(getCaseInsensitiveHeader(h, "Content-Encoding"))).ifPresent(ce -> {
					compressionAction = Optional.of(CompressionScheme.get(CompressionScheme.valueOf(ce.toUpperCase())));
					actualBody = IDataUtil.getIData(data.getCursor(), "data");
					if(actualBody != null) {
						// getNonEmptyString means an empty string counts as no string, so the
						// bytes or streams are tried next.
						stringBody = IDataUtil.getNonEmptyString(actualBody.getCursor(), "string");
						bytesBody = (byte[]) IDataUtil.get(actualBody.getCursor(), "bytes");
						mimeStream = (InputStream) IDataUtil.get(actualBody.getCursor(), MIME_STREAM);
						stream = (InputStream) IDataUtil.get(actualBody.getCursor(), "stream");
					}
					});
			});
		}
			
	}
	/**
	 * Wraps the bytes in a stream, decompresses it and reads the whole result into a new array.
	 */
	public Optional<byte[]> applyOnResponse(byte[]  body) throws IOException {
		Optional<byte[]> dcBytes = Optional.empty();
		if(compressionAction.isPresent()) {
			InputStream stream = compressionAction.get().decompress(new ByteArrayInputStream(body));
			dcBytes = Optional.of(com.wm.util.Streams.readFully(stream));
		}		
		return dcBytes;
	}
	
	/**
	 * Returns the stream from decompress without reading it; the caller consumes it.
	 */
	public Optional<InputStream> applyOnResponse(InputStream body) throws IOException {
		Optional<InputStream> dcStream = Optional.empty();
		if(compressionAction.isPresent()) {
			dcStream = Optional.of(compressionAction.get().decompress(body));
		}
		return dcStream;
	}
	
	/**
	 * Like the byte-array response method, but compresses.
	 */
	public Optional<byte[]> applyOnRequest(byte[]  body) throws IOException {
		Optional<byte[]> compressedBytes = Optional.empty();
		if(compressionAction.isPresent()) {
			InputStream stream = compressionAction.get().compress(new ByteArrayInputStream(body));
			compressedBytes = Optional.of(com.wm.util.Streams.readFully(stream));
		}		
		return compressedBytes;
	}
	
	/**
	 * Returns the stream from compress without reading it.
	 */
	public Optional<InputStream> applyOnRequest(InputStream body) throws IOException {
		Optional<InputStream> compressedStream = Optional.empty();
		if(compressionAction.isPresent()) {
			compressedStream = Optional.of(compressionAction.get().compress(body));
		}
		return compressedStream;
	}
	
	public void compressRequestPayload() throws IOException {
		try {
	    // Only the first present body form is compressed, in this order: string, bytes,
	    // mimeStream, stream. A string body is turned into network bytes, its "string" key is
	    // removed and the compressed result is stored under "bytes".
	    if(!ValidationsUtil.isNullOREmpty(stringBody)) {
	    	applyOnRequest(EncUtil.getNetBytes(stringBody)).ifPresent(encodedBytes -> {
	    		IDataUtil.remove(actualBody.getCursor(), "string");
				IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes);
	    	});	
	    }
	    else if(bytesBody != null) {
	    	applyOnRequest(bytesBody).ifPresent(encodedBytes -> {		
				IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes);
			});
	    }
	    else if(mimeStream != null) {
	    	// Stream bodies are replaced by the stream returned from compress, under the same key.
	    	applyOnRequest(mimeStream).ifPresent(encodedStream -> {
	    		IDataUtil.put(actualBody.getCursor(), MIME_STREAM, encodedStream);
	    	});
	    }
	    else if(stream != null) {
	    	applyOnRequest(stream).ifPresent(encodedStream -> {
	    		IDataUtil.put(actualBody.getCursor(), "stream", encodedStream);
	    	});
	    }
		}catch (IOException ioException) {
			JournalLogger.logError(9998, 1, ioException);
			throw ioException;
		}
	}
	
	public void deCompressResponsePayload() throws IOException {
	try {	
	    // Runs only when the response constructor found a body with bytes; the decompressed array
	    // overwrites "bytes".
	    if(isResponse && bytesBody != null) {
	    	applyOnResponse(bytesBody).ifPresent(encodedBytes -> {		
				IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes);
			});
	    }
		}catch (IOException ioException) {
			JournalLogger.logError(9998, 1, ioException);
			throw ioException;
		}
	}

	
	 /**
	  * Returns the value of the first key that matches fieldName ignoring case. It returns null
	  * when headerData is null, fieldName is empty, or no key matches.
	  */
	 public String getCaseInsensitiveHeader(final IData headerData, final String fieldName) {
    	 String contentEncodingStr = null;
         if (headerData == null || ValidationsUtil.isNullOREmpty(fieldName)) {
             return contentEncodingStr;
         }
         final IDataCursor headerCursor = headerData.getCursor();
         while (headerCursor.next()) {
             final String key = headerCursor.getKey();
             if (key.equalsIgnoreCase(fieldName)) {
            	 contentEncodingStr = IDataUtil.getString(headerCursor);
                 headerCursor.destroy();
                 break;
             }
         }
         headerCursor.destroy();
         return contentEncodingStr;
     }
	 
	 /**
	  * Finds the first key named "lines", ignoring case, and searches only that IData for
	  * Content-Encoding. The search stops after that "lines" entry whether or not it held the
	  * header, so a null result means no encoding was found.
	  */
	 private static String getContentEncoding(IData headerData) {
		 String contentEncodingStr = null;
		 if(headerData != null) {
			 IDataCursor headerCursor = headerData.getCursor();
			 IData lines = null;
			 while (headerCursor.next()) {
				 final String key = headerCursor.getKey();
				 if (key.equalsIgnoreCase("lines")) {
					 lines = IDataUtil.getIData(headerCursor);
					 IDataCursor linesCursor = lines.getCursor();
					 while(linesCursor.next()){
						 String line = linesCursor.getKey();
						 if (line.equalsIgnoreCase("Content-Encoding")) {
							 contentEncodingStr =  IDataUtil.getString(linesCursor);
							 break;
						 }
					 }
					 linesCursor.destroy();
					 break;
				 }
			 }
			 headerCursor.destroy();
		 }
		 
		 return contentEncodingStr;
	 }

	public Optional<ICompressionAction> getCompressionAction() {
		return compressionAction;
	}
	
}
