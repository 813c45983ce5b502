/*
 * Collects the named values of every multipart part in the pipeline into one record, leaving out
 * each part's metadata entries. It then wraps that record under the body field's name.
 */
package com.talrero.is.rest.openapi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.util.Values;

/**
 * Maps the parts of a multipart request body (the "$part_N" entries the multipart content
 * handler puts in the pipeline) to the request body record: each part's named value becomes a
 * field of the record.
 */
public final class MultipartContentMapper {

	private static final String PART_PREFIX = "$part_";

	private MultipartContentMapper() {
	}

	public static IData mapMultipartBodyToRecord(Values pipeline, Content content, NSField field) {
		IData record = IDataFactory.create();
		IDataCursor out = record.getCursor();
		IDataCursor c = pipeline.getCursor();
		while (c.next()) {
			// Only "$part_" keys that hold IData are read; all other pipeline entries are passed
			// over.
			if (!c.getKey().startsWith(PART_PREFIX) || !(c.getValue() instanceof IData)) {
				continue;
			}
			IDataCursor part = ((IData) c.getValue()).getCursor();
			while (part.next()) {
				String key = part.getKey();
				// contentType, headers and fileName describe the part itself and are left out.
				// When two parts carry the same key, the later put replaces the earlier one.
				if (!key.equals("contentType") && !key.equals("headers") && !key.equals("fileName")) {
					IDataUtil.put(out, key, part.getValue());
				}
			}
			part.destroy();
		}
		c.destroy();
		out.destroy();
		IData body = IDataFactory.create();
		// An empty record gives an empty body, with no requestBody entry. Without a field, the key
		// "requestBody" is used.
		if (IDataUtil.size(record.getCursor()) > 0) {
			IDataUtil.put(body.getCursor(), field == null ? "requestBody" : field.getName(), record);
		}
		return body;
	}
}
