package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.beans.IS_Service_Interface;
import com.talrero.is.metadata.types.AspectType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>WSDProviderAsset</code> represents a web services provider (NSWSDescriptor)
 * together with its operations.
 * 
 */
public class WSDProviderAsset extends WSDAsset {
    private final List<WSDOperationAsset> _operations;

    /**
     * Builds one operation asset per operation of the descriptor, in the order getOperations()
     * returns them, each pointing back to this provider.
     */
    public WSDProviderAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package isPackage) {
        super(wsd, isPackage);

        WSOperation[] operations = wsd.getOperations();
        _operations = new ArrayList<>();
        // A descriptor with no operations yields an empty list, not null.
        for (WSOperation opn : operations) {
            _operations.add(new WSDOperationAsset(opn, isPackage, this));
        }
    }

    /**
     * @return A {@value java.util.List} containing the {@link WSDOperationAsset}'s
     * belonging to this <code>WSDProviderAsset</code>.
     */
    public List<WSDOperationAsset> getOperations() {
        // Returns a fresh copy, so callers can change the list without touching the provider's own
        // operations.
        return new ArrayList<>(_operations);
    }

    /**
     * Empty on purpose for providers: no binding properties are copied onto the bean.
     */
    protected void setBindingInfoProperties(IS_Service_Interface wsdBean) {
    }

    @Override
    public AspectType getAspectType() {
        return AspectType.PROVIDER;
    }

}
