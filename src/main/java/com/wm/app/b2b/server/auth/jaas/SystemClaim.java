/*
 * Data holder for one claim (a name, a value and a data type) that can be turned into an IData
 * record and filled from one. getValueKeys lists the three keys, and getValues and setValues walk
 * that list, calling getValue and setValue for each key, so the key list and both branch chains
 * must stay in step. getAsData builds a Values from those keys, and setFromData reads each key
 * back in.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

public class SystemClaim implements Codable, IDataPortable  {
	
	String claimName;
	/**
	 * Held untyped; dataType describes it as a string and is not used here to check or convert the
	 * value.
	 */
	Object claimValue;
	String dataType;
	
	public SystemClaim() {		
	}
	
	public SystemClaim(String name, Object claimValue, String dataType) {
		this.claimName = name;
		this.claimValue = claimValue;
		this.dataType = dataType;
	}
	
	public String getClaimName() {
		return claimName;
	}
	
	public void setClaimName(String claimName) {
		this.claimName = claimName;
	}
	
	public Object getClaimValue() {
		return claimValue;
	}
	
	public void setClaimValue(Object claimValue) {
		this.claimValue = claimValue;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public IData getAsData() {
        return getValues().getIData();
		
	}
	
    public void setFromData(IData data) {
        setValues(Values.use(data));
    }
    
    protected void setValues(Values values) {
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; ++i) {
            setValue(keys[i], values.get(keys[i]));
        }
    }

	/**
	 * Unknown keys return null rather than failing.
	 */
	public Object getValue(String key) {
        if (key.equals("claimName")) {
            return getClaimName();
        }
        else if (key.equals("claimValue")) {
            return getClaimValue();
        }
        else if (key.equals("dataType")) {
            return getDataType();
        }
        return null;
	}
	
    /**
     * Name and type are cast to String, so a non-String value under those keys throws
     * ClassCastException; unknown keys are ignored.
     */
    public void setValue(String key, Object value) {
        if (key.equals("claimName")) {
            claimName = (String) value;
        }
        else if (key.equals("claimValue")) {
            claimValue = value;
        }
        else if (key.equals("dataType")) {
            dataType = (String) value;
        }
    }
    
    public String[] getValueKeys() {
        String[] keys = { "claimName", "claimValue", "dataType" };
        return keys;
    }

    /**
     * Builds a new Values on each call from the three keys.
     */
    protected Values getValues() {
        Values val = new Values();
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; ++i) {
            val.put(keys[i], getValue(keys[i]));
        }
        return val;	        
    }
    
    /**
     * Returns only the claim name, which may be null.
     */
    public String toString() {
        return claimName;
    }
}
