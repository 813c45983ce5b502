/*
 * Adapts a static IEncoder to the ITemplateEncoder interface and registers one shared instance
 * with EncoderProxy under the name "esapi". init() must run first: it builds the
 * OWASPEncodingWrapper from the os.name system property, stores it in the static field and
 * registers the singleton from getInstance(). Each single encode method delegates to that field,
 * logs input and output at debug level on success, and on any Exception logs the error and returns
 * an empty string. The composite methods chain single methods, so they inherit that empty-string
 * fallback.
 */
package com.talrero.is.util;

import com.talrero.security.sin.esapi.IEncoder;
import com.talrero.security.sin.internal.esapi.OWASPEncodingWrapper;
import com.wm.app.b2b.server.Server;
import com.wm.util.EncoderProxy;
import com.wm.util.ITemplateEncoder;
import com.wm.util.JournalLogger;

/**
 * Encodes HTML files based on ESAPI.
 *
 */
public class ESAPIEncoder implements ITemplateEncoder
{
	/**
	 * Shared by every encode call; stays null if init() has not run or the wrapper constructor
	 * threw.
	 */
	private static IEncoder encoder = null;
    public static final String ENCODER_NAME = "esapi";

	public static void init()
	{
		try
		{
            encoder =
                new OWASPEncodingWrapper(System.getProperty("os.name"));
		}
		catch (Throwable th)
		{
            // Throwable, not just Exception, is caught so that a failed wrapper build is logged
            // and init() still goes on to register, leaving encoder null.
            JournalLogger.logError (20, 72,
                    new Object[] {ENCODER_NAME, th.getLocalizedMessage()});
            Server.logError(th);
		}

    	// Registration runs whatever the outcome above, so the proxy holds this instance even when
    	// encoder is null; its methods then return empty strings.
    	EncoderProxy.getInstance().setEncoder(ENCODER_NAME, ESAPIEncoder.getInstance());

    	// The outcome of the build is reported only after registration.
    	if (encoder == null)
    	{
            JournalLogger.logError (21, 72, new Object[] {ENCODER_NAME});
    	}
    	else
    	{
            JournalLogger.logDebug (24, 72, new Object[] {ENCODER_NAME});
    	}
	}

	/**
	 * Private so that Holder is the only creator.
	 */
	private ESAPIEncoder()
	{
	}

    @Override
    public String encodeForHTML (final String str)
    {
        // Returned unchanged if the delegate throws, including the NullPointerException raised
        // while encoder is still null; the other single encode methods follow the same pattern.
        String buf = "";

        try
        {
            buf = encoder.encodeForHTML(str);
            // The debug entry records the context label, raw input and encoded output, and is
            // skipped when encoding throws.
            JournalLogger.logDebugPlus (1, 22, 72,
                    new Object[] {"html", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForHTMLAttribute (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForHTMLAttribute(str);
            JournalLogger.logDebugPlus (2, 22, 72,
                    new Object[] {"htmlattr", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForJavaScript (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForJavaScript(str);
            JournalLogger.logDebugPlus (3, 22, 72,
                    new Object[] {"javascript", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForCSS (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForCSS(str);
            JournalLogger.logDebugPlus (4, 22, 72,
                    new Object[] {"css", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForURL (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForURL(str);
            JournalLogger.logDebugPlus (5, 22, 72,
                    new Object[] {"url", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForXML (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForXML(str);
            JournalLogger.logDebugPlus (6, 22, 72,
                    new Object[] {"xml", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForXMLAttribute (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForXMLAttribute(str);
            JournalLogger.logDebugPlus (7, 22, 72,
                    new Object[] {"xmlattr", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForXPath (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForXPath(str);
            JournalLogger.logDebugPlus (8, 22, 72,
                    new Object[] {"xpath", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForLDAP (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForLDAP(str);
            JournalLogger.logDebugPlus (9, 22, 72,
                    new Object[] {"ldap_query", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForDN (final String str)
    {
        String buf = "";

        try
        {
            buf = encoder.encodeForDN(str);
            JournalLogger.logDebugPlus (10, 22, 72,
                    new Object[] {"ldap_dn", str, buf});
        }
        catch (Exception e)
        {
            Server.logError(e);
        }

        return buf;
    }

    @Override
    public String encodeForHTMLThenJavaScript (final String str)
    {
    	//HTML-encode first, then JS-encode
        String encodedHTML = encodeForHTML(str);
        // Takes the HTML-encoded text as input, so the result is JavaScript-encoded HTML; a failed
        // first step passes an empty string here.
        String buf = encodeForJavaScript(encodedHTML);

        JournalLogger.logDebugPlus (11, 22, 72,
                new Object[] {"html_javascript", str, buf});
        return buf;
    }

    @Override
    public String encodeForURLThenJavaScript (final String str)
    {
    	//URL-encode first, then JS-encode
      String encodedURL = encodeForURL(str);
      // Same chaining as above, with URL encoding as the inner step.
      String buf = encodeForJavaScript(encodedURL);

      JournalLogger.logDebugPlus (12, 22, 72,
                new Object[] {"url_javascript", str, buf});
        return buf;
    }
    @Override
    public String encodeForDoubleJavaScript (final String str)
    {
    	//JS-encode, then JS-encode again
        String buf = encodeForJavaScript(str);
        // Applies JavaScript encoding to the output of the first pass, so the result is
        // JavaScript-encoded text encoded once more.
        buf = encodeForJavaScript(buf);

        JournalLogger.logDebugPlus (13, 22, 72,
                new Object[] {"double_javascript", str, buf});
        return buf;
    }



    /**
     * The JVM initializes this nested class once, on the first getInstance() call, so exactly one
     * ESAPIEncoder is built, and only when first requested.
     */
    private static class Holder
    {
        private static final ESAPIEncoder instance = new ESAPIEncoder ();
    }

    public static ESAPIEncoder getInstance ()
    {
        return Holder.instance;
    }
}
