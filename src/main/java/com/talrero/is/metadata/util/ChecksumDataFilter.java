package com.talrero.is.metadata.util;

import com.talrero.is.util.IDataMap;
import com.talrero.is.util.ISMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class can be extended to provide additional excludes
 */
public class ChecksumDataFilter 
{
	/**
	 * The entry point for use by clients
	 * 
	 * @param dm the map to be filtered
	 * @return a new map filtered
	 */
	public IDataMap filter(IDataMap dm) 
	{
		// A null parent marks the top level, so parent-specific ignore rules do not apply to
		// top-level keys.
		return toFilteredMap(null, dm);
	}

	/**
	 * Is the key/value pair ignored?
	 * 
	 * @param parent the object holding the key/value pair
	 * @param key the key to check
	 * @param value the value to check
	 * @return if the key/value pair is ignored
	 */
	public boolean isIgnored(Object parent, String key, Object value) 
	{
		// node_subtype = unknown does not get saved to XML file
		// so it is ignored
		if (key.equals("node_subtype") && (value == null || value.equals("unknown"))) 
			return true;
		
		// Rules below apply only to String values; every other type is kept and converted.
		if (value instanceof String) 
		{
			// ignore the data string of a map set
			if (parent instanceof FlowMapSet && key.equals("data")) 
				return true;
			
			// ignore source = <map></map> and target = <map></map>
			if (parent instanceof FlowInvoke && (key.equals("source") || key.equals("target")))
				return true;
			
			// include any strings that looks like they might be xml
			if (value.toString().contains("</")) 
				return false;
		}
			
		// Strings containing "</" already return false above, so this branch makes no real
		// difference for them.
		return false;
	}

	/**
	 * Filter the IDataMap into a new IDataMap and return the filtered map
	 * @param parent the object holding the map
	 * @param srcMap the map to be filtered
	 * @return the new map
	 */
	public IDataMap toFilteredMap(Object parent, IDataMap srcMap) 
	{
		// A null map gives null, and convertIData would then fail calling getIData on it.
		if (srcMap == null) 
			return null;
		
		ISMap ismap = new ISMap(srcMap.getIData());

		// preserve order, or else the checksum will be wrong
		IDataMap filtered = new IDataMap();
		// The entries are read in insertion order because the serialized bytes, and so the digest,
		// depend on key order.
		for (Map.Entry<String, Object> entry : ismap.insertionOrder())
		{
			processEntry(parent, entry.getKey(), entry.getValue(), filtered);
		}
		
		// return the converted value
		return filtered;
	}

	/**
	 * Check for any nested structures, and convert them to newly scrubbed values
	 * @param parent the object holding the vector
	 * @param vec the vector to convert
	 * @return the converted vector
	 */
	protected Vector convertVector(Object parent, Vector vec)
	{
		Vector newVec = new Vector();
		Enumeration en = vec.elements();
		while (en.hasMoreElements())
		{
			Object element = en.nextElement();
			Object convElmt = convertValue(parent, element);
			newVec.add(convElmt);
		}
		return newVec;
	}

	protected Object[] convertArray(Object parent, Object[] ary)
	{
		List list = new ArrayList();
		for (Object obj : ary)
		{
			Object convElmt = convertValue(parent, obj);
			list.add(convElmt);
		}
		return list.toArray(new Object[list.size()]);
	}

	protected com.wm.util.List convertWmList(Object parent, com.wm.util.List list)
	{
		com.wm.util.List newList = new com.wm.util.List();
		Enumeration en = list.elements();
		while (en.hasMoreElements())
		{
			Object element = en.nextElement();
			Object convElmt = convertValue(parent, element);
			newList.addElement(convElmt);
		}
		return newList;
	}

	protected Hashtable convertHashtable(Object parent, Hashtable ht)
	{
		// Hashtable order is not defined, so checksum stability for these values rests on how the
		// encoder serializes them.
		Hashtable newHash = new Hashtable();
		Enumeration en = ht.keys();
		while (en.hasMoreElements())
		{
			Object key = en.nextElement();
			Object val = ht.get(key);
			Object convElmt = convertValue(parent, val);
			newHash.put(key, convElmt);
		}
		return newHash;		
	}

	public IData convertIData(Object parent, IData data)
	{
		IDataMap idm = new IDataMap(data);
		IDataMap filteredMap = toFilteredMap(parent, idm);
		return filteredMap.getIData();
	}

	protected Object convertValue(Object parent, Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Vector)
		{
			Vector vec = (Vector) value;
			return convertVector(parent, vec);
		}
		else if (value instanceof com.wm.util.List)
		{
			com.wm.util.List list = (com.wm.util.List) value;
			return convertWmList(parent, list);
		}
		else if (value instanceof Hashtable)
		{
			Hashtable ht = (Hashtable) value;
			return convertHashtable(parent, ht);	
		}
		else if (value instanceof Object[])
		{
			return convertArray(parent, (Object[]) value);
		}
		else if (value instanceof IData)
		{
			return convertIData(parent, (IData) value);	
		}
		else if (value instanceof ValuesCodable)
		{
			ValuesCodable vc = (ValuesCodable) value;
			Values values = vc.getValues();
			return convertIData(value, values);
		}
		else if (value instanceof IDataCodable)
		{
			IDataCodable idc = (IDataCodable) value;
			IData idata = idc.getIData();
			return convertIData(value, idata);
		}
		else if (value instanceof IDataPortable)
		{
			IDataPortable idp = (IDataPortable) value;
			IData idata = idp.getAsData();
			return convertIData(value, idata);
		}
		// Values of any other type, including strings, are kept unchanged.
		return value;
	}

	/**
	 * Adds the converted entry to the filtered map unless it is ignored
	 * @param parent the object holding the entry
	 * @param key the entry key
	 * @param value the entry value
	 * @param filtered the map receiving the converted entry
	 */
	protected void processEntry(Object parent, String key, Object value, IDataMap filtered)
	{
		if (isIgnored(parent, key, value)) 
		{
			// Truncates to 40 characters so large XML values do not flood the debug log.
			String val = (value == null ? "null" : value.toString().substring(0,Math.min(value.toString().length(), 40)));
			APLog.debug("omitting from checksum: " + key + " => " + val);
		}
		else
		{
			Object converted = convertValue(parent, value);
			
			// preserve order
			filtered.put(key, converted);
		}
	}
}
