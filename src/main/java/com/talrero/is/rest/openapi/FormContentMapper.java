package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * 
 * Source code to map content of a request to a record and vice-versa
 */
public class FormContentMapper extends JSONContentMapper {

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	/**
	 * Maps form content to a record. Array values stored under a key ending in
	 * "List" are moved to the key part before that "List" first.
	 * 
	 * @param document decoded form content
	 * @param schema OpenAPI schema
	 * @param field record of an OpenAPI schema
	 * 
	 */
	@Override
	public IData mapContentToField(Values document, Schema schema, NSField field) {

		// Keys are rewritten while this cursor walks the same document, so entries put during the
		// loop may be visited again; a moved entry is only moved again if its new key still ends
		// in "List".
		IDataCursor cur = document.getCursor();
		while (cur.next()) {
			Object value = cur.getValue();
			String listKey = cur.getKey();
			if (value instanceof Object[] && listKey.endsWith("List")) {
				// Only the trailing "List" is dropped, so "idList" becomes "id" while "myListField"
				// stays as it is. This undoes the "List" suffix that cookie parsing adds to
				// repeated keys.
				String actualKey = listKey.substring(0, listKey.length() - "List".length());
				document.put(actualKey, value);
				document.remove(listKey);
			}
		}
		return super.mapContentToField(document, schema, field);
	}

	@Override
	public String mapFieldToStringContent(Schema schema, NSField field, Values data) throws ServiceException {
		try {
			// A null data becomes an empty Optional, so the mapper decides what an absent record
			// encodes to.
			IData mappedData = this.mapFieldToContent(schema, field, Optional.ofNullable(data));
			return encode(Values.use(mappedData));
		} catch (Exception e) {
			// Every failure, including the unchecked format exception from the encoders, reaches
			// the caller as a ServiceException.
			throw new ServiceException(e);
		}
	}

	@Override
	public IData mapStringContentToField(String bodyAsString, Schema schema, NSField field) throws ServiceException {
		CGIBinCoder coder = new CGIBinCoder();
		IData decodedValues = null;

		try {
			// The body is unescaped once before the CGI decoder parses it, so an encoded "&" or
			// "=" inside a value turns into a real separator at that point.
			bodyAsString = EncodeURL.unescape(bodyAsString.getBytes());
			decodedValues = coder.decode(new ByteArrayInputStream(bodyAsString.getBytes(StandardCharsets.UTF_8)));
		} catch (InvalidDatatypeException | IOException e) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
							new Object[] { e.getMessage() }));
		}
		// The decoded values pass through the "List" key rewrite above before schema mapping.
		return mapContentToField(Values.use(decodedValues), schema, field);
	}

	/**
	 * Serializes the content in x-www-form-urlencoded format.
	 * 
	 * @param data IData contents
	 * 
	 */
	public String encode(Values data) {
		return doEncode(data);

	}

	/**
	 * Encodes an object in the pipeline.
	 * 
	 * @param val Object to be encoded
	 * 
	 */
	public String doEncode(Object val) {
		// A null root encodes to an empty string rather than the text "null".
		if (val == null)
			return "";

		if (val instanceof IData) {
			IData idata = (IData) val;
			StringBuilder sb = new StringBuilder();
			IDataCursor idc = idata.getCursor();
			// Pairs are joined with "&" only while more entries follow, so no separator trails. A
			// null value still yields an empty pair, which can leave "&&" or a trailing "&".
			while (idc.next()) {
				sb.append(doEncode(idc.getKey(), idc.getValue()));
				if (idc.hasMoreData()) {
					sb.append("&");
				}

			}
			idc.destroy();
			return sb.toString();
		} else {
			// Non-record values are written with toString and no URL escaping.
			return val.toString();
		}

	}

	/**
	 * Encodes an object in the pipeline.
	 * 
	 * @param key Key of the object
	 * @param val Object to be encoded
	 * 
	 */

	public String doEncode(String key, Object val) {
		// A null value drops the whole pair, key included.
		if (val == null)
			return "";

		else if (val instanceof IData) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", key, val));
		} else if (val instanceof byte[]) {
			// Bytes are turned into a string and written without their key, because the
			// single-argument overload returns only the value text.
			return doEncode(EncUtil.getFileString((byte[]) val));
		} else if (val instanceof Object[][]) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", key, val));
		} else if (val instanceof Object[]) {
			// Arrays repeat the key once per element, e.g. key3 with {"1","2","3"} gives
			// key3=1&key3=2&key3=3.
			return doEncode(key, (Object[]) val);
		} else if (val instanceof List) {
			Object[] o = new Object[((List) val).size()];
			((List) val).copyInto(o);
			return doEncode(key, o);
		} else if (val instanceof Vector) {
			Object[] o = new Object[((Vector) val).size()];
			((Vector) val).copyInto(o);
			return doEncode(key, o);
		} else if (val instanceof Table) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", key, val));
		} else if (val instanceof Date) {
			// Dates go through the single-argument overload as well, so only the formatted date is
			// written, without "key=".
			return doEncode((Date) val);
		}

		// Scalars are written as key=value with no escaping of either part.
		return key + "=" + val;
	}
	
	
	/**
	 * Encodes an array of objects.
	 * 
	 * @param key Key of the object
	 * @param val Array to be encoded
	 * 
	 */

	public String doEncode(String key, Object[] val) {
		StringBuilder sb = new StringBuilder();
		if (val != null) {
			// An empty or null array yields an empty string, which the record encoder still joins
			// with "&".
			for (int i = 0; i < val.length; i++) {
				sb.append(doEncode(key, val[i]));
				if (i < val.length - 1) {
					sb.append("&");
				}

			}

		}

		return sb.toString();
	}
	
	
	/**
	 * Encodes date format.
	 * 
	 * @param val Date to be encoded
	 * 
	 */
	private String doEncode(Date val) {
		// The pattern comes from the watt.server.dateStampFmt system property on every call, so a
		// change to it takes effect without a restart.
		String gDateFormat = System.getProperty("watt.server.dateStampFmt", "yyyy-MM-dd HH:mm:ss z");
		Locale locale = null;
		Session sess = InvokeState.getCurrentSession();
		if (sess != null) {
			locale = sess.getLocale();
		}

		SimpleDateFormat formatter;
		
		// The session locale, when one is set, controls month and zone names; otherwise the JVM
		// default locale is used.
		if (locale != null) {
			formatter = new SimpleDateFormat(gDateFormat, locale);
		} else {
			formatter = new SimpleDateFormat(gDateFormat);
		}
		return formatter.format(val);
	}
	
	/**
	 * Prints key1=val1&key2=val2&key3=1&key3=2&key3=3 when the record keeps insertion order.
	 */
	public static void main(String args[]) throws InvalidDatatypeException, IOException{
		
		FormContentMapper mp = new FormContentMapper();
		IData data = IDataFactory.create();
		IDataUtil.put(data.getCursor(), "key1", "val1");
		IDataUtil.put(data.getCursor(), "key2", "val2");
		IDataUtil.put(data.getCursor(), "key3", new String[] {"1","2","3"});
		
		
		System.out.println(mp.encode(Values.use(data)));
		
	}

}
