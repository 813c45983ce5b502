/*
 * Reads one processor entry's settings from its IData once, in the constructor, and keeps them
 * unchangeable. Missing text fields stay null; getName falls back to the key.
 */
package com.talrero.is.dynamicvariables;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A processor's entry in processors.cnf: its key (the asset type of the properties it takes),
 * class, deployer asset type, display name, category and whether the cloud runtime uses it.
 */
public class ProcessorInfo {

	private final String key;
	private final String className;
	private final String deployerType;
	private final String name;
	private final String category;
	private final boolean originEnabled;

	public ProcessorInfo(String key, IData data) {
		this.key = key;
		IDataCursor c = data.getCursor();
		// IDataUtil.getString gives null for a missing field.
		this.className = IDataUtil.getString(c, "className");
		this.deployerType = IDataUtil.getString(c, "deployerType");
		this.name = IDataUtil.getString(c, "name");
		this.category = IDataUtil.getString(c, "category");
		// parseBoolean ignores case: "TRUE" gives true, while a missing field or any other text
		// gives false.
		this.originEnabled = Boolean.parseBoolean(IDataUtil.getString(c, "originEnabled"));
		c.destroy();
	}

	public String getKey() {
		return key;
	}

	public String getClassName() {
		return className;
	}

	public String getDeployerType() {
		return deployerType;
	}

	public String getName() {
		// Without a name entry the key is shown.
		return name == null ? key : name;
	}

	public String getCategory() {
		return category;
	}

	public boolean isOriginEnabled() {
		return originEnabled;
	}
}
