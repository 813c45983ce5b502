/*
 * create ignores its argument and always returns a new RPCCoder. RPCCoder builds the whole
 * envelope in a StringBuilder and writes it as UTF-8 in one call. element walks each value
 * recursively: arrays become repeated elements, IData becomes nested elements, null becomes an
 * empty element, and anything else becomes escaped text.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.HTTPSOAPHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the SOAP coders; coder 0 writes RPC replies in the SOAP version of the request it
 * answers (SOAP 1.1 outside a SOAP 1.2 request): the reply element (in the nominated namespace)
 * holds one element per output field, in the order of the output signature when there is one.
 */
public class SoapCoderFactory {

	public static ISoapCoder create(int type) {
		return new RPCCoder();
	}

	static class RPCCoder implements ISoapCoder {

		@Override
		public void encode(OutputStream os, IData pipeline, NSRecord outputSig, QName root, Name nominatedURI)
				throws IOException {
			// Without a root QName, the reply element is named response. Its namespace is then the
			// nominated URI if one is given, otherwise empty.
			String name = root == null ? "response" : root.getLocalName();
			String ns = nominatedURI != null ? nominatedURI.toString() : root == null ? null : root.getNamespaceURI();
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			InvokeState state = InvokeState.getCurrentState();
			boolean soap12 = state != null && state.getProtocolInfoIf() instanceof ProtocolState
					&& HTTPSOAPHandler.isSOAP12((ProtocolState) state.getProtocolInfoIf());
			sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"")
					.append(soap12 ? SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE : SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE)
					.append("\"><SOAP-ENV:Body><ser-root:").append(name);
			sb.append(" xmlns:ser-root=\"").append(ns == null ? "" : escape(ns)).append("\">");
			if (outputSig != null && outputSig.getFields() != null && outputSig.getFields().length > 0) {
				IDataCursor c = pipeline.getCursor();
				for (NSField f : outputSig.getFields()) {
					// first moves the cursor to the first key with the field's name. A field
					// missing from the pipeline writes nothing, and a repeated key writes only its
					// first value.
					if (c.first(f.getName())) {
						element(sb, f.getName(), c.getValue());
					}
				}
				c.destroy();
			} else {
				IDataCursor c = pipeline.getCursor();
				while (c.next()) {
					// Without a signature, every top-level key is written in pipeline order,
					// except keys starting with $.
					if (!c.getKey().startsWith("$")) {
						element(sb, c.getKey(), c.getValue());
					}
				}
				c.destroy();
			}
			sb.append("</ser-root:").append(name).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}

		private static void element(StringBuilder sb, String name, Object v) {
			// For example, item holding {"a", "b"} writes <item>a</item><item>b</item>. Arrays
			// nested inside arrays are flattened the same way.
			if (v instanceof Object[]) {
				for (Object o : (Object[]) v) {
					element(sb, name, o);
				}
				return;
			}
			sb.append('<').append(name).append('>');
			if (v instanceof IData) {
				IDataCursor c = ((IData) v).getCursor();
				while (c.next()) {
					element(sb, c.getKey(), c.getValue());
				}
				c.destroy();
			} else if (v != null) {
				sb.append(escape(String.valueOf(v)));
			}
			sb.append("</").append(name).append('>');
		}

		private static String escape(String s) {
			// & is replaced first so that the entities added by the later replacements are not
			// escaped again; for example, a<b&c becomes a&lt;b&amp;c. The double quote is escaped
			// because ns is written inside a double-quoted attribute.
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
