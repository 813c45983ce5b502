package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * An <code>XSLTServiceAsset</code> represents an XSLT service at the
 * server level.
 * 
 */
public class XSLTServiceAsset extends BaseServiceAsset {

    /**
     * Adds nothing to the base service asset except reporting its type as XSLT_SERVICE.
     */
    public XSLTServiceAsset(BaseService xslt, com.wm.app.b2b.server.Package isPackage) {
        super(xslt, isPackage);
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getType()
     */
    @Override
    public AssetType getType() {
        return AssetType.XSLT_SERVICE;
    }

}
