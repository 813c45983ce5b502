/*
 * Collects the on-disk files that persist a namespace node, or a package's manifest when the node
 * is null, and maps each file's canonical path to the string "true" or "false" for whether it is
 * writable. getPersistenceEntities chooses the candidate files by node type and, for services, by
 * service kind. It hands each candidate to addFile, which only records files that exist, so absent
 * files are simply left out of the map. Files a node reports through HasPersistedFiles are added
 * first, then the type-specific ones.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.referenceData.util.RefDataFileUtil;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  NSNode utility class. Does not belong public API.
 */
public final class NSNodeUtil {
    
    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private NSNodeUtil() {
    }
    
    /**
     *  Returns a map of control files for the given namespace node.
     *  A null node stands for the package manifest.
     */
    public static Map<String,String> getPersistenceEntities(NSNode node, com.wm.app.b2b.server.Package pkg) throws IOException {        
        Map<String,String> controlFiles = new HashMap<String,String>();
        if(node == null) {
            File pkgDir = Server.getResources().getPackageDir(pkg.getName());
            File manifest = new File(pkgDir, "manifest.v3");
            // Falls back to manifest.bak when manifest.v3 is absent; if neither exists, the
            // returned map is empty.
            if(!manifest.exists())
                manifest = new File(pkgDir, "manifest.bak");
            addFile(controlFiles, manifest);
            
        }else{            
            NSType     type     = node.getNodeTypeObj();  
            NSName     nodeName = node.getNSName();
            
            // custom files
            if(node instanceof HasPersistedFiles) {
                // These entries are put directly, without the existence check that addFile
                // applies, and they are gathered before the type check below.
                HasPersistedFiles pers = (HasPersistedFiles) node;
                List<File> files = pers.getPersistedFiles();
                if(files != null)
                    for(File file : files) 
                        controlFiles.put(file.getCanonicalPath(), String.valueOf(file.canWrite()));
            }                
            
            // Unknown node types yield an immutable empty map, discarding any custom files
            // gathered above.
            if(type.equals(NSNode.NODE_UNKNOWN_TYPE)) {
                return Collections.emptyMap();
                
            }else if(type.equals(NSService.TYPE)) {
                File svcDir = pkg.getStore().getNodePath(nodeName);
                
                // service source
                File nodeFile = new File(svcDir, "node.ndf");
                addFile(controlFiles, nodeFile);
                
                NSService nss = (NSService) node;
                NSServiceType svctype = nss.getServiceType();
                // A Java service can contribute up to four files: node.ndf plus its source, class
                // and java.frag, each only if present.
                if(svctype.isJavaService()){                    
                    Resources r = Server.getResources();
                    String pkgname = pkg.getName();
                    
                    File javaFile = r.getNSNodeJavaSource(pkgname, nodeName);
                    addFile(controlFiles, javaFile);
                    
                    File classFile = r.getNSNodeJavaClass(pkgname, nodeName);
                    addFile(controlFiles, classFile);
                    
                    File fragFile = new File(svcDir, "java.frag");
                    addFile(controlFiles, fragFile);
                    
                }else if(svctype.isFlowService()) {
                    File flwFile = new File(svcDir, "flow.xml");                    
                    addFile(controlFiles, flwFile);
                    
                }else if(svctype.isRefDataService()){
                    Resources r = Server.getResources();
                    String pkgname = pkg.getName();
                    
                    // Reference-data files sit under the package config directory rather than the
                    // node directory, named from the node's full name.
                    File refDataFolder = new File(r.getPackageConfigDir(pkgname), RefDataFileUtil.REF_DATA_FOLDER);
                    
                    addFile(controlFiles, 
                            new File(refDataFolder, RefDataFileUtil.generateFileName(nodeName.getFullName())));
                }
                
            }else if(type.equals(NSInterface.TYPE)) {
                
                File ifcDir = pkg.getStore().getNodePath(nodeName);                
                File idfFile = new File(ifcDir, "node.idf");                
                addFile(controlFiles, idfFile);
                
            }else{
                
                // Every other node type is persisted as node.ndf in its node directory.
                File nodeDir = pkg.getStore().getNodePath(nodeName);                
                File ndfFile = new File(nodeDir, "node.ndf");                
                addFile(controlFiles, ndfFile);
            }
        }
        return controlFiles;
    }    
    
    /**
     * Keying by canonical path makes two File objects for the same file share one entry; an
     * IOException from resolving the path reaches the caller.
     */
    static void addFile(Map<String,String> map, File file) throws IOException {        
        if(file.exists()) 
            map.put(file.getCanonicalPath(), String.valueOf(file.canWrite()));       
    }
}
