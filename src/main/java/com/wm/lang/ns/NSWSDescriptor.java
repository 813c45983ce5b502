package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.wm.data.IData;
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
