/*
 * Reads an endpoint reference out of the IData it wraps, without copying it. Each getter opens a
 * cursor, takes one key and destroys the cursor, so results follow whatever the document holds at
 * the time of the call. Missing keys give null rather than empty lists.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A WS-Addressing endpoint reference, kept as its document: address ({value}), reference
 * parameters, metadata and extensible elements (lists of XML texts) and attributes
 * ({namespaceName, localName, value}).
 */
public class EndpointReference {

	/** An attribute of an endpoint reference: namespace, local name and value. */
	public static class Attribute {

		private final String namespaceName;
		private final String localName;
		private final String value;

		public Attribute(String namespaceName, String localName, String value) {
			this.namespaceName = namespaceName;
			this.localName = localName;
			this.value = value;
		}

		public String getNamespaceName() {
			return namespaceName;
		}

		public String getLocalName() {
			return localName;
		}

		public String getValue() {
			return value;
		}
	}

	private final IData data;

	public EndpointReference(IData data) {
		this.data = data;
	}

	public IData getIData() {
		return data;
	}

	public String getAddress() {
		IDataCursor c = data.getCursor();
		// Without an "address" document there is no value to read, so null comes back rather than
		// an empty string.
		IData address = IDataUtil.getIData(c, "address");
		c.destroy();
		if (address == null) {
			return null;
		}
		IDataCursor a = address.getCursor();
		String value = IDataUtil.getString(a, "value");
		a.destroy();
		return value;
	}

	private List<String> list(String key) {
		IDataCursor c = data.getCursor();
		String[] values = IDataUtil.getStringArray(c, key);
		c.destroy();
		// Arrays.asList gives a fixed-size list over the array, so callers can set elements but
		// cannot add or remove them.
		return values == null ? null : Arrays.asList(values);
	}

	public List<String> getReferenceParameters() {
		return list("referenceParameters");
	}

	public List<String> getMetadataList() {
		return list("metadata");
	}

	public List<String> getExtensibleElements() {
		return list("extensibleElements");
	}

	public List<Attribute> getAttributes() {
		IDataCursor c = data.getCursor();
		IData[] attributes = IDataUtil.getIDataArray(c, "attributes");
		c.destroy();
		if (attributes == null) {
			return null;
		}
		// A new list is built on every call. Each record of the array yields one Attribute, and
		// any field missing from a record is null.
		List<Attribute> list = new ArrayList<>();
		for (IData attribute : attributes) {
			IDataCursor a = attribute.getCursor();
			list.add(new Attribute(IDataUtil.getString(a, "namespaceName"), IDataUtil.getString(a, "localName"),
					IDataUtil.getString(a, "value")));
			a.destroy();
		}
		return list;
	}
}
