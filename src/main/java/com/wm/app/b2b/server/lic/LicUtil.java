/*
 * Finds and reads the licence key file and caches the parsed components until the file changes.
 * getLicenseKeyFile locates the file, and components parses it into a map from component id to
 * settings. getComponentInfo and getData read from that map, and the expiry helpers build on them.
 * validateMicroServiceLicense parses a key directly, and updateLicenseFile writes a new key,
 * clears the cache and rereads every component in KeyInfo.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the licence key, config/licenseKey.xml:
 * <pre>
 * &lt;LicenseKey&gt;
 *   &lt;Component Id="ProductInfo"&gt;
 *     &lt;Setting Name="ProductCode"&gt;...&lt;/Setting&gt;
 *     &lt;Setting Name="ExpirationDate"&gt;yyyy/MM/dd or Unlimited&lt;/Setting&gt;
 *   &lt;/Component&gt;
 *   ...
 * &lt;/LicenseKey&gt;
 * </pre>
 * Each component becomes an IData of its settings.
 */
public class LicUtil {

    public static final String LICENSE_FILE = "licenseKey.xml";
    public static final String EXPIRATION_DATE = "ExpirationDate";
    public static final String UNLIMITED = "Unlimited";
    static final String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * The cache holds the file it was parsed from, that file's modification time at parse, and the
     * parsed components. All three are guarded by the class lock.
     */
    private static File cachedFile;
    private static long cachedModified;
    private static Map<String, IData> cached;

    private LicUtil() {
    }

    private static File keyFile(Resources res) {
        // With no Resources, the server's conf directory is used.
        File dir = res != null ? res.getConfigDir() : Server.getConfDir();
        return new File(dir, LICENSE_FILE);
    }

    /**
     * The licence key file, or null when there is none.
     */
    public static File getLicenseKeyFile() {
        File f = keyFile(Server.getResources());
        return f.isFile() ? f : null;
    }

