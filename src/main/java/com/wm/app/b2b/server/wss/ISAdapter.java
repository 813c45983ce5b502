package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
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
 * request body's element become the service's input, its output becomes the children of the
 * "&lt;operation&gt;Response" element.
 */
public class ISAdapter extends AbstractInOutMessageReceiver {

	/** The parameter of an operation that names the service it runs. */
	public static final String SERVICE_PARAMETER = "wm.service";

	public void invokeBusinessLogic(MessageContext in, MessageContext out) throws AxisFault {
		Parameter p = in.getAxisOperation().getParameter(SERVICE_PARAMETER);
		if (p == null) {
			throw new AxisFault("No service for operation " + in.getAxisOperation().getName());
		}
		OMElement request = in.getEnvelope().getBody().getFirstElement();
		IData output;
		try {
			output = Service.doInvoke(NSName.create((String) p.getValue()), request == null ? IDataFactory.create() : toIData(request));
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
		SOAPFactory factory = getSOAPFactory(in);
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		OMNamespace ns = request == null || request.getNamespace() == null ? null
				: factory.createOMNamespace(request.getNamespace().getNamespaceURI(), "ser");
		OMElement response = factory.createOMElement(in.getAxisOperation().getName().getLocalPart() + "Response", ns);
		addChildren(factory, response, output);
		envelope.getBody().addChild(response);
		out.setEnvelope(envelope);
	}

	/** The child elements of the element as values: an element with children as a document, else its text. */
	public static IData toIData(OMElement element) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (Iterator<?> it = element.getChildElements(); it.hasNext();) {
			OMElement child = (OMElement) it.next();
			String name = child.getLocalName();
			if (child.getFirstElement() != null) {
				IDataUtil.put(c, name, toIData(child));
			} else {
				IDataUtil.put(c, name, child.getText());
			}
		}
		c.destroy();
		return data;
	}

	private static void addChildren(SOAPFactory factory, OMElement parent, IData data) {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		while (c.next()) {
			Object value = c.getValue();
			OMElement child = factory.createOMElement(c.getKey(), null);
			if (value instanceof IData) {
				addChildren(factory, child, (IData) value);
			} else if (value != null) {
				child.setText(value.toString());
			}
			parent.addChild(child);
		}
		c.destroy();
	}

	/**
	 * The message context of the fault sent for a failed request. A request for the service list
	 * or a WSDL (isSOAPRequest false) gets its fault as a SOAP 1.1 message too.
	 */
	public static MessageContext createFaultMessageContext(MessageContext msgContext, Exception e, boolean isSOAPRequest) throws AxisFault {
		if (!isSOAPRequest && msgContext.getEnvelope() == null) {
			msgContext.setEnvelope(org.apache.axiom.om.OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
		}
		return MessageContextBuilder.createFaultMessageContext(msgContext, e);
	}
}
