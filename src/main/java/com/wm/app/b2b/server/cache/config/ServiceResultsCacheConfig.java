/*
 * Finds the service-results cache from server properties, trimming the values and using the
 * defaults when they are blank. It can also edit the manager's XML configuration in place to turn
 * on copy-on-read and copy-on-write for that cache. The edit works on the raw text with regular
 * expressions and touches only the first matching cache tag. It returns whether it wrote, so the
 * caller knows the manager must be restarted, for example through
 * CacheManagerConfig.startCacheManager.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which cache of which cache manager holds the service results: the ServiceResults cache of
 * the server's Services cache manager unless watt.server.serviceResults.cacheManager and
 * watt.server.serviceResults.cache name another.
 */
public class ServiceResultsCacheConfig
{
    /**
     * This is the dotted manager name; its configuration file uses the dashed form.
     */
    public static final String DEFAULT_CACHE_MANAGER = CacheManagerUtil.generateCacheManagerName("Services");
    public static final String DEFAULT_CACHE = "ServiceResults";

    public static String getServiceResultsCacheManagerName()
    {
        String name = Config.getProperty("", "watt.server.serviceResults.cacheManager");
        // A whitespace-only value counts as unset, and "  x  " gives "x".
        return name == null || name.trim().length() == 0 ? DEFAULT_CACHE_MANAGER : name.trim();
    }

    public static String getServiceResultsCacheName()
    {
        String name = Config.getProperty("", "watt.server.serviceResults.cache");
        return name == null || name.trim().length() == 0 ? DEFAULT_CACHE : name.trim();
    }

    public static boolean isServiceResultsCacheEncodeEnabled()
    {
        return Config.getBooleanProperty(false, "watt.server.serviceResults.cache.encode");
    }

    public static boolean isDefaultServiceResultsCache()
    {
        // True only when both resolved names equal the defaults, so overriding just one property
        // counts as not the default.
        return DEFAULT_CACHE_MANAGER.equals(getServiceResultsCacheManagerName()) && DEFAULT_CACHE.equals(getServiceResultsCacheName());
    }

    /**
     * Makes the cache copy its elements on read and on write in the cache manager's
     * configuration (config/Caching/&lt;manager with '-' for '.'&gt;.xml), so that callers never
     * share cached results. True when the file changed and the cache manager must start again.
     */
    public static boolean updateCopyOnReadWrite(String cacheManagerName, String cacheName) throws IOException
    {
        // Uses the same dot-to-dash naming as CacheManagerConfig.reloadConfiguration, so this
        // edits the very file that the manager reads.
        File file = new File(Server.getResources().getCachingDir(), cacheManagerName.replace('.', '-') + ".xml");
        // With no file, the manager runs on its in-memory default and there is nothing to edit.
        if (!file.isFile())
            return false;
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Matches the opening tag of the first cache element whose name attribute equals cacheName
        // exactly. The name is quoted, so dots in it are literal. Whitespace is required after
        // "cache", so tags such as cacheManager are skipped.
        Matcher m = Pattern.compile("<cache\\s[^>]*name\\s*=\\s*\"" + Pattern.quote(cacheName) + "\"[^>]*>").matcher(xml);
        if (!m.find())
            return false;
        String element = m.group();
        // Each pass leaves the tag unchanged when its attribute is already "true", so a tag with
        // both already set equals the original and nothing is written.
        String updated = copy(copy(element, "copyOnRead"), "copyOnWrite");
        if (updated.equals(element))
            return false;
        // Only the matched tag is replaced; the text around it is written back as it was decoded.
        Files.write(file.toPath(), (xml.substring(0, m.start()) + updated + xml.substring(m.end())).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** The element with the attribute set to "true". */
    private static String copy(String element, String attribute)
    {
        // Whitespace is required before the attribute name, so "xcopyOnRead" does not match. Group
        // 1 holds the current value.
        Matcher m = Pattern.compile("\\s" + attribute + "\\s*=\\s*\"([^\"]*)\"").matcher(element);
        // An existing attribute with another value, e.g. copyOnRead="false", is replaced whole by
        // copyOnRead="true" in the same place in the tag.
        if (m.find())
            return "true".equals(m.group(1)) ? element : element.substring(0, m.start()) + " " + attribute + "=\"true\"" + element.substring(m.end());
        // When the attribute is missing, it goes before the "/>" of a self-closing tag or the ">"
        // of an open one, e.g. <cache name="x"/> becomes <cache name="x" copyOnRead="true"/>.
        int end = element.endsWith("/>") ? element.length() - 2 : element.length() - 1;
        return element.substring(0, end) + " " + attribute + "=\"true\"" + element.substring(end);
    }
}
