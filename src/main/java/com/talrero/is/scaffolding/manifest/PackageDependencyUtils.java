package com.talrero.is.scaffolding.manifest;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;

public class PackageDependencyUtils {

    /**
     * Cannot determine IS_PROJECT_PACKAGE from a package dependency. The
     * project-package status can change later, so fetch from the filesystem during
     * an agent update.
     * 
     * @return {@code true} if the dependency was updated
     * @throws ServiceException if the status cannot be read
     */
    public static boolean updateProjectPackageDependencyStatus(PackageDependency dep)
                    throws ServiceException {
        // The status comes from the cache, so a change on disk can take up to five minutes after
        // the last access to show here.
        final boolean isProjectPackage = fetchIsProjectPackage(dep.getName());
        if (isProjectPackage != dep.isProjectPackage()) {
            dep.setProjectPackage(isProjectPackage);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the package is a project package, cached for five minutes
     * after last access.
     * 
     * @throws ServiceException if the status cannot be read
     */
    public static boolean fetchIsProjectPackage(String packageName) throws ServiceException {
        try {
            return isProjectPackageCache.get(packageName);
        } catch (ExecutionException e) {
            // The loader's cause, usually an IOException, is unwrapped so that callers see the
            // real failure.
            throw new ServiceException(e.getCause());
        }
    }

    /**
     * Because expiry is after access rather than after write, a package that is queried often
     * keeps its cached value indefinitely.
     */
    private static final LoadingCache<String, Boolean> isProjectPackageCache =
                    CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMinutes(5))
                                    .build(new IsProjectPackageFetcher());

    private static class IsProjectPackageFetcher extends CacheLoader<String, Boolean> {
        @Override
        public Boolean load(String key) throws IOException {
            return fetchIsProjectPackageFromFilesystem(key);
        }
    }

    /**
     * Reads the isProjectPackage flag from the package's manifest.v3.
     * 
     * @throws IOException if the manifest cannot be read
     */
    public static Boolean fetchIsProjectPackageFromFilesystem(String packageName)
                    throws IOException {
        final IData manifestmf = getManifestMfContentButNoExtendedProperties(packageName);
        // A missing flag is read as false.
        return IDataUtil.getBoolean(manifestmf.getCursor(), "isProjectPackage");
    }

    /**
     * Reads the package's manifest.v3 into a flat IData, nested values included.
     */
    private static IData getManifestMfContentButNoExtendedProperties(final String pkgName)
                    throws IOException {
        final IData data = IDataFactory.create();
        // projectName is put in first, so a projectName key in the manifest overwrites it.
        IDataUtil.put(data.getCursor(), "projectName", pkgName);

        // This assumes the package is loaded. A null package makes the next line throw.
        final com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
        final File dir = pkg.getStore().getPackageDir();
        final File man = new File(dir, "manifest.v3");

        XMLCoder coder = new XMLCoder();
        Values manValues = coder.readFromFile(man);

        // The nesting is flattened into a single IData, so a nested key with the same name
        // overwrites an earlier one.
        recursiveFetch(data, manValues);
        return data;
    }

    @SuppressWarnings("unchecked")
    private static void recursiveFetch(IData data, Values manValues) {
        if (manValues == null) {
            return;
        }

        Enumeration<String> keys = manValues.keys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            final Object value = manValues.get(key);
            if (value instanceof Values) {
                recursiveFetch(data, (Values) value);
            } else if (value != null) {
                IDataUtil.put(data.getCursor(), key, value);
            }
        }
    }
}
