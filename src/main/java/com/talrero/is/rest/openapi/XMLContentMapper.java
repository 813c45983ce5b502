/*
 * Converts XML request content into an IData record and a record back into XML text. Binding
 * produces the IData, and the parent JSON mapper's mapContentToField and mapFieldToContent do the
 * schema-driven mapping in both directions.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.util.Values;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Maps XML content of a request to a record and a record to XML content: the XML is bound to
 * IData (elements as keys, attributes as "@" keys) and then mapped like JSON content.
 */
public class XMLContentMapper extends JSONContentMapper {

	public XMLContentMapper(String source) {
		super(source);
	}

	@Override
	public IData mapStringContentToField(String content, Schema schema, NSField field) throws ServiceException {
		try {
			// The text is parsed into a Document and bound into a fresh IData; the cast relies on
			// bind returning a CValues, and malformed XML surfaces as WattException.
			CValues doc = (CValues) new DocumentToRecordService(IDataFactory.create(), false).bind(new Document(content));
			return mapContentToField(doc, schema, field);
		} catch (WattException e) {
			// Parse and bind failures become InvalidDataFormatException, with the parser's message
			// placed into the REST message bundle's text.
			throw new InvalidDataFormatException(BundleUtil.getString(
					BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122", new Object[] { e.getMessage() }));
		}
	}

	@Override
	public IData mapStringContentToField(byte[] content, Schema schema, NSField field) throws ServiceException {
		// Bytes are always decoded as UTF-8, whatever encoding an XML declaration in the content
		// names.
		return mapStringContentToField(new String(content, StandardCharsets.UTF_8), schema, field);
	}

	@Override
	public String mapFieldToStringContent(Schema schema, NSField field, Values data) throws ServiceException {
		// A null data is handed on as an empty Optional, leaving the parent mapper to decide what
		// an absent record maps to.
		IData mapped = mapFieldToContent(schema, field, Optional.ofNullable(data));
		IData in = IDataFactory.create();
		// The mapped record is put under the key document in a new IData before it is serialized.
		IDataUtil.put(in.getCursor(), "document", mapped);
		return RecordToDocumentService.getDocument(in, true);
	}
}
