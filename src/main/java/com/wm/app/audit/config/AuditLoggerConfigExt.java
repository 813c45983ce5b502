/*
 * Holds a server-kept logger's enabled flag, optional level and destination names and URIs, and
 * converts them to and from IData for storage. hasLevel records whether a level was given, so
 * toIData writes "level" only then and fromIData sets the flag from that key's presence; an absent
 * level stays absent across a round trip.
 */
package com.wm.app.audit.config;

import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The settings of a logger that the server keeps itself (config/auditing.cnf): enabled, level,
 * and the default database and file destinations.
 */
public class AuditLoggerConfigExt extends AuditLoggerDefaultConfig {
	/**
	 * Kept apart from the level itself so an unset level is not written out.
	 */
	private boolean hasLevel;

	public AuditLoggerConfigExt(String loggerName) {
		super(loggerName);
	}

	/**
	 * Copies only the enabled flag, level and the four destination settings; queue, retry and
	 * other settings keep their defaults.
	 */
	public AuditLoggerConfigExt(IAuditLoggerConfig cfg) {
		super(cfg.getLoggerName());
		setEnabled(cfg.isEnabled());
		setLevel(cfg.getLevel());
		hasLevel = cfg.getLevel() != null;
		setDBDestinationName(cfg.getDBDestinationName());
		setDBDestinationUri(cfg.getDBDestinationUri());
		setFSDestinationName(cfg.getFSDestinationName());
		setFSDestinationUri(cfg.getFSDestinationUri());
	}

	public AuditLoggerConfigExt(String loggerName, boolean enabled, boolean hasLevel, String level, String dbName,
			String dbUri, String fsName, String fsUri) {
		super(loggerName);
		setEnabled(enabled);
		this.hasLevel = hasLevel;
		setLevel(level);
		setDBDestinationName(dbName);
		setDBDestinationUri(dbUri);
		setFSDestinationName(fsName);
		setFSDestinationUri(fsUri);
	}

	public AuditLoggerConfigExt(String loggerName, boolean enabled, String dbName, String dbUri, String fsName,
			String fsUri) {
		// No level: hasLevel is false and level is null.
		this(loggerName, enabled, false, null, dbName, dbUri, fsName, fsUri);
	}

	public boolean hasLevel() {
		return hasLevel;
	}

	public IData toIData() {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		// Written as "true" or "false"; fromIData treats only "true" as enabled, so a missing or
		// other value reads back as false.
		c.insertAfter("enabled", String.valueOf(isEnabled()));
		if (hasLevel) {
			c.insertAfter("level", getLevel());
		}
		put(c, "dbDestinationName", getDBDestinationName());
		put(c, "dbDestinationUri", getDBDestinationUri());
		put(c, "fsDestinationName", getFSDestinationName());
		put(c, "fsDestinationUri", getFSDestinationUri());
		c.destroy();
		return d;
	}

	/**
	 * Null values are left out, and fromIData reads a missing key back as null.
	 */
	private static void put(IDataCursor c, String k, String v) {
		if (v != null) {
			c.insertAfter(k, v);
		}
	}

	public static AuditLoggerConfigExt fromIData(String loggerName, IData d) {
		IDataCursor c = d.getCursor();
		String level = IDataUtil.getString(c, "level");
		AuditLoggerConfigExt l = new AuditLoggerConfigExt(loggerName, "true".equals(IDataUtil.getString(c, "enabled")),
				level != null, level, IDataUtil.getString(c, "dbDestinationName"),
				IDataUtil.getString(c, "dbDestinationUri"), IDataUtil.getString(c, "fsDestinationName"),
				IDataUtil.getString(c, "fsDestinationUri"));
		c.destroy();
		return l;
	}
}
