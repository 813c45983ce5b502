package com.talrero.is.util;

import java.util.ArrayList;

public class ISCorePackagesHelper {
	   //static initialization of packages
	  private static ArrayList<String> corePackages = new ArrayList<String>();
	  
	  static {
		  corePackages.add("Default");
		  corePackages.add("WmART");
		  corePackages.add("WmARTExtDC");
		  corePackages.add("WmFlatFile");
		  corePackages.add("WmISExtDC");
		  corePackages.add("WmPublic");
		  corePackages.add("WmRoot");
		  corePackages.add("WmTomcat");
		  corePackages.add("WmVCS");
		  corePackages.add("WmXSLT");
		  corePackages.add("WmCloud");
		  corePackages.add("WmIntegrationLiveGit");
		  corePackages.add("WmIntegrationLiveServer");
		  corePackages.add("WmJSONAPI");
		  
	  }
	  
	/**
	 * @param pkg
	 * @return true if pkg is an IS Core Package, else false.
	 */
	public static boolean isCorePackage(String pkg) {
		// The match is exact and case-sensitive.
		return corePackages.contains(pkg);
	}
	  

}
