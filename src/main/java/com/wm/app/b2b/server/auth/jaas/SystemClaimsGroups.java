/*
 * Holder for a single group name that can be turned into an IData record with one key, name, and
 * filled from one. getValues and setValues walk getValueKeys and call getValue and setValue for
 * each key, and getAsData and setFromData wrap them.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

public class SystemClaimsGroups implements Codable, IDataPortable {
	
	String name;
	
	public SystemClaimsGroups() {
	}

	public SystemClaimsGroups(String name) {
		super();
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

    public Object getValue(String vn) {
        if (vn.equals("name")) {
            return name;
        }
        return null;
    }

    /**
     * A non-String value under name throws ClassCastException; other keys are ignored.
     */
    public void setValue(String vn, Object value) {
        if (vn.equals("name")) {
            name = (String) value;
        }
    }

    public String[] getValueKeys() {
        String[] keys = { "name" };
        return keys;
    }

    protected void setValues(Values values) {
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; ++i) {
            setValue(keys[i], values.get(keys[i]));
        }
    }

    protected Values getValues() {
        Values val = new Values();
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; ++i) {
            val.put(keys[i], getValue(keys[i]));
        }
        return val;	        
    }
    
    /**
     * Returns the bare name, which is null when unset.
     */
    public String toString() {
        return name;
    }
    
	@Override
	public IData getAsData() {
        return getValues().getIData();
	}
	@Override
	public void setFromData(IData data) {
		 // Reads only the name key; other entries in the record are ignored.
		 setValues(Values.use(data));
	}
}
