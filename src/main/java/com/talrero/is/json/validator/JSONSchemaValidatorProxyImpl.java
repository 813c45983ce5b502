package com.talrero.is.json.validator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.json.IJSONSchemaValidator;
import com.wm.lang.schema.json.JsonSchemaValidatorProxy;

/**
 * This class is the Implementation class of JSON Schema Validator.
 *
 */
public class JSONSchemaValidatorProxyImpl implements IJSONSchemaValidator
{
    /**
     * This one shared instance is what init() registers with the proxy.
     */
    static final IJSONSchemaValidator instance = new JSONSchemaValidatorProxyImpl();
    
    public static void init()
    {
        JsonSchemaValidatorProxy.getInstance().setValidator( instance );
    }
    
    public JSONSchemaValidatorProxyImpl()
    {
    }

    /**
     * Returns null if the invoked service fails. A ServiceException is dropped silently, and any
     * other exception is only printed.
     */
    public IData validate(IData pipe)  {
		IData result = null;
		try {
			result = Service.doInvoke("pub.json.schema", "validate", pipe);
		} catch (ServiceException e) {
			//swallow
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
	 * Checks whether the record named by the given field
	 * is a JSON document type.
	 * @param field
	 * @return true if the record exists and is JSON
	 */
    public boolean isJson(NSField field)
    {
        boolean bJsonIfc = false;
		// The field name is used as the fully qualified namespace name of a record. A node that is
		// not an NSRecord would cause a ClassCastException.
		NSName nodeName = NSName.create(field.getName());
		 NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
		if (rec != null)
			bJsonIfc = rec.isJson();
		return bJsonIfc;
    }
}
