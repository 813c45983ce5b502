/*
 * Holds two process-wide static slots, one for a package updater and one for a commands utility.
 * Each getter returns what its setter last stored, or null until it is set.
 */
package com.wm.app.b2b.server;

public class ServiceLocator {
	
	public static IPackageUpdater ipu =null;
	public static ICommandsUtil icmndsutil = null;
	public static IPackageUpdater getPackageUpdater(){
		return ipu;
	}
	public static void setPackageUpdater(IPackageUpdater ipu){
		ServiceLocator.ipu = ipu;
	}
	public static ICommandsUtil getCommandsUtil(){
		return icmndsutil;
	}
	public static void setCommandsUtil(ICommandsUtil icmdsutil){
		ServiceLocator.icmndsutil = icmdsutil;
	}
}
