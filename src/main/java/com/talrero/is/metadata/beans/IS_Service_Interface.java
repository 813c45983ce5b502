/*
 * Contract for a web service descriptor bean that records one BindingInfo entry per connector
 * service, reset and appended through the methods below.
 */
package com.talrero.is.metadata.beans;

/**
 * Integration Server service interface bean: a web service descriptor with the bindings of its
 * connector services.
 */
public interface IS_Service_Interface extends ISNSBean, HasNSName, HasOriginURI {

    /** Drops the binding entries the bean holds. */
    void resetBindingInfoProperties(IS_Service_Interface bean);

    /** Adds one binding entry to the bean. */
    void addBindingInfoProperties(IS_Service_Interface bean, BindingInfo info);

    /** One connector service of a binding: binding, port type, operation and connector name. */
    class BindingInfo {
        /**
         * The four names are set one at a time and combined only in toString.
         */
        private String bindingName;
        private String connectorName;
        private String operationName;
        private String portTypeName;

        public void setBindingName(String bindingName) {
            this.bindingName = bindingName;
        }

        public void setConnectorName(String connectorName) {
            this.connectorName = connectorName;
        }

        public void setOperationName(String operationName) {
            this.operationName = operationName;
        }

        public void setPortTypeName(String portTypeName) {
            this.portTypeName = portTypeName;
        }

        @Override
        public String toString() {
            // Reads binding/portType/operation -> connector, e.g. "B/PT/op -> svc"; an unset name
            // prints as "null".
            return bindingName + "/" + portTypeName + "/" + operationName + " -> " + connectorName;
        }
    }
}
