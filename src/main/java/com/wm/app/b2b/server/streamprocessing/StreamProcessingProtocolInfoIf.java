/*
 * Exposes a transport info IData as protocol properties, answering only lookups by name. Setting
 * properties, listing names and response properties are not supported and return false or null.
 */
package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class StreamProcessingProtocolInfoIf implements ProtocolInfoIf 
{
	private final IData _info;
	
	public StreamProcessingProtocolInfoIf(IData transportInfo)
	{
		_info = transportInfo;
	}
	
	//no-op
	public boolean setProtocolProperty(String name, String value) {
		return false;
	}

	//no-op
	public String[] getProtocolPropertyList() {
		return null;
	}

	//no-op
	public IData getResponseProtocolProperties() {
		return null;
	}

	public Object getProtocolProperty(String name) 
	{
		if (_info == null) 
		{
			return null;
		}
		IDataCursor infoCr = _info.getCursor();
		if(infoCr == null)
		{
			return null;
		}
		// A missing key, a null info or a null cursor all give null.
		if (infoCr.first(name)) 
		{
			return infoCr.getValue();
		} 
		else 
		{
			return null;
		}
	}
}
