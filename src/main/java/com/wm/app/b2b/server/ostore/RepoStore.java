/*
 * A cache store that keeps each key's record either in a memory map or, when a folder is given, as
 * a file under the server home whose name is the URL-encoded key, written and read with
 * IDataBinCoder. Every operation branches on whether dir is null, so the two modes never mix.
 * ServiceCacheImpl reaches it through load, store, delete and restore. Read and write failures are
 * logged and end as a null load or an unsaved record, not as an exception.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file store of cached results: one file a key under the given folder of the server home,
 * so results outlive a restart; with no folder the results are kept in memory only.
 */
public class RepoStore extends CacheStoreImpl
{
    private final File dir;

    private final Map<String, Values> memory = new ConcurrentHashMap<String, Values>();

    public RepoStore(String path)
    {
        // A null path selects memory mode for the life of the store; mkdirs also creates any
        // missing parent folders.
        dir = path == null ? null : new File(Server.getHomeDir(), path);
        if (dir != null)
            dir.mkdirs();
    }

    private File file(String key)
    {
        // Encoding makes keys such as pkg:svc:42 legal file names, because ':' becomes %3A, and
        // restore decodes the names back.
        return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    public boolean isPersistent()
    {
        return dir != null;
    }

    public boolean isDistributed()
    {
        return false;
    }

    public boolean cacheExists(String key)
    {
        return dir == null ? memory.containsKey(key) : file(key).exists();
    }

    public void shutdown()
    {
        // Only the memory map is cleared; in file mode the files stay on disk for the next start.
        memory.clear();
    }

    public String[] restore()
    {
        if (dir == null)
            return memory.keySet().toArray(new String[0]);
        // dir.list returns null when the folder cannot be read, and that is reported as no keys.
        String[] names = dir.list();
        if (names == null)
            return new String[0];
        for (int i = 0; i < names.length; i++)
            names[i] = URLDecoder.decode(names[i], StandardCharsets.UTF_8);
        return names;
    }

    public void delete(String key)
    {
        if (dir == null)
            memory.remove(key);
        else
            file(key).delete();
    }

    public Values load(String key)
    {
        if (dir == null)
            return memory.get(key);
        File f = file(key);
        if (!f.exists())
            return null;
        try
        {
            // Any read or decode error is logged and treated as a missing entry, the same as a
            // missing file.
            return Values.use(new IDataBinCoder().decodeFromBytes(Files.readAllBytes(f.toPath())));
        }
        catch (Exception e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
            return null;
        }
    }

    public void store(String key, Values values)
    {
        if (dir == null)
        {
            memory.put(key, values);
            return;
        }
        try
        {
            // The whole record is encoded and overwrites the key's file.
            Files.write(file(key).toPath(), new IDataBinCoder().encodeToBytes(values));
        }
        catch (IOException e)
        {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public void reopen()
    {
        // Empties the store by deleting every key that restore finds.
        for (String key : restore())
            delete(key);
    }

    public void refresh()
    {
    }

    public List<ServiceResult> listCache(NSName nsName)
    {
        List<ServiceResult> results = new ArrayList<ServiceResult>();
        if (nsName == null)
            return results;
        String svc = nsName.toString();
        for (String key : restore())
        {
            // The colon keeps service pkg:svc from matching the key pkg:svcOther:5.
            if (!key.startsWith(svc + ":"))
                continue;
            Values list = load(key);
            // A key's record is a list of entry records at index 0, 1 and on; the loop stops at
            // the first index that holds nothing.
            for (int i = 0; list != null && list.get(i) != null; i++)
                results.add(new ServiceResult(svc, key, new CacheEntry((Values) list.get(i))));
        }
        return results;
    }
}
