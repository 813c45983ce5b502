/*
 * Represents one item the quiesce framework can act on, identified by a name and an AssetType,
 * with a physical and a logical status that both start out disabled. Equality compares both type
 * and name, while the hash uses only the name, so same-named assets of different types share a
 * hash but stay distinct. A static map, filled once when the class loads, links each asset type's
 * constant name to a display string read from the quiesce message bundle.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

import java.util.HashMap;
import java.util.ResourceBundle;

public class Asset {

    protected String      name;
    protected AssetType   type;
    protected AssetStatus physicalStatus = AssetStatus.PHYSICALLY_DISABLED;
    protected AssetStatus logicalStatus  = AssetStatus.LOGICALLY_DISABLED;
    /**
     * Keyed by AssetType.toString(), which for these enum constants is the constant name such as
     * "PORT"; values are bundle strings.
     */
    private static HashMap<String, String> assetTypeMap = new HashMap<>();

    static {
        // Runs once per class load; a missing bundle or key throws here and class initialization
        // fails.
        ResourceBundle rs = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");

        assetTypeMap.put(AssetType.PORT.toString(), rs.getString("145.30"));
        assetTypeMap.put(AssetType.SCHEDULED_TASK.toString(), rs.getString("145.31"));
        assetTypeMap.put(AssetType.JMS_CONNECTION_ALIAS.toString(), rs.getString("145.32"));
        assetTypeMap.put(AssetType.WM_MESSAGING_ALIAS.toString(), rs.getString("145.33"));
        assetTypeMap.put(AssetType.COMMON_MESSAGING_ALIAS.toString(), rs.getString("145.37"));
        assetTypeMap.put(AssetType.GD.toString(), rs.getString("145.34"));
        assetTypeMap.put(AssetType.PACKAGE.toString(), rs.getString("145.35"));
        assetTypeMap.put(AssetType.CLUSTER.toString(), rs.getString("145.36"));
        assetTypeMap.put(AssetType.AUDIT_LOGGING.toString(), rs.getString("145.38"));
        assetTypeMap.put(AssetType.SYSTEM_TASKS.toString(), rs.getString("145.39"));
        assetTypeMap.put(AssetType.ALERTING.toString(), rs.getString("145.40"));
        assetTypeMap.put(AssetType.STATISTICS_DATA_COLLECTOR.toString(), rs.getString("145.41"));
        assetTypeMap.put(AssetType.STREAMING_CONNECTION_ALIAS.toString(), rs.getString("145.42"));
    }

    /**
     * Both statuses keep their disabled defaults.
     */
    public Asset(String assetname, AssetType assettype) {
	name = assetname;
	type = assettype;
    }

    /**
     * Statuses may be passed as null; the getters then report the disabled defaults.
     */
    public Asset(String assetname, AssetType assettype, AssetStatus physicalstatus, AssetStatus logicalstatus) {
	name = assetname;
	type = assettype;
	physicalStatus = physicalstatus;
	logicalStatus = logicalstatus;
    }

    @Override
    public String toString() {
	// For example, an asset named "WmPublic" of type PACKAGE prints as "WmPublic#PACKAGE".
	return name + "#" + type;
    }

    public AssetType getAssetType() {
	return type;
    }

    public String getAssetName() {
	return name;
    }

    public void setLogicalStatus(AssetStatus logicalstatus) {
	this.logicalStatus = logicalstatus;
    }

    public void setPhysicalStatus(AssetStatus physicalstatus) {
	this.physicalStatus = physicalstatus;
    }

    public AssetStatus getLogicalStatus() {

	// A null status, possible through a setter or the four-argument constructor, is reported as
	// disabled instead of returned.
	return logicalStatus != null ? logicalStatus : AssetStatus.LOGICALLY_DISABLED;
    }

    public AssetStatus getPhysicalStatus() {

	return physicalStatus != null ? physicalStatus : AssetStatus.PHYSICALLY_DISABLED;
    }

    public boolean isLogicallyEnabled() {

	// A null status counts as not enabled.
	if (logicalStatus != null) {
	    return logicalStatus.equals(AssetStatus.LOGICALLY_ENABLED);
	}
	return false;
    }

    public boolean isPhysicallyEnabled() {
	if (physicalStatus != null) {
	    return physicalStatus.equals(AssetStatus.PHYSICALLY_ENABLED);
	}
	return false;
    }

    @Override
    public boolean equals(Object asset) {
	boolean isEqual = false;

	// Needs a non-null type and name on this side, so an asset missing either never equals any
	// asset, itself included.
	if (asset instanceof Asset other
		&& (type != null && type.equals(other.getAssetType())) && (name != null && name.equals(other.getAssetName()))) {
	    isEqual = true;
	}
	return isEqual;
    }

    @Override
    public int hashCode() {
	// Equal assets share a name, so using the name alone keeps hashCode consistent with equals.
	return name.hashCode();
    }

    /**
     * Returns the static map itself, so a caller's changes are seen by every other user.
     */
    public static HashMap<String, String> getAssetTypeMap() {
        return assetTypeMap;
    }
}
