/*
 * Holds a SOAP web service descriptor node and turns it into a WSDL document. fromData fills the
 * fields and the binder, operation and policy-attachment lists from the node's data, and toData
 * writes the same keys back, so the two must change together. writeWSDL builds the schema elements
 * and messages from the operations. It joins each operation to the signature of the service it
 * names through the namespace. The binders give the port types, bindings and ports.
 * validateAndReturnWSDL runs the version check of getInvalidVersion before writing, and
 * writeWSDLAsBytes encodes the text as UTF-8.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

import com.wm.data.IData;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.util.Values;

/**
 * A web service descriptor node: a provider (inbound) or consumer descriptor of a SOAP web
 * service, with its WSDL locations, service names, options and the WS-Policy attachments of its
 * operations.
 */
public class NSWSDescriptor extends NSNode {

    /**
     * Node type of every descriptor built here; the constructor passes it to NSNode.
     */
    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    /** The highest descriptor version this server reads. */
    static final double SUPPORTED_VERSION = 1.0;

    private boolean inbound;
    /**
     * A plain int whose default is 0 on both the write side and the read side.
     */
    private int wsdType;
    /**
     * Raw version text from the node data; null when the data has none, which getInvalidVersion
     * treats as readable.
     */
    private String version;
    /**
     * Gives the WSDL target namespace and service name; when null, writeWSDL uses an empty
     * namespace and the node's own name.
     */
    private QName serviceName;
    private QName externalServiceName;
    private String wsdlURL;
    private String externalWSDLURL;
    private String originURI;
    private String outboundCallbackServiceName;
    private boolean attachmentEnabled;
    private boolean compatibilityModeEnabled;
    private boolean customFault;
    /**
     * Never null: the initializer, fromData and setPolicyAttachmentList all put an empty list in
     * place of none, and toData calls isEmpty on it.
     */
    private List<WSPolicyAttachment> policyAttachmentList = new ArrayList<>();
    /**
     * Each binder gives one port type, one binding and one port of the WSDL, in list order.
     */
    private List<WSBinder> binders = new ArrayList<>();
    /**
     * Each operation gives two schema elements and two messages, and names the service whose
     * signature fills those elements.
     */
    private List<WSOperation> operations = new ArrayList<>();

    public NSWSDescriptor(Namespace ns) {
        // Only the namespace and type are set here; create then loads the rest of the state
        // through setFromData.
        super(ns, null, null, TYPE);
    }

    public static NSWSDescriptor create(Namespace ns, IData data) {
        NSWSDescriptor d = new NSWSDescriptor(ns);
        d.setFromData(data);
        return d;
    }

    /** A provider descriptor (the server serves the service) rather than a consumer one. */
    public boolean isInbound() {
        return inbound;
    }

    public int getWSDType() {
        return wsdType;
    }

    public QName getServiceName() {
        return serviceName;
    }

    public QName getExternalServiceName() {
        return externalServiceName;
    }

    public String getWSDLURL() {
        return wsdlURL;
    }

    public String getExternalWSDLURL() {
        return externalWSDLURL;
    }

    public String getOriginURI() {
        return originURI;
    }

    public String getOutboundCallbackServiceName() {
        return outboundCallbackServiceName;
    }

    public boolean isAttachmentEnabled() {
        return attachmentEnabled;
    }

    public boolean isCompatibilityModeEnabled() {
        return compatibilityModeEnabled;
    }

    public boolean isCustomFault() {
        return customFault;
    }

    /** The descriptor's version when this server cannot read it (made by a newer release), else null. */
    public String getInvalidVersion() {
        // A missing version counts as readable.
        if (version == null) {
            return null;
        }
        try {
            // Example: "1.0" is not greater than 1.0 and gives null, while "2.0" is greater and is
            // returned.
            return Double.parseDouble(version) > SUPPORTED_VERSION ? version : null;
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "x1", is reported as unreadable too.
            return version;
        }
    }

