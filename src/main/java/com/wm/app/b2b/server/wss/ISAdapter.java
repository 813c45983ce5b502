/*
 * Bridges Axis2 in-out SOAP operations to server services. invokeBusinessLogic finds the service
 * named by the operation's parameter and turns the first body element into the service's input
 * with toIData. It then runs the service and builds the reply with addChildren. When the service
 * has a signature, it decides which fields are documents or lists and which output fields are
 * written. Any service failure becomes an AxisFault, and createFaultMessageContext prepares the
 * context for sending such faults.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.util.MessageContextBuilder;

/**
 * Runs the service behind an operation of a provider web service descriptor: the children of the
 * request body's element become the service's input (a list field of its signature as the list),
 * its output (the fields of its output signature, when it has one) becomes the children of the "&lt;operation&gt;Response" element.
 */
public class ISAdapter extends AbstractInOutMessageReceiver {

	/** The parameter of an operation that names the service it runs. */
	public static final String SERVICE_PARAMETER = "wm.service";

	public void invokeBusinessLogic(MessageContext in, MessageContext out) throws AxisFault {
		Parameter p = in.getAxisOperation().getParameter(SERVICE_PARAMETER);
		if (p == null) {
			throw new AxisFault("No service for operation " + in.getAxisOperation().getName());
		}
		// An empty body gives null here, and the service then runs with an empty input document.
		OMElement request = in.getEnvelope().getBody().getFirstElement();
		NSName name = NSName.create((String) p.getValue());
		NSNode svc = Namespace.current().getNode(name);
		// A missing node, or one that is not a service, leaves sig null. Input is then read
		// without field types, and every output field is written.
		NSSignature sig = svc instanceof NSService ? ((NSService) svc).getSignature() : null;
		IData output;
		try {
			output = Service.doInvoke(name, request == null ? IDataFactory.create() : toIData(request, sig == null ? null : sig.getInput()));
		} catch (Exception e) {
			// Any exception from the service is wrapped as an AxisFault.
			throw AxisFault.makeFault(e);
		}
		SOAPFactory factory = getSOAPFactory(in);
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		// The reply element reuses the request element's namespace URI under the prefix ser.
		// Without a request namespace it is unqualified.
		OMNamespace ns = request == null || request.getNamespace() == null ? null
				: factory.createOMNamespace(request.getNamespace().getNamespaceURI(), "ser");
		// Operation getOrder gives element getOrderResponse. Its children are added with no
		// namespace.
		OMElement response = factory.createOMElement(in.getAxisOperation().getName().getLocalPart() + "Response", ns);
		addChildren(factory, response, output, sig == null ? null : sig.getOutput(), null, null);
		envelope.getBody().addChild(response);
		out.setEnvelope(envelope);
	}

	/**
	 * The child elements of the element by local name: text, or a document for an element with
	 * children or a document field of the record; the children of a list field of the record
	 * (however many) make its list.
	 */
	public static IData toIData(OMElement element, NSRecord rec) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		Map<String, List<Object>> lists = new LinkedHashMap<>();
		for (Iterator<?> it = element.getChildElements(); it.hasNext();) {
			OMElement child = (OMElement) it.next();
			String name = child.getLocalName();
			NSField field = rec == null ? null : rec.getFieldByName(name);
			// A record field, or an undeclared child that itself has child elements, becomes a
			// nested document. Anything else becomes its text.
			Object value = field instanceof NSRecord || (field == null && child.getFirstElement() != null)
					? toIData(child, field instanceof NSRecord ? (NSRecord) field : null) : child.getText();
			if (field != null && field.getDimensions() == NSField.DIM_ARRAY) {
				// Repeats of a list field are gathered in document order and stored after the
				// loop.
				lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			} else {
				IDataUtil.put(c, name, value);
			}
		}
		for (Map.Entry<String, List<Object>> list : lists.entrySet()) {
			List<Object> v = list.getValue();
			// rec is non-null here, since lists fill only when a field was found. Items are text
			// unless the field is a record, so two item elements a and b give String[] {a, b}.
			IDataUtil.put(c, list.getKey(), rec.getFieldByName(list.getKey()) instanceof NSRecord ? v.toArray(new IData[0]) : v.toArray(new String[0]));
		}
		c.destroy();
		return data;
	}

	/**
	 * Adds an element in ns per value of the data (only those of the record's fields when a record
	 * is given), their children in childNs: a document's fields become child elements, each item
	 * of a list an element of its own, any other value its text.
	 */
	public static void addChildren(OMFactory factory, OMElement parent, IData data, NSRecord rec, OMNamespace ns, OMNamespace childNs) {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		while (c.next()) {
			NSField field = rec == null ? null : rec.getFieldByName(c.getKey());
			// With a record, keys it doesn't declare are left out. Without one, every key is
			// written.
			if (rec != null && field == null) {
				continue;
			}
			Object value = c.getValue();
			// Any object array, such as String[] or IData[], yields one element per item under the
			// same key. A null item yields an empty element.
			for (Object item : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
				OMElement child = factory.createOMElement(c.getKey(), ns);
				if (item instanceof IData) {
					// Nested documents follow the matching record field. They put both their own
					// elements and deeper ones in childNs.
					addChildren(factory, child, (IData) item, field instanceof NSRecord ? (NSRecord) field : null, childNs, childNs);
				} else if (item != null) {
					child.setText(item.toString());
				}
				parent.addChild(child);
			}
		}
		c.destroy();
	}

	/**
	 * The message context of the fault sent for a failed request. A request for the service list
	 * or a WSDL (isSOAPRequest false) gets its fault as a SOAP 1.1 message too.
	 */
	public static MessageContext createFaultMessageContext(MessageContext msgContext, Exception e, boolean isSOAPRequest) throws AxisFault {
		// An envelope that is already present is left as it is.
		if (!isSOAPRequest && msgContext.getEnvelope() == null) {
			msgContext.setEnvelope(org.apache.axiom.om.OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
		}
		return MessageContextBuilder.createFaultMessageContext(msgContext, e);
	}
}
