/*
 * Holds the nine parts of a colon-separated resource name and renders it as one string. Callers
 * set parts on the nested builder, call build to copy them into a CRN, then call generateCRN. That
 * method puts "crn" first and joins the parts in a fixed order.
 */
package com.wm.app.b2b.server.audit.util;

public class CRN {

	/**
	 * FedRampAuditFieldUtil.getCRN uses these for the version and service-name parts.
	 */
	public static final String CRN_VERSION_V2 = "v2";
	public static final String SERVICE_NAME_VALUE = "IS";
	/**
	 * generateCRN places CRN_PREFIX first and puts CRN_DELIMITER between parts; parts are not
	 * escaped, so a colon inside a part adds an extra segment.
	 */
	public static final String CRN_DELIMITER = ":";
	public static final String CRN_PREFIX = "crn";

	private String version;
	private String cname;
	private String ctype;
	private String serviceName;
	private String location;
	private String scope;
	private String serviceInstance;
	private String resourceType;
	private String resource;

	/**
	 * Copies each builder field, so changing the builder afterwards does not alter this CRN.
	 */
	public CRN(CRNBuilder crnBuilder) {
		this.version         = crnBuilder.version;
		this.cname           = crnBuilder.cname;
		this.ctype           = crnBuilder.ctype;
		this.serviceName     = crnBuilder.serviceName;
		this.location        = crnBuilder.location;
		this.scope           = crnBuilder.scope;
		this.serviceInstance = crnBuilder.serviceInstance;
		this.resourceType    = crnBuilder.resourceType;
		this.resource        = crnBuilder.resource;
	}

	public String generateCRN() {
		// Order is version, cname, ctype, serviceName, location, scope, serviceInstance,
		// resourceType, resource. For example, v2, x, public, IS, r1, "", t1, "", "" give
		// "crn:v2:x:public:IS:r1::t1::". A null part is written as "null".
		return String.join(CRN_DELIMITER, CRN_PREFIX, this.version, this.cname, this.ctype, this.serviceName, this.location, this.scope, this.serviceInstance, this.resourceType, this.resource);
	}

	@Override
	public String toString() {
		return "CRN [version=" + version + ", cname=" + cname + ", ctype=" + ctype + ", serviceName=" + serviceName
				+ ", location=" + location + ", scope=" + scope + ", serviceInstance=" + serviceInstance
				+ ", resourceType=" + resourceType + ", resource=" + resource + "]";
	}


	/**
	 * Each setter returns this builder for chaining, and any part left unset stays null.
	 */
	public static class CRNBuilder {
		private String version;
		private String cname;
		private String ctype;
		private String serviceName;
		private String location;
		private String scope;
		private String serviceInstance;
		private String resourceType;
		private String resource;

		public CRNBuilder setVersion(String version) {
			this.version = version;
			return this;
		}

		public CRNBuilder setCname(String cname) {
			this.cname = cname;
			return this;
		}

		public CRNBuilder setCtype(String ctype) {
			this.ctype = ctype;
			return this;
		}

		public CRNBuilder setServiceName(String serviceName) {
			this.serviceName = serviceName;
			return this;
		}

		public CRNBuilder setLocation(String location) {
			this.location = location;
			return this;
		}

		public CRNBuilder setScope(String scope) {
			this.scope = scope;
			return this;
		}

		public CRNBuilder setServiceInstance(String serviceInstance) {
			this.serviceInstance = serviceInstance;
			return this;
		}

		public CRNBuilder setResourceType(String resourceType) {
			this.resourceType = resourceType;
			return this;
		}

		public CRNBuilder setResource(String resource) {
			this.resource = resource;
			return this;
		}

		public CRN build() {
			return new CRN(this);
		}
	}
}
