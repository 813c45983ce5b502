/*
 * Immutable description of one audit record column, handed to the auditing library through
 * IWmAuditFieldType; all four values are fixed at construction.
 */
package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.IWmAuditFieldType;

/**
 * A field of the server's audit records: its name, SQL type, whether it may be empty and its
 * longest length.
 */
public class AuditFieldType implements IWmAuditFieldType {
	private final String name;
	private final int type;
	private final boolean nullable;
	/**
	 * Stored as given; nothing here checks that it is positive.
	 */
	private final int maxLength;

	public AuditFieldType(String name, int type, boolean nullable, int maxLength) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.maxLength = maxLength;
	}

	public String getName() { return name; }

	public int getType() { return type; }

	public boolean isNullable() { return nullable; }

	public int getMaxLength() { return maxLength; }
}
