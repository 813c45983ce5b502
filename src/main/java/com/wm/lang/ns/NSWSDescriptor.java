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

    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    /** The highest descriptor version this server reads. */
    static final double SUPPORTED_VERSION = 1.0;

    private boolean inbound;
    private int wsdType;
    private String version;
    private QName serviceName;
    private QName externalServiceName;
    private String wsdlURL;
    private String externalWSDLURL;
    private String originURI;
    private String outboundCallbackServiceName;
    private boolean attachmentEnabled;
    private boolean compatibilityModeEnabled;
    private boolean customFault;
    private List<WSPolicyAttachment> policyAttachmentList = new ArrayList<>();
    private List<WSBinder> binders = new ArrayList<>();
    private List<WSOperation> operations = new ArrayList<>();

    public NSWSDescriptor(Namespace ns) {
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
        if (version == null) {
            return null;
        }
        try {
            return Double.parseDouble(version) > SUPPORTED_VERSION ? version : null;
        } catch (NumberFormatException e) {
            return version;
        }
    }

    public List<WSPolicyAttachment> getPolicyAttachmentList() {
        return policyAttachmentList;
    }

    public WSBinder[] getBinders() {
        return binders.toArray(new WSBinder[0]);
    }

    public ListIterator<WSBinder> getBinderList() {
        return binders.listIterator();
    }

    public WSOperation[] getOperations() {
        return operations.toArray(new WSOperation[0]);
    }

    /**
     * The WSDL 1.1 document of this descriptor: one port type and one binding per binder, each
     * with the binder's operations, and the service with a port per binding.
     */
    public String writeWSDL() {
        String tns = serviceName == null ? "" : serviceName.getNamespaceURI();
        String svc = serviceName == null ? getNSName().getNodeName().toString() : serviceName.getLocalPart();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"")
          .append(" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"").append(tns)
          .append("\" targetNamespace=\"").append(tns).append("\">\n");
        for (WSBinder b : binders) {
            sb.append(" <wsdl:portType name=\"").append(b.getPortTypeName()).append("\">\n");
            for (String op : b.getOperationNames()) {
                sb.append("  <wsdl:operation name=\"").append(op).append("\"/>\n");
            }
            sb.append(" </wsdl:portType>\n");
            sb.append(" <wsdl:binding name=\"").append(b.getBindingName()).append("\" type=\"tns:")
              .append(b.getPortTypeName()).append("\">\n");
            sb.append("  <soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n");
            for (String op : b.getOperationNames()) {
                sb.append("  <wsdl:operation name=\"").append(op).append("\"/>\n");
            }
            sb.append(" </wsdl:binding>\n");
        }
        sb.append(" <wsdl:service name=\"").append(svc).append("\">\n");
        for (WSBinder b : binders) {
            sb.append("  <wsdl:port name=\"").append(b.getBindingName()).append("_Port\" binding=\"tns:")
              .append(b.getBindingName()).append("\"/>\n");
        }
        sb.append(" </wsdl:service>\n</wsdl:definitions>\n");
        return sb.toString();
    }

    /** The WSDL of this descriptor; one made by a newer release (getInvalidVersion) is refused. */
    public String validateAndReturnWSDL() throws NSException {
        String invalid = getInvalidVersion();
        if (invalid != null) {
            throw new NSException("Web service descriptor " + getNSName() + " has version " + invalid
                    + ", which this server does not read");
        }
        return writeWSDL();
    }

    /**
     * The WSDL as UTF-8 bytes, for a request of the document at the given import location; the
     * WSDL of a descriptor imports nothing, so every location gets the descriptor's own WSDL.
     */
    public byte[] writeWSDLAsBytes(String importLocation) {
        return writeWSDL().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setPolicyAttachmentList(List<WSPolicyAttachment> list) {
        this.policyAttachmentList = list == null ? new ArrayList<>() : list;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putDflt(v, "inbound", inbound, false);
        putDflt(v, "wsdType", wsdType, 0);
        putOpt(v, "version", version);
        putOpt(v, "serviceName", serviceName == null ? null : serviceName.toString());
        putOpt(v, "externalServiceName", externalServiceName == null ? null : externalServiceName.toString());
        putOpt(v, "wsdlURL", wsdlURL);
        putOpt(v, "externalWSDLURL", externalWSDLURL);
        putOpt(v, "originURI", originURI);
        putOpt(v, "outboundCallbackServiceName", outboundCallbackServiceName);
        putDflt(v, "attachmentEnabled", attachmentEnabled, false);
        putDflt(v, "compatibilityModeEnabled", compatibilityModeEnabled, false);
        putDflt(v, "customFault", customFault, false);
        if (!policyAttachmentList.isEmpty() || v.containsKey("policyAttachments")) {
            Values[] pa = new Values[policyAttachmentList.size()];
            for (int i = 0; i < pa.length; i++) {
                WSPolicyAttachment a = policyAttachmentList.get(i);
                pa[i] = new Values();
                pa[i].put("policyId", a.getPolicyId());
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
                WSPolicyAttachment a = new WSPolicyAttachment(p.getString("policyId"));
                a.setBindingOperationMessageType(integer(p.get("messageType"), 0));
                policyAttachmentList.add(a);
            }
        }
    }
}