    public List<WSPolicyAttachment> getPolicyAttachmentList() {
        // Returns the held list itself, so changes made through it change what toData writes.
        return policyAttachmentList;
    }

    public WSBinder[] getBinders() {
        // toArray builds a new array on each call; changing that array leaves the descriptor's
        // list unchanged.
        return binders.toArray(new WSBinder[0]);
    }

    public ListIterator<WSBinder> getBinderList() {
        // The iterator works on the held list, so add, remove and set through it change the
        // descriptor's binders.
        return binders.listIterator();
    }

    public WSOperation[] getOperations() {
        // A new array on each call, in the order in which fromData read the operations.
        return operations.toArray(new WSOperation[0]);
    }

    /** The WSDL of this descriptor, without the endpoint addresses of its ports. */
    public String writeWSDL() {
        return writeWSDL(null);
    }

    /**
     * The WSDL 1.1 document of this descriptor (document/literal): an element "op" and "opResponse"
     * per operation holding the input and output of its service's signature, their messages, one
     * port type and one SOAP binding per binder, and the service with a port per binding, whose
     * soap:address is address/&lt;port&gt; when an address is given.
     */
    public String writeWSDL(String address) {
        // With no service name the namespace is empty, so tns and targetNamespace are both written
        // as empty strings.
        String tns = serviceName == null ? "" : serviceName.getNamespaceURI();
        // The service element's name falls back to the node's local name.
        String svc = serviceName == null ? getNSName().getNodeName().toString() : serviceName.getLocalPart();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"")
          .append(" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
          .append(" xmlns:tns=\"").append(tns).append("\" targetNamespace=\"").append(tns).append("\">\n");
        sb.append(" <wsdl:types>\n  <xsd:schema targetNamespace=\"").append(tns).append("\">\n");
        for (WSOperation op : operations) {
            // An operation whose service name is missing, or does not resolve to an NSService,
            // still gets both elements, each with an empty sequence.
            NSNode node = op.getServiceName() == null ? null : getNamespace().getNode(op.getServiceName());
            NSSignature sig = node instanceof NSService ? ((NSService) node).getSignature() : null;
            sb.append("   <xsd:element name=\"").append(op.getOperationName()).append("\">");
            schemaContent(sb, sig == null ? null : sig.getInput());
            // The response element is the operation name plus "Response"; operation getOrder gives
            // getOrder and getOrderResponse, which the messages below refer to as tns:getOrder and
            // tns:getOrderResponse.
            sb.append("</xsd:element>\n   <xsd:element name=\"").append(op.getOperationName()).append("Response\">");
            schemaContent(sb, sig == null ? null : sig.getOutput());
            sb.append("</xsd:element>\n");
        }
        sb.append("  </xsd:schema>\n </wsdl:types>\n");
        for (WSOperation op : operations) {
            String name = op.getOperationName();
            // Each operation gets messages named name_Input and name_Output, whose single part
            // points at the elements written above; the port types below refer to them by exactly
            // these names.
            sb.append(" <wsdl:message name=\"").append(name).append("_Input\"><wsdl:part name=\"parameters\" element=\"tns:")
              .append(name).append("\"/></wsdl:message>\n <wsdl:message name=\"").append(name)
              .append("_Output\"><wsdl:part name=\"parameters\" element=\"tns:").append(name).append("Response\"/></wsdl:message>\n");
        }
        for (WSBinder b : binders) {
            sb.append(" <wsdl:portType name=\"").append(b.getPortTypeName()).append("\">\n");
            // Port type operations come from the binder's operation names, not from the operations
            // list, and link to the _Input and _Output messages by name.
            for (String op : b.getOperationNames()) {
                sb.append("  <wsdl:operation name=\"").append(op).append("\"><wsdl:input message=\"tns:").append(op)
                  .append("_Input\"/><wsdl:output message=\"tns:").append(op).append("_Output\"/></wsdl:operation>\n");
            }
            sb.append(" </wsdl:portType>\n");
            sb.append(" <wsdl:binding name=\"").append(b.getBindingName()).append("\" type=\"tns:")
              .append(b.getPortTypeName()).append("\">\n");
            // Every binding is document style over SOAP HTTP, with literal bodies and an empty
            // soapAction, whatever the binder holds.
            sb.append("  <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n");
            for (String op : b.getOperationNames()) {
                sb.append("  <wsdl:operation name=\"").append(op).append("\"><soap:operation soapAction=\"\" style=\"document\"/>")
                  .append("<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n");
            }
            sb.append(" </wsdl:binding>\n");
        }
        sb.append(" <wsdl:service name=\"").append(svc).append("\">\n");
        for (WSBinder b : binders) {
            // Each binding gets one port named after it; binding B gives port B_Port and, with
            // address "base", the location "base/B_Port".
            String port = b.getBindingName() + "_Port";
            sb.append("  <wsdl:port name=\"").append(port).append("\" binding=\"tns:").append(b.getBindingName()).append("\">");
            // Without an address the port gets no soap:address element.
            if (address != null) {
                sb.append("<soap:address location=\"").append(address).append('/').append(port).append("\"/>");
            }
            sb.append("</wsdl:port>\n");
        }
        sb.append(" </wsdl:service>\n</wsdl:definitions>\n");
        return sb.toString();
    }