    /**
     * The components of a key file by id; an empty map when it cannot be read.
     */
    static Map<String, IData> parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // A key holding a DOCTYPE makes parse throw.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // a parser without the JAXP 1.5 properties (Xerces 2.12): doctypes are refused above
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(f);
        Map<String, IData> comps = new HashMap<>();
        // getElementsByTagName searches all descendants, so Component and Setting elements are
        // found at any depth. A later Component with the same Id replaces the earlier one in the
        // map.
        NodeList nl = doc.getDocumentElement().getElementsByTagName("Component");
        for (int i = 0; i < nl.getLength(); i++) {
            Element c = (Element) nl.item(i);
            IData data = IDataFactory.create();
            NodeList settings = c.getElementsByTagName("Setting");
            for (int j = 0; j < settings.getLength(); j++) {
                Element s = (Element) settings.item(j);
                // Values are trimmed, so whitespace around a setting's text does not affect
                // comparisons such as Unlimited.
                IDataUtil.put(data.getCursor(), s.getAttribute("Name"), s.getTextContent().trim());
            }
            comps.put(c.getAttribute("Id"), data);
        }
        return comps;
    }

    private static synchronized Map<String, IData> components() {
        File f = getLicenseKeyFile();
        // Without a key file the cache is dropped, so a key added later is parsed afresh.
        if (f == null) {
            cached = null;
            cachedFile = null;
            return null;
        }
        // Parses again when nothing is cached, the key is now at another path, or its modification
        // time differs from the one recorded at the last parse.
        if (cached == null || !f.equals(cachedFile) || f.lastModified() != cachedModified) {
            try {
                cached = parse(f);
            } catch (Exception e) {
                com.wm.util.JournalLogger.logCritical(13, 1, e.toString());
                // A key that fails to parse is logged and cached as an empty map. Every component
                // then reads as absent, and the file is not parsed again until it changes.
                cached = new HashMap<>();
            }
            cachedFile = f;
            cachedModified = f.lastModified();
        }
        return cached;
    }

    /**
     * A component of the licence key, or null.
     */
    public static IData getComponentInfo(String component) {
        // The returned IData is the cached one, shared with every caller.
        Map<String, IData> comps = components();
        return comps == null ? null : comps.get(component);
    }

    /**
     * A setting of a component, or null.
     */
    public static String getData(IData component, String key) {
        if (component == null) {
            return null;
        }
        Object v = IDataUtil.get(component.getCursor(), key);
        return v == null ? null : v.toString();
    }

    public static boolean isExpirationDateUnlimited(String component) {
        // False when the key, the component or its ExpirationDate is missing.
        return UNLIMITED.equalsIgnoreCase(getData(getComponentInfo(component), EXPIRATION_DATE));
    }

    /**
     * The component's expiry date, or null when it is unlimited, missing or unreadable.
     */
    public static Date getExpirationDate(String component) {
        String d = getData(getComponentInfo(component), EXPIRATION_DATE);
        if (d == null || UNLIMITED.equalsIgnoreCase(d)) {
            return null;
        }
        try {
            return parseDate(d);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date parseDate(String d) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
        // Strict parsing rejects values such as month 13 or day 32 instead of rolling them over,
        // so getExpirationDate gives null for them.
        f.setLenient(false);
        return f.parse(d);
    }

    /** Whether the day of this date is over. */
    private static boolean isPast(Date d) {
        // The date parses to the start of that day in the default time zone. Adding 86,400,000 ms
        // keeps the component valid through the whole expiry day, and it counts as past from the
        // following midnight on.
        return d.getTime() + 24L * 3600 * 1000 <= System.currentTimeMillis();
    }

    /**
     * Whether the component has expired: true unless it has an unlimited or a coming expiry date.
     */
    public static boolean LICcheckExpiration(String component) {
        // Unlimited is checked first because getExpirationDate gives null for it, and null here
        // means expired.
        if (isExpirationDateUnlimited(component)) {
            return false;
        }
        Date d = getExpirationDate(component);
        // A missing component, a missing date and an unreadable date all count as expired.
        return d == null || isPast(d);
    }

    /**
     * Whether the key under this server home allows a microservices container.
     */
    public static MicroServiceLicenseValidationResult validateMicroServiceLicense(Resources res) {
        // Reads the key under the given server home, not the running server's. It is parsed
        // directly, so this check neither uses nor changes the cache.
        File f = keyFile(res);
        if (!f.isFile()) {
            return result(MicroServiceLicenseValidationResult.ValidationResult.NoLicenseInfo, null);
        }
        Map<String, IData> comps;
        try {
            comps = parse(f);
        } catch (Exception e) {
            return result(MicroServiceLicenseValidationResult.ValidationResult.UnableToParse, e);
        }
        // The checks run in a fixed order, and the first that fails decides the result: file
        // present, parse succeeds, ProductInfo present, the IntegrationServer Microservices flag
        // set, then ProductInfo's expiry date.
        IData product = comps.get("ProductInfo");
        if (product == null) {
            return result(MicroServiceLicenseValidationResult.ValidationResult.NoLicenseInfo, null);
        }
        if (!FeatureComponentInfo.isYes(getData(comps.get(ISComponentInfo.COMPONENT), ISComponentInfo.MICROSERVICES))) {
            return result(MicroServiceLicenseValidationResult.ValidationResult.NoMicroServiceLicense, null);
        }
        String exp = getData(product, EXPIRATION_DATE);
        // Expiry follows the same day rule as LICcheckExpiration. An unreadable date, though, is
        // reported as UnableToParse with its ParseException rather than as Expired.
        if (!UNLIMITED.equalsIgnoreCase(exp)) {
            try {
                if (exp == null || isPast(parseDate(exp))) {
                    return result(MicroServiceLicenseValidationResult.ValidationResult.Expired, null);
                }
            } catch (ParseException e) {
                return result(MicroServiceLicenseValidationResult.ValidationResult.UnableToParse, e);
            }
        }
        return result(MicroServiceLicenseValidationResult.ValidationResult.Valid, null);
    }

    private static MicroServiceLicenseValidationResult result(MicroServiceLicenseValidationResult.ValidationResult r, Throwable t) {
        return new MicroServiceLicenseValidationResult(r, t);
    }

    /**
     * Replace the licence key with the given text (a key handed over by the cloud) and read it.
     */
    public static void updateLicenseFile(String licenseKey) throws IOException {
        File f = keyFile(Server.getResources());
        // The config directory is created when missing. The file is then replaced with the UTF-8
        // bytes of the text.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), licenseKey.getBytes(StandardCharsets.UTF_8));
        synchronized (LicUtil.class) {
            // Dropping the cache forces a parse even if the new file's modification time equals
            // the recorded one. It is cleared before reload so KeyInfo reads the new key, not the
            // old settings.
            cached = null;
        }
        KeyInfo.reload();
    }
}
