/*
 * Describes the publishable assets of one package, or of the server itself, as pipeline documents.
 * Both services build their root asset through AssetFactory and flatten the assets it reaches with
 * describe, so every entry has the same name, type, URI, digest and classification fields. Any
 * failure while building is wrapped in a ServiceException.
 */
package wm.ap;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.assets.AssetFactory;
import com.talrero.is.metadata.assets.ServerAsset;
import com.talrero.is.metadata.assets.ns.PackageAsset;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The wm.ap.assets services of WmAssetPublisher: the assets of a package and of the server, as
 * the asset publisher describes them.
 */
public final class assets {

    private assets() {
    }

    private static IData describe(Asset a) {
        // The URI is given as text through String.valueOf, so a null URI appears as the text
        // "null".
        return new IDataMap("name", a.getName(), "assetType", a.getAssetType(), "uri", String.valueOf(a.getURI()),
                "digest", a.getDigest(), "classification", a.getClassification()).getIData();
    }

    /**
     * package: the asset of packageName; assets: the assets of its namespace nodes (name,
     * assetType, uri, digest, classification).
     */
    public static void getPackageAssets(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("packageName");
        // A null name skips the lookup, so a missing name and an unknown package fail with the
        // same message.
        Package pkg = name == null ? null : PackageManager.getPackage(name);
        if (pkg == null) {
            throw new ServiceException("Package " + name + " does not exist");
        }
        try {
            // The factory gets a null first argument and the package, and its result is cast to
            // PackageAsset. The package is described once under package, and the assets it
            // contains go under assets.
            PackageAsset pa = (PackageAsset) new AssetFactory().create(null, pkg);
            List<IData> out = new ArrayList<>();
            for (Asset a : pa.getAllAssets()) {
                out.add(describe(a));
            }
            p.put("package", describe(pa));
            p.put("assets", out.toArray(new IData[0]));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * server: the server's asset (name, host, port, uri); assets: its JMS connection aliases and
     * broker connections (name, assetType, uri, digest, classification).
     */
    public static void getServerAssets(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // With both arguments null, the result is cast to ServerAsset. Its port and URI are
            // put as text.
            ServerAsset server = (ServerAsset) new AssetFactory().create(null, null);
            p.put("server", new IDataMap("name", server.getName(), "host", server.getHost(),
                    "port", String.valueOf(server.getPort()), "uri", String.valueOf(server.getURI())).getIData());
            List<IData> out = new ArrayList<>();
            // Server assets come grouped by type, and the groups are flattened into one array.
            // Each entry's assetType is the only trace of the grouping.
            for (Map.Entry<AssetType, Collection<Asset>> e : ServerAsset.getServerAssets().entrySet()) {
                for (Asset a : e.getValue()) {
                    out.add(describe(a));
                }
            }
            p.put("assets", out.toArray(new IData[0]));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