    /**
     * An anonymous complex type with an element per field of the record: a string field is an
     * xsd:string, a document holds its own fields, any other field is xsd:anyType; an optional
     * field may be left out, a list repeats.
     */
    private static void schemaContent(StringBuilder sb, NSRecord rec) {
        sb.append("<xsd:complexType><xsd:sequence>");
        // A null record gives an empty sequence.
        for (NSField f : rec == null ? new NSField[0] : rec.getFields()) {
            sb.append("<xsd:element name=\"").append(f.getName()).append('"');
            // Records carry their type inline below, so only non-record fields get a type
            // attribute.
            if (!(f instanceof NSRecord)) {
                sb.append(" type=\"xsd:").append(f.getType() == NSField.FIELD_STRING ? "string" : "anyType").append('"');
            }
            // Example: an optional string list named ids gets type xsd:string, minOccurs 0 and
            // maxOccurs unbounded; a required scalar gets neither occurrence attribute.
            sb.append(f.isOptional() ? " minOccurs=\"0\"" : "").append(f.getDimensions() == NSField.DIM_SCALAR ? "" : " maxOccurs=\"unbounded\"");
            if (f instanceof NSRecord) {
                sb.append('>');
                // Recurses for nested documents, so the schema nests as deep as the record does.
                schemaContent(sb, (NSRecord) f);
                sb.append("</xsd:element>");
            } else {
                sb.append("/>");
            }
        }
        sb.append("</xsd:sequence></xsd:complexType>");
    }

    /** The WSDL of this descriptor; one made by a newer release (getInvalidVersion) is refused. */
    public String validateAndReturnWSDL() throws NSException {
        return validateAndReturnWSDL(null);
    }

    /** As validateAndReturnWSDL(), with the ports' addresses under the given address (writeWSDL). */
    public String validateAndReturnWSDL(String address) throws NSException {
        // The check runs before any WSDL is built, so an unreadable descriptor yields only the
        // exception.
        String invalid = getInvalidVersion();
        if (invalid != null) {
            throw new NSException("Web service descriptor " + getNSName() + " has version " + invalid
                    + ", which this server does not read");
        }
        return writeWSDL(address);
    }

