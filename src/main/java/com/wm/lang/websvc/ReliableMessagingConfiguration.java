/*
 * Holds reliable messaging settings as an IData. setIData checks the storage type before replacing
 * the data, getAsData hands out a deep copy, and getIData gives the live document.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

/**
 * The WS-ReliableMessaging settings of an endpoint (retransmission, acknowledgement interval,
 * inactivity timeout, sequence removal, storage type).
 */
public class ReliableMessagingConfiguration {

	public enum STORAGE_TYPE {
		VOLATILE, PERSISTENT
	}

	private IData data;

	public ReliableMessagingConfiguration(IData data) {
		// A null document becomes an empty one, so getIData never returns null after construction.
		this.data = data == null ? IDataFactory.create() : data;
	}

	public IData getIData() {
		return data;
	}

	/** Takes the settings, refusing a storage type other than those known. */
	public void setIData(IData data) throws ValidationException {
		IDataCursor c = data.getCursor();
		String storage = IDataUtil.getString(c, "storageType");
		c.destroy();
		// An absent or empty storage type is accepted. Otherwise the check ignores case, so
		// "persistent" passes, while "disk" is refused and the old data stays in place.
		if (storage != null && !storage.isEmpty()) {
			try {
				STORAGE_TYPE.valueOf(storage.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new ValidationException("Invalid storage type: " + storage);
			}
		}
		this.data = data;
	}

	public IData getAsData() {
		return WSEndpoint.copy(data);
	}
}
