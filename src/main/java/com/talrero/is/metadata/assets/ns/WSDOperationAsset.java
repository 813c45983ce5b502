/*
 * Wraps one operation of a web service provider as an asset. The constructor copies the operation
 * name and the backing service name out of the WSOperation. WSDProviderAsset builds one of these
 * for each of its operations and passes itself in as the parent.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSOperation;

/**
 * <code>WSDOperationAsset</code> represents a single operation exposed by a
 * <code>WSDProviderAsset</code>.
 * 
 */
public class WSDOperationAsset extends NSAsset {
    private final WSDProviderAsset _parentProvider;
    private final String _opnName;
    private final NSName _service;

    public WSDOperationAsset(WSOperation opn, com.wm.app.b2b.server.Package isPackage, WSDProviderAsset provider) {
        super(isPackage);
        _opnName = opn.getOperationName();
        _service = opn.getServiceName();

        // WSDProviderAsset passes itself here while its own constructor is still running, so the
        // parent's operation list may not be filled in yet.
        _parentProvider = provider;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getCategory()
     */
    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.WSDL;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getName()
     */
    @Override
    public String getName() {
        return _opnName;
    }

    /**
     * @return the _parentProvider
     */
    public WSDProviderAsset getParentProvider() {
        return _parentProvider;
    }

    /**
     * Returns the same value as getName.
     */
    public String getOperationName() {
        return _opnName;
    }

    /**
     * @return the _service
     */
    public NSName getService() {
        return _service;
    }

}