    /**
     * The WSDL as UTF-8 bytes, for a request of the document at the given import location; the
     * WSDL of a descriptor imports nothing, so every location gets the descriptor's own WSDL.
     */
    public byte[] writeWSDLAsBytes(String importLocation) {
        return writeWSDL().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setPolicyAttachmentList(List<WSPolicyAttachment> list) {
        // Null becomes a new empty list; any other list is kept as given, not copied, so later
        // changes to it show up in this descriptor.
        this.policyAttachmentList = list == null ? new ArrayList<>() : list;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // Each putDflt pairs with a read in fromData that uses the same default, so a changed
        // default must be changed on both sides.
        putDflt(v, "inbound", inbound, false);
        putDflt(v, "wsdType", wsdType, 0);
        putOpt(v, "version", version);
        // QName.toString writes the "{namespace}local" form, which QName.valueOf in fromData
        // parses back.
        putOpt(v, "serviceName", serviceName == null ? null : serviceName.toString());
        putOpt(v, "externalServiceName", externalServiceName == null ? null : externalServiceName.toString());
        putOpt(v, "wsdlURL", wsdlURL);
        putOpt(v, "externalWSDLURL", externalWSDLURL);
        putOpt(v, "originURI", originURI);
        putOpt(v, "outboundCallbackServiceName", outboundCallbackServiceName);
        putDflt(v, "attachmentEnabled", attachmentEnabled, false);
        putDflt(v, "compatibilityModeEnabled", compatibilityModeEnabled, false);
        putDflt(v, "customFault", customFault, false);
        // The key is written when there are attachments, and also when the base data already
        // carries it, so an emptied list replaces it with an empty array.
        if (!policyAttachmentList.isEmpty() || v.containsKey("policyAttachments")) {
            Values[] pa = new Values[policyAttachmentList.size()];
            for (int i = 0; i < pa.length; i++) {
                WSPolicyAttachment a = policyAttachmentList.get(i);
                pa[i] = new Values();
                pa[i].put("policyId", a.getPolicyId());
                // The int message type is stored as text and read back by integer, with 0 as the
                // default.
                pa[i].put("messageType", String.valueOf(a.getBindingOperationMessageType()));
            }
            v.put("policyAttachments", pa);
        }
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        inbound = bool(v.get("inbound"), false);
        wsdType = integer(v.get("wsdType"), 0);
        version = v.getString("version");
        String sn = v.getString("serviceName");
        serviceName = sn == null ? null : QName.valueOf(sn);
        String en = v.getString("externalServiceName");
        externalServiceName = en == null ? null : QName.valueOf(en);
        wsdlURL = v.getString("wsdlURL");
        externalWSDLURL = v.getString("externalWSDLURL");
        originURI = v.getString("originURI");
        outboundCallbackServiceName = v.getString("outboundCallbackServiceName");
        attachmentEnabled = bool(v.get("attachmentEnabled"), false);
        compatibilityModeEnabled = bool(v.get("compatibilityModeEnabled"), false);
        customFault = bool(v.get("customFault"), false);
        // The lists are replaced rather than cleared, so nothing from an earlier load survives; a
        // missing value, or one that is not an IData array, leaves them empty.
        binders = new ArrayList<>();
        if (v.get("binders") instanceof IData[]) {
            for (IData d : (IData[]) v.get("binders")) {
                binders.add(WSBinder.create(d));
            }
        }
        operations = new ArrayList<>();
        if (v.get("operations") instanceof IData[]) {
            for (IData d : (IData[]) v.get("operations")) {
                operations.add(WSOperation.create(d));
            }
        }
        policyAttachmentList = new ArrayList<>();
        Object pa = v.get("policyAttachments");
        if (pa instanceof IData[]) {
            for (IData d : (IData[]) pa) {
                Values p = Values.use(d);
                // Each attachment is rebuilt from only its policyId and messageType, the two keys
                // that toData writes.
                WSPolicyAttachment a = new WSPolicyAttachment(p.getString("policyId"));
                a.setBindingOperationMessageType(integer(p.get("messageType"), 0));
                policyAttachmentList.add(a);
            }
        }
    }
}
