/*
 * The result of one handler's quiesce or resume pass: the type and message are fixed at
 * construction, failed assets accumulate, and one failure text can be set.
 */
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

import java.util.ArrayList;
import java.util.List;

/**
 * What a quiesce handler did to its assets: its message, the assets it failed on, and the
 * failure of the whole step, if any.
 */
public class QuiesceAssetHandlerReport {

    private final AssetType assetType;
    private final String message;
    private final List<Asset> failedAssets = new ArrayList<>();
    /**
     * Null until setStatusFailure is called; a later call replaces an earlier text, so only the
     * last failure is kept.
     */
    private String failure;

    /** A report with no message, for a step whose failure is set afterwards. */
    public QuiesceAssetHandlerReport(AssetType assetType) {
        this(assetType, null);
    }

    public QuiesceAssetHandlerReport(AssetType assetType, String message) {
        this.assetType = assetType;
        this.message = message;
    }

    public AssetType getAssetType() {
        return assetType;
    }

    public String getMessage() {
        return message;
    }

    public void addFailedAsset(Asset asset) {
        failedAssets.add(asset);
    }

    public List<Asset> getFailedAssets() {
        // Returns the live list, so callers see assets added later.
        return failedAssets;
    }

    public void setStatusFailure(String failure) {
        this.failure = failure;
    }

    /** The failure of the step, or null when it succeeded. */
    public String getStatusFailure() {
        return failure;
    }
}
