package com.wm.app.b2b.server.ldap;

import com.talrero.is.net.IPAddressUtil;
import com.wm.util.Config;

/**
 * Utility class for LDAP support.
 *
 */
public class LDAPUtil {

    // these are set statically so they cannot be changed dynamically,
    // but at least they do not need to be set each time an LDAPuser is instantiated.
    static final String EXTENDED_MESSAGES_PROP = "watt.server.ldap.extendedMessages";
    static final String DN_ESCAPE_CHARS_PROP  = "watt.server.ldap.DNescapeChars";
    static final String DN_ESCAPE_PAIRS_PROP  = "watt.server.ldap.DNescapePairs";
    static final String DN_STRIP_QUOTES_PROP  = "watt.server.ldap.DNstripQuotes";
    static final String DN_ESCAPE_URL_PROP    = "watt.server.ldap.DNescapeURL";

    static final String SERVER_URL_START = "ldap://";
    
    /**
     * These values are set once when the class loads; configured characters are appended to the
     * defaults and never replace them.
     */
    private static String  gDNescapeChars    = "";
    private static String  gDNescapePairs    = ",=+<>#;/\\";
    private static boolean gDNstripQuotes    = true;
    private static boolean gDNescapeURL      = false;

    /*
     * (non-Javadoc)
     * At server startup, read some LDAP config settings.
     * If the proper config properties are set, use them to override defaults.
     */
    static {
        String chars;

        if ((chars = Config.getProperty(DN_ESCAPE_PAIRS_PROP)) != null) {
            gDNescapePairs += chars;
        }
        if ((chars = Config.getProperty(DN_ESCAPE_CHARS_PROP)) != null) {
            gDNescapeChars += chars;
        }
        // A blank value keeps the default; any text other than "true" in any letter case gives
        // false.
        if (((chars = Config.getProperty(DN_STRIP_QUOTES_PROP)) != null) && (chars.trim().length() != 0)) {
           gDNstripQuotes = Boolean.valueOf(chars).booleanValue();
        }
        if (((chars = Config.getProperty(DN_ESCAPE_URL_PROP)) != null) && (chars.trim().length() != 0)) {
           gDNescapeURL = Boolean.valueOf(chars).booleanValue();
        }
    }

    /* (non-Javadoc)
     * This static method returns the current setting for more detailed LDAP error messages.
     */
    public static boolean extendedMessages() {
       boolean result = false;
       String s = Config.getProperty (EXTENDED_MESSAGES_PROP);
       if (s != null) {
           result = (Boolean.valueOf(s)).booleanValue();
       }
       return result;
    }
    
    /* (non-Javadoc)
     * This static method quotes a single DN by escaping all special characters with a backslash.
     * It "protects" itself from double-quoting by not processing pairs of the form \\ or \<escape_char>.
     * It will strip both leading and trailing quotes, IF they are both quotes.
     */
    protected static String escapeDN(String s) {
    	if (s == null || s.trim().length() ==0) {
    		return "";
    	}
    	// The input is trimmed, but the '=' search below runs on the untrimmed string, so its
    	// index is off by the number of leading spaces.
    	char[] buf = s.trim().toCharArray();
        int len = buf.length;
        int start = 0, escapeDN = 0;
        
        StringBuffer result = new StringBuffer(len*2);

        // A surrounding pair of matching single or double quotes is skipped; len is reduced so the
        // closing quote is never copied.
        if (gDNstripQuotes && ((buf[0] == '"') || (buf[0] == '\'')) && (buf[0] == buf[len-1])) {
            start++; 
            len--;
        }
        escapeDN = start;
        if (!gDNescapeURL) {
            // Unless URL escaping is on, characters are escaped only from the first '='. If there
            // is no '=', indexOf gives -1, so every position counts.
            escapeDN = s.indexOf('=', escapeDN);
        }
        for (int i = start; i < len; i++) {
            // A backslash followed by a known pair character is copied unchanged, which keeps text
            // that is already escaped from being escaped again.
            if (buf[i] == '\\' && (i+1 < len) && gDNescapePairs.indexOf(buf[i+1]) != -1) {
            	result.append(buf[i]).append(buf[i+1]);
                i++; 
            } else { 
               if (i >= escapeDN && gDNescapeChars.indexOf(buf[i]) != -1) {
                  result.append('\\');
               }
               result.append(buf[i]);
            }
        }
        return result.toString();
    }

    public static String fixLdapsUrl(String serverURL) {
        // trim off ldaps:// and find the first /
        // LDAPv3 RFC 2255
        int ldapStart = 8;
        int firstSlash = serverURL.indexOf('/', ldapStart);

        String serverName;
        if (firstSlash == -1) {
            // slash is not there, so, entire url is the hostport
            serverName = serverURL.substring(ldapStart);
        } else {
            serverName = serverURL.substring(ldapStart, firstSlash);
        }

        // serverName is either just host, or host:port if given
        String[] hostAndPort = IPAddressUtil.splitHostAndPortString(serverName);
        String host, port, file;

        host = hostAndPort[0];
        if (hostAndPort[1] == null || hostAndPort[1].isEmpty()) {
            port = "636";
            if (firstSlash == -1) {
                // When there is no path, "/" is used so the result still ends in a path.
                file = "/";
            } else {
                file = serverURL.substring(firstSlash);
            }
        } else {
            port = hostAndPort[1];
            if (firstSlash == -1) {
                file = "/";
            } else {
                file = serverURL.substring(firstSlash);
            }
        }

        return SERVER_URL_START + IPAddressUtil.concatHostAndPortString(host, port) + file;
    }

}
