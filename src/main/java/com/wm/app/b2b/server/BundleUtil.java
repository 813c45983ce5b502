package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleUtil {
    /**
     * Uses the current session's locale when a session exists, and the JVM default otherwise. Any
     * failure, including a missing bundle, yields null rather than an exception.
     */
    public static ResourceBundle getBundle(String bundle, ClassLoader loader) {
	try {
	    Session session= InvokeState.getCurrentSession();
	    if (session != null) {
		return ResourceBundle.getBundle(bundle, session.getLocale(),
		    loader);
	    }
	    else {
		return ResourceBundle.getBundle(bundle, Locale.getDefault(),
		    loader);
	    }
	}
	catch (Exception e) {
	}

	return null;	
    }

    public static ResourceBundle getBundle(String bundle) {
	try {
	    Session session= InvokeState.getCurrentSession();
	    if (session != null) {
		return ResourceBundle.getBundle(bundle, session.getLocale());
	    }
	    else {
		return ResourceBundle.getBundle(bundle, Locale.getDefault());
	    }
	}
	catch (Exception e) {
	}

	return null;	
    }

    // method to get the ResourceBundle in a specified Locale
    public static final ResourceBundle getBundle(final String baseName, Locale loc) {
	ResourceBundle resources;
	try {
	    resources = ResourceBundle.getBundle(baseName, loc);
	}
	catch (Exception e) {
	    System.out.println(e);
	    return null;
	}
	return resources;
    }

    // procedure to get translation w/ int key
    public static final String getString(ResourceBundle resources, int key) {
	// process the int param
	if (resources == null) {
	    // Without a bundle, the key itself is the text, so callers always get a non-null string.
	    return "" + key;
	}
	String message;
	final String sKey= key + "";

	// retrieve translation
	try {
	    message= resources.getString(sKey);
	}
	// no translation found
	catch (MissingResourceException mre) {
	    message = sKey;
	}
	return message; //NOPMD
    }

    // procedure for simple translation w/o NLS Parameter
    public static final String getString(ResourceBundle resources, String key) {
	// process the String param
	if (resources == null) {
	    return key;
	}
	String message;

	// retrieve translation
	try {
	    message= resources.getString(key);
	}
	// no translation found
	catch (MissingResourceException mre) {
	    message = key;
	}
	return message; //NOPMD
	
    }
    
    // procedure for simple translation with one String NLS parameter
    public static String getString(ResourceBundle resources, String key, String replace) {
    // Routes through the varargs form so a single replacement uses the same MessageFormat
    // handling.
    Object[] params = {replace};
	return getString(resources, key, params);
    }

    
    // procedure for translation with NLS Parameters
    public static String getString(ResourceBundle resources, String key, Object... params) {
	// process the String param
    try {
        // Every failure, including a missing key or a malformed pattern, falls back to returning
        // the key.
        if (resources == null) {
            return key;
        }
        
        String msg = null;
        
        try {
            msg = resources.getString(key);
        }
        catch(MissingResourceException mre) {
            return key;
        }
        
        if (msg == null) {
            return key;
        }
        
        if(params == null) {
            return msg; /***no replacement parameter.***/
        }	
        
        // In MessageFormat patterns a single quote starts literal text, so messages must double
        // apostrophes to show them.
        MessageFormat mf = new MessageFormat(msg);
        mf.applyPattern(msg);
        return mf.format(params).toString();
    }
    catch (Exception e) {
        return key;
    }
    }
}
