/*
 * Collects JNDI settings through chained with* calls and turns them into Properties in build().
 * The provider URL and the initial context factory must be non-blank. Principal and credentials
 * are added only when non-empty. Free-form extra properties are parsed into entries, and failover
 * URLs are joined into a single property. Any failure is logged and surfaces as
 * JMSSubsystemException with a generic message.
 */
package com.wm.app.b2b.server.jms;

import com.wm.util.JournalLogger;

import java.util.Properties;
import java.util.StringTokenizer;

/** 
* Builds the JNDI Properties for a JMS connection alias, including the
* additional JNDI properties and the provider URL failover list.
*/
public class JMSJNDIPropertiesBuilder {
	
	/**
	 * Every field stays null until its with* method is called; null and empty values are treated
	 * alike in build().
	 */
	private String initialContextFactory;
    private String url;
    private String securityPrincipal;
    private String securityCredentials;
    private String otherProps;
    private String providerURLFailoverList;
	 
	public JMSJNDIPropertiesBuilder() {
		
	}
	
    public JMSJNDIPropertiesBuilder withInitialContextFactory(String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
        return this;
    }

    public JMSJNDIPropertiesBuilder withUrl(String url) {
        this.url = url;
        return this;
    }

    public JMSJNDIPropertiesBuilder withSecurityPrincipal(String securityPrincipal) {
        this.securityPrincipal = securityPrincipal;
        return this;
    }

    public JMSJNDIPropertiesBuilder withSecurityCredentials(String securityCredentials) {
        this.securityCredentials = securityCredentials;
        return this;
    }
    
    public JMSJNDIPropertiesBuilder withOtherProps(String otherProps) {
    	this.otherProps = otherProps;
        return this;
    }
    
	public JMSJNDIPropertiesBuilder withProviderURLFailoverList(String providerURLFailoverList) {
        this.providerURLFailoverList = providerURLFailoverList;
        return this;
    }
	
    /**
     * The specific IllegalArgumentException text appears only in the journal log; callers see
     * "Failed to create JNDI properties". The URL is checked first, so when both values are
     * missing, the URL error is the one logged.
     */
    public Properties build() throws JMSSubsystemException {
    		
        try {
        	
            Properties property = new Properties();
            
            if(url != null && !url.trim().isEmpty()) {
    			property.setProperty(JMSJNDIUtils.JAVA_NAMING_PROVIDER_URL, url);
            } else {
            	throw new IllegalArgumentException("URL is required");
            }
            
            if(initialContextFactory != null && !initialContextFactory.trim().isEmpty()) {
    			property.setProperty(JMSJNDIUtils.JAVA_NAMING_FACTORY_INITIAL, initialContextFactory);  
            } else {
            	throw new IllegalArgumentException("Initial context factory is required");
            }
            
            // A principal made only of spaces has length above zero and is still set.
            if(securityPrincipal != null && securityPrincipal.length() > 0)
                property.setProperty("java.naming.security.principal", securityPrincipal);
            
            if(securityCredentials != null && securityCredentials.length() > 0 )
                property.setProperty( JMSJNDIUtils.JNSC_PROPERTY, securityCredentials);
            
            // Extra properties are applied after the required ones, so an entry for
            // java.naming.provider.url or java.naming.factory.initial replaces the value set
            // above.
            if(otherProps != null && otherProps.length() > 0) {
            	this.processAdditionalProperties(property, otherProps);
            }
            
            if(providerURLFailoverList != null && providerURLFailoverList.length() > 0) {
            	this.processFailoverUrls(property, providerURLFailoverList);
            }

            return property;
        } catch (Exception e) {
            JournalLogger.logError(999, 134, "Error creating JNDI properties: " + e.getMessage());
            throw new JMSSubsystemException("Failed to create JNDI properties");
        }

       
     }
    
    /** 
     * 
     * Add additional JNDI context properties (on top of mandatory ones). 
     */
    private void processAdditionalProperties(Properties property, String otherProps) {
    	 //- Set JNDI context properties from otherProps field where properties
         //    are separated by one of tab, cr, lf, or formfeed.  Each property
         //    should have the syntax property=value. 

    	StringTokenizer props = new StringTokenizer(otherProps, "\t\n\r\f");
    	// Each token is split at its first '='. For example, "a=b\tc\nd=e=f" sets a to "b", c to
    	// "", and d to "e=f". Spaces are not separators and are not trimmed, so "a = b" gives key
    	// "a " and value " b". A later duplicate key overwrites an earlier one.
    	while (props.hasMoreTokens())
        {
            String keyVal = props.nextToken();
            String key;
            String val;

            // split 'keyVal' into key and value pair

            int equalIndex = -1;
            if (keyVal != null && keyVal.length() > 0)
                equalIndex = keyVal.indexOf("=");
            
            if (equalIndex != -1) {
                key = keyVal.substring(0, equalIndex);
                val = keyVal.substring(equalIndex + 1);
            } else {
                key = keyVal;
                val = "";
            }
            property.setProperty(key, val);
        }		
	}
    
    /** 
     * 
     * Add JNDI properties for failover url list. 
     */
    private void processFailoverUrls(Properties property, String providerURLFailoverList) {
		// Handle failovers
		StringBuffer propBuffer = new StringBuffer();

		// Tokens are joined with '&', so "u1\nu2\tu3" becomes "u1&u2&u3". A list made only of
		// separators stores an empty string.
		StringTokenizer st = new StringTokenizer(providerURLFailoverList, "\t\n\r\f");
		while (st.hasMoreTokens()) {
			propBuffer.append(st.nextToken());
			if (st.hasMoreTokens())
				propBuffer.append("&");
		}

		property.setProperty(JMSJNDIConnectionAlias.KEY_PROVIDER_URL_FAILOVER, propBuffer.toString());
	}
}
