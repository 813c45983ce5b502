/*
 * Maps an alias to a default target URL path plus per-port overrides and converts that state to
 * three IData shapes. The full record from getIData holds the overrides as an array of
 * port/urlPath entries sorted by port. The compact config record holds them as one IData keyed by
 * port number, and the display record holds readable strings. setIData accepts either stored shape
 * and also a portMapList array, which is the same form the constructor and setUrlPath take. A
 * lookup by port falls back to the default path when no override exists.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UrlAlias implements IDataCodable {

    /**
     * Port entries are added to the fresh map created by the field initializer.
     */
    public UrlAlias(String alias, String urlPath, String assn, String pkgName, IData... portMapList) {
        this.alias = alias;
        this.assn = assn;
        this.pkgName = pkgName;
        this.defaultTargetUrlPath = urlPath;
        setPortMaps(portMapList);
    }

    public UrlAlias(IData data) {
        setIData(data);
    }

    String alias;
    String defaultTargetUrlPath = null;
    /**
     * Keys are port numbers. setPortMap and setIData can replace this with a map from the caller,
     * which is then used as is.
     */
    Map<Integer, String> portMap = new ConcurrentHashMap<Integer, String>();
    String assn;
    String pkgName;

    /**
     * These values are stored in assn; nothing in this class reads them.
     */
    public static final String ASSOCIATION_SRVR = "0";
    public static final String ASSOCIATION_PKG = "1";
    public static final String ALIAS = "alias";
    public static final String URL_PATH = "urlPath";
    public static final String PORT = "port";
    public static final String PORT_LIST = "portList";
    public static final String PORT_MAP_LIST = "portMapList";
    public static final String PORT_MAP = "portMap";
    public static final String ASSOCIATION = "association";
    public static final String PACKAGE = "package";
    /**
     * Shown in place of an empty alias in display data.
     */
    public static final String DEFAULT_ALIAS = "<EMPTY>";

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDefaultTargetUrlPath() {
        return this.defaultTargetUrlPath;
    }

    /**
     * Example: overrides {5555: "/a"} with default "/d": port 5555 gives "/a", port 80 gives "/d",
     * and a null port gives "/d".
     */
    public String getTargetUrlPath(Integer port) {

        if (port == null)
            return defaultTargetUrlPath;

        String target = this.portMap.get(port);

        if (target != null) {
            return target;
        }
        else {
            return this.defaultTargetUrlPath;
        }

    }

    public void setUrlPath(String urlPath, IData... portMapList) {
        this.defaultTargetUrlPath = urlPath;
        setPortMaps(portMapList);
    }

    /**
     * Each entry must hold PORT as a numeric string plus URL_PATH. Overrides for the same port are
     * replaced and other ports are kept. A null or empty array leaves the map unchanged.
     */
    void setPortMaps(IData[] portMapList) {

        if (portMapList != null && 0 < portMapList.length) {

            for(IData portMapEntry : portMapList) {
                IDataCursor idc = portMapEntry.getCursor();

                idc.first(PORT);
                Integer port = Integer.valueOf((String) idc.getValue());

                idc.first(URL_PATH);
                String newPath = (String) idc.getValue();

                portMap.put(port, newPath);

            }
        }

    }

    /**
     * Called with no ports, this clears only the default path and keeps the overrides. Called with
     * ports, it removes those overrides and keeps the default.
     */
    public void removeEntries(Integer... ports) {

        if (ports == null || ports.length < 1)
            this.defaultTargetUrlPath = null;

        for (Integer port : ports)
            portMap.remove(port);

    }

    public Map<Integer, String> getPortMap() {
        return portMap;
    }

    public void setPortMap(Map<Integer, String> portMap) {
        this.portMap = portMap;
    }

    public String getAssociation() {
        return assn;
    }

    public void setAssociation(String assn) {
        this.assn = assn;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Counts a non-empty default path plus each override; for example, "/d" with two ports gives
     * 3.
     */
    public int size() {
        int size = 0;

        if (this.defaultTargetUrlPath != null && !this.defaultTargetUrlPath.equals("")) {
            size++;
        }

        size += portMap.size();

        return size;
    }

    /**
     * Keys are written in the order alias, urlPath, portMap, association, package. Ports are
     * stored as strings.
     */
    public IData getIData() {
        IData values = IDataFactory.create();
        IDataCursor ic = values.getCursor();

        ic.insertAfter(ALIAS, this.alias);
        ic.insertAfter(URL_PATH, this.defaultTargetUrlPath);

        if (this.portMap != null || portMap.size() > 0) {
            IData[] portMaps = new IData[portMap.size()];
            int i = 0;
            Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();

            for (Map.Entry<Integer, String> entry : portEntries) {
                IData portMapData = IDataFactory.create();
                IDataCursor pmC = portMapData.getCursor();

                Integer port = entry.getKey();
                String urlPath = entry.getValue();

                pmC.insertAfter(PORT, port.toString());
                pmC.insertAfter(URL_PATH, urlPath);
                portMaps[i++] = portMapData;
            }

            portMaps = IDataUtil.sortIDataArrayByKey(portMaps, PORT, 0, null, false);
            ic.insertAfter(PORT_MAP, portMaps);
        }
        ic.insertAfter(ASSOCIATION, this.assn);
        ic.insertAfter(PACKAGE, this.pkgName);

        ic.destroy();
        return values;
    }

    /**
     * Only keys present overwrite fields. PORT_MAP takes priority over PORT_MAP_LIST. A Map value
     * is adopted directly, while an IData value's keys are parsed as port numbers and added to the
     * existing map.
     */
    public void setIData(IData idata) {
        IDataCursor ic = idata.getCursor();

        if (ic.first(ALIAS))
            this.alias = (String) ic.getValue();

        if (ic.first(URL_PATH))
            this.defaultTargetUrlPath = (String) ic.getValue();

        if (ic.first(PORT_MAP)) {
            Object portMapObj = IDataUtil.get(ic, PORT_MAP);

            if (portMapObj instanceof Map) {
                this.portMap = (Map<Integer, String>)portMapObj;
            }
            else if (portMapObj instanceof IData) {
                IData portMapData = (IData)portMapObj;
                IDataCursor pmC = portMapData.getCursor();

                while (pmC.next()) {
                    this.portMap.put(Integer.valueOf(pmC.getKey()), (String) pmC.getValue());
                }
            }
        }
        else if (ic.first(PORT_MAP_LIST)) {
            IData[] portMapList = IDataUtil.getIDataArray(ic, PORT_MAP_LIST);
            setPortMaps(portMapList);
        }

        if (ic.first(ASSOCIATION))
            this.assn = (String) ic.getValue();

        if (ic.first(PACKAGE))
            this.pkgName = (String) ic.getValue();

        ic.destroy();
    }

    /**
     * Carries only the default path and the overrides, not the alias, association or package.
     */
    public IData getConfigIData() {
        IData values = IDataFactory.create();
        IDataCursor ic = values.getCursor();

        ic.insertAfter(URL_PATH, this.defaultTargetUrlPath);

        if (this.portMap != null || portMap.size() > 0) {
            IData portMapData = IDataFactory.create();
            IDataCursor pmC = portMapData.getCursor();

            Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();

            for (Map.Entry<Integer, String> entry : portEntries) {
                Integer key = entry.getKey();
                String value = entry.getValue();

                pmC.insertAfter(key.toString(), value);
            }

            ic.insertAfter(PORT_MAP, portMapData);
        }
        ic.destroy();
        return values;
    }

    /**
     * Starts from getIData, then replaces the portMap array with sorted "port  --->>>  path"
     * strings. The sort is textual, so "10000 ..." comes before "5555 ...". The workspace id is
     * added only when the server runs multiple workspaces.
     */
    public IData getDisplayIData(String workspaceId) {
        IData displayIData = getIData();
        IDataCursor displayIDataCursor = displayIData.getCursor();

        substituteDefaultAliasKey(displayIDataCursor);

        if (portMap.size() > 0) {
            String[] portMaps = new String[portMap.size()];
            int i = 0;
            Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();

            for (Map.Entry<Integer, String> entry : portEntries) {
                String targetPath = entry.getValue();
                Integer port = entry.getKey();

                portMaps[i++] = port + "  --->>>  " + targetPath;
            }

            Arrays.sort(portMaps);
            IDataUtil.put(displayIDataCursor, PORT_LIST, portMaps);
        }
        IDataUtil.remove(displayIDataCursor, PORT_MAP);

        if (Server.isMultiWorkspace)
            IDataUtil.put(displayIDataCursor, "workspaceId", workspaceId);

        displayIDataCursor.destroy();
        return displayIData;
    }

    /**
     * Only an empty alias is replaced; any other alias is left as it is.
     */
    void substituteDefaultAliasKey(IDataCursor urlAliasDataCursor) {

        String urlAlias = this.getAlias();

        if (!urlAlias.equals("")) {
            return;
        }
        else {
            IDataUtil.put(urlAliasDataCursor, "alias", DEFAULT_ALIAS);
        }
    }

}
