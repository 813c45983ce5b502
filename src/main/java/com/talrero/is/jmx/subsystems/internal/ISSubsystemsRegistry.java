/*
 * Discovers server packages through ISPackageManager and registers one ISPackageSubsystemMBeanImpl
 * with the platform MBean server for each package flagged as a subsystem. Each bean gets a shared
 * symbolic name, a version built from the server build data, a display name mapped from the
 * package name when a mapping exists, and the package's own product id.
 */
package com.talrero.is.jmx.subsystems.internal;

import com.talrero.is.jmx.core.Service;
import com.talrero.is.util.ProductNameMapper;
import com.wm.app.b2b.server.Build;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISSubsystemsRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(ISSubsystemsRegistry.class);
	protected Service isService;
	
	public ISSubsystemsRegistry(Service isService) {
		this.isService = isService;
		
	}
	
	public void registerSubsystems() throws Exception {
		IData output = null;
		IDataCursor outputCursor = null;

		try {
			output = ISPackageManager.getAllPackages(isService);
			outputCursor = output.getCursor();
			IData[] packages = IDataUtil.getIDataArray(outputCursor, "packages");
			IData packageIData = null;
			// An absent or empty packages list registers nothing and skips looking up the MBean
			// server.
			if (packages != null && packages.length > 0) {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				
				for ( int i=0; i< packages.length; i++) {
					IDataCursor pkgCursor = packages[i].getCursor();
					String packageName = IDataUtil.getString(pkgCursor, "name");
					String pkgSubsystem = IDataUtil.getString(pkgCursor, "subsystem");
					String pkgProductId = IDataUtil.getString(pkgCursor, "product_id");

					String productName = packageName;
					
					if (ProductNameMapper.doesPackageNameExist(packageName)) {
						productName = ProductNameMapper.getProductName(packageName);
					}
						
					// Only an exact "true" flag registers a bean; other packages are passed over,
					// but their cursor is still destroyed below.
					if ("true".equals(pkgSubsystem)) {
						if(LOG.isInfoEnabled()) {
						}
						
						ISPackageSubsystemMBeanImpl mbeanImpl = new ISPackageSubsystemMBeanImpl("com.talrero.is.osgi.is.packages",
								getVersion(), productName, packageName, pkgProductId, packages[i], isService); //$NON-NLS-1$
						Dictionary<String, Object> props = new Hashtable<>();
						props.put("com.talrero.jmx.objectname", mbeanImpl.getObjectName().toString());

						ObjectName objectName = new ObjectName(mbeanImpl.getObjectName().toString());
						// The object name comes from the bean itself; if that name is already
						// registered, the exception propagates out of this method after the
						// finally block destroys the output cursor.
						server.registerMBean(mbeanImpl, objectName);
					}
					pkgCursor.destroy();
				}
			}
		} catch(final Exception t) {
		 throw t;
		} finally {
			if (outputCursor != null)
				outputCursor.destroy();
		}
	}
	
	private String getVersion() {
		String version = Build.getVersion();
		String build	= Build.getBuild();

		int index 	= version.lastIndexOf(".");
		String minor 	= version.substring(index + 1);
		String major 	= version.substring(0, index);

		// Example: version "10.5" and build "123" give "10.0005-0123"; only the part after the
		// last dot is padded, so "10.1.3" gives "10.1.0003-0123". A non-numeric minor or build
		// part throws NumberFormatException, and a version with no dot makes substring(0, -1)
		// throw.
		String fullVersion = major + "." + String.format("%04d", Integer.valueOf(minor)) + "-" + String.format("%04d", Integer.valueOf(build));

		return fullVersion;
	}
}
