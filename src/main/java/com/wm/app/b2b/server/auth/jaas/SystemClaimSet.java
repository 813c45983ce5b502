/*
 * Named set of system claims and groups, each held as a map; it extends User and overrides
 * getAsData and setFromData to encode only its three fields. Conversion runs through getValueKeys
 * with getValue and setValue. Going out, each map becomes a Values via ValuesUtil; coming in, a
 * Values is turned back into a map, so a record given to setFromData must hold Values under the
 * two map keys. These methods write none of User's own fields.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.Codable;

import java.util.HashMap;

public class SystemClaimSet extends User implements Codable, IDataPortable {
    
	/**
	 * Separate from anything inherited from User; toString returns this name.
	 */
	String claimSetName;
	public SystemClaimSet() {
	}
	
	/**
	 * The maps passed in are stored as given, so later changes by the caller show up in this set.
	 */
	public SystemClaimSet(String name, HashMap<String, Object> systemClaims, HashMap<String, Object> groups) {
		this.claimSetName = name;
		this.systemClaims = systemClaims;
		this.groups = groups;
	}
	
	/**
	 * Field initializers run before the constructor body, so the three-argument constructor
	 * replaces these empty maps with the arguments, which may be null.
	 */
	HashMap<String, Object> systemClaims =  new HashMap<String, Object>(); 
	HashMap<String, Object> groups =  new HashMap<String, Object>();
	
	public String getClaimSetName() {
		return claimSetName;
	}

	public void setClaimSetName(String claimSetName) {
		this.claimSetName = claimSetName;
	}
	
	public HashMap<String, Object> getSystemClaims() {
		return systemClaims;
	}

	public void setSystemClaims(HashMap<String, Object> systemClaims) {
		this.systemClaims = systemClaims;
	}

	public HashMap<String, Object> getGroups() {
		return groups;
	}

	public void setGroups(HashMap<String, Object> groups) {
		this.groups = groups;
	}
	

    /**
     * Maps are returned converted to Values, not as the HashMaps the getters expose.
     */
    public Object getValue(String vn) {
        if (vn.equals("claimSetName")) {
            return getClaimSetName();
        }
        else if (vn.equals("systemClaims")) {
            return  ValuesUtil.getValues(systemClaims);
        }
        else if (vn.equals("groups")) {
            return  ValuesUtil.getValues(groups);
        }
        return null;
    }

    public void setValue(String vn, Object value) {
        if (vn.equals("claimSetName")) {
           claimSetName = (String)value;
        }
        else if (vn.equals("systemClaims")) {
        	// The incoming value must be a Values instance, otherwise the cast throws
        	// ClassCastException.
        	systemClaims = ValuesUtil.getHashMap((Values) value);
        }
        else if (vn.equals("groups")) {
        	groups = ValuesUtil.getHashMap((Values) value);
        }
    }

    public String[] getValueKeys() {
        String[] keys = { "claimSetName", "systemClaims",
            "groups" };
        return keys;
    }

    /**
     * Each key is passed to setValue, so a key absent from the record still reaches setValue with
     * whatever Values.get returns for it.
     */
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

    public String toString() {
        return claimSetName;
    }
    
    //should not be used for user, only for claimSet 
	@Override
	public IData getAsData() {
        return getValues().getIData();
	}
	//should not be used for user, only for claimSet 
	@Override
	public void setFromData(IData data) {
		setValues(Values.use(data));
	}
}
