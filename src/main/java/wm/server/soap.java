/*
 * Answers SOAP requests that arrive through the SOAP directive in two ways. rpc maps the body's
 * first element onto a service and that element's children onto the service's input. envelope
 * instead hands the whole decoded pipeline to the service that the SOAPAction header names. Both
 * share refused, which turns an $error in a service's output into a fault instead of a reply.
 * Service exceptions pass through unchanged, and any other failure is wrapped in a
 * ServiceException.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.wss.ISAdapter;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.ByteArrayInputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;

/**
 * The wm.server.soap services: the processors of the SOAP directive (/soap/&lt;processor&gt;). Each
 * gets the request the SOAP content handler decoded ("soapRequestData") with an empty reply of its
 * protocol ("soapResponseData"), and leaves the reply in "soapResponseData".
 */
public class soap {

	private soap() {
	}

	/**
	 * The RPC processor: runs the service that the request body's first element names (its
	 * namespace the folder, its local name the service) with the element's children as input;
	 * the reply holds the service's output in "&lt;name&gt;Response" of the same namespace.
	 */
	public static void rpc(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		SOAPMessage request = (SOAPMessage) p.get("soapRequestData");
		// A missing request means decoding produced no message: its $error, when set, becomes the
		// fault; otherwise the SOAP version could not be determined.
		if (request == null) {
			// an empty request (no body, or a GET) has no message and no error of its decoding
			String error = p.getAsString("$error");
			throw error == null ? new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNABLE_TO_DETERMINE_SOAP_VERSION, "")
					: new ServiceException(error);
		}
		try {
			// The envelope bytes are parsed again with the request's content encoding to reach the
			// body's first element, which is the call.
			OMElement call = OMXMLBuilderFactory.createSOAPModelBuilder(new ByteArrayInputStream(request.getEnvelope()),
					request.getContentEncoding()).getSOAPEnvelope().getBody().getFirstElement();
			// An element without a namespace maps to the empty folder name.
			String ns = call.getNamespace() == null ? "" : call.getNamespace().getNamespaceURI();
			NSName name = NSName.create(ns, call.getLocalName());
			BaseService svc = Namespace.getService(name);
			// With no such service, or one without a signature, the element is converted and the
			// reply built without a signature.
			NSSignature sig = svc == null ? null : svc.getSignature();
			IData output = Service.doInvoke(name, ISAdapter.toIData(call, sig == null ? null : sig.getInput()));
			// Checked before the reply is filled, so a refused call leaves no reply behind.
			if (refused(p, output)) {
				return;
			}
			((SOAPMessage) p.get("soapResponseData")).setRPCPipeline(output, sig == null ? null : sig.getOutput(),
					QName.create(ns, call.getLocalName() + "Response"), Name.create(ns));
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * The default processor: hands the decoded message to the service that the request's
	 * SOAPAction header names ("folder:service"); the reply is the message the service leaves in
	 * "soapResponseData".
	 */
	public static void envelope(IData pipeline) throws ServiceException {
		String action = ((ProtocolState) InvokeState.getCurrentState().getProtocolInfoIf()).getRequestFieldValue("SOAPAction");
		try {
			// Quotes around the header are stripped, so "orders:submit" in quotes gives
			// orders:submit, and a missing header gives an empty name; the service receives this
			// very pipeline.
			IData out = Service.doInvoke(NSName.create(action == null ? "" : action.replace("\"", "")), pipeline);
			IDataMap p = new IDataMap(pipeline);
			if (!refused(p, out)) {
				// Only the service's soapResponseData is copied back as the reply.
				p.put("soapResponseData", new IDataMap(out).get("soapResponseData"));
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Whether the service refused the call with an error output (a service that does not take the
	 * request's HTTP method: 405); its "$error" then goes to the pipeline in place of a reply, so
	 * the SOAP directive answers it as a fault.
	 */
	private static boolean refused(IDataMap p, IData output) {
		Object error = new IDataMap(output).get("$error");
		if (error == null) {
			return false;
		}
		// The empty reply is dropped so that $error is the only result left for the directive.
		p.remove("soapResponseData");
		p.put("$error", error);
		return true;
	}
}
