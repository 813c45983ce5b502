/*
 * Holds a scope entry with a name, a type and string values, and converts it to and from an IData
 * document through IDataCodable. setIData overwrites all three fields from the keys name, type and
 * values, and getIData writes them back under the same keys.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Represents a Scope object.
 * 
 */
class Scope implements IDataCodable {
	private String name;
	private String type;
	private String[] values;

	Scope(String name, String type, String[] values) {
		this.name = name;
		this.type = type;
		this.values = values;
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	@Override
	public void setIData(IData idata) {
		IDataMap map = new IDataMap(idata);
		name = map.getAsNonEmptyString("name");
		type = map.getAsNonEmptyString("type");
		values = map.getAsStringArray("values");
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	@Override
	public IData getIData() {
		return IDataFactory.create(new Object[][]{
			{"name", name},
			{"type", type},
			{"values", values},
		});
	}
}
