/*
 * Shares the configuration variables manager and encryptor between static callers such as
 * DynamicVariablesHelper. Each is set once set-up is done and read by any thread; volatile fields
 * make a set value visible to all readers, and a reader must expect null before that.
 */
package com.talrero.is.dynamicvariables;

/**
 * Holds the manager and encryptor once delayed initialisation has set them up; null before.
 */
public final class DynamicVariablesManagerHolder {

	private static volatile IDynamicVariablesManager manager;
	private static volatile IDynamicVariablesEncryptor encryptor;

	private DynamicVariablesManagerHolder() {
	}

	public static IDynamicVariablesManager getDynamicVariablesManager() {
		return manager;
	}

	public static void setDynamicVariablesManager(IDynamicVariablesManager m) {
		manager = m;
	}

	public static IDynamicVariablesEncryptor getDynamicVariablesEncryptor() {
		return encryptor;
	}

	public static void setDynamicVariablesEncryptor(IDynamicVariablesEncryptor e) {
		encryptor = e;
	}
}
