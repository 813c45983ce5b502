/*
 * Gives message texts for multiple-workspace support, under facility 184 and product component
 * "S". Each int constant is the suffix of a "184.n" key, so WORKSPACE_NONEXISTENT (3) goes with
 * "184.3", "Workspace {0} does not exist."
 */
package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

public class MultiWorkspaceBundle extends B2BListResourceBundle
{
    /**
     * Constants 1 through 16 each match the "184.n" row with the same number.
     */
    public static final int SRV_MULTI_WORKSPACE     = 1;
    public static final int WORKSPACE_MISMATCH      = 2;
    public static final int WORKSPACE_NONEXISTENT   = 3;
    public static final int NAMESPACE_REGISTERED    = 4;
    public static final int NAMESPACE_UNREGISTERED  = 5;
    public static final int FOLDERS_CREATED 		= 6;
    public static final int FOLDERS_NOT_CREATED 	= 7;
    public static final int FOLDERS_DELETED 		= 8;
    public static final int PACKAGE_MANAGER_INIT 	= 9;
    public static final int PACKAGE_EXIST_IN_DEFAULT= 10;
    public static final int PACKAGES_LOADED_IN_WORKSPACE = 11;
    public static final int PACKAGE_EXIST_IN_USER = 12;
    public static final int SERVICE_EXIST_IN_WORKSPACE_HIER = 13;
    public static final int LOADING_PACKAGE = 14;
    public static final int INVALID_USER_WORKSPACE_NAME = 15;
    public static final int PASSMAN_PATH_ADJUSTED = 16;
    
    /**
     * The key prefix of every row in the table; getFacility reports it.
     */
    private static final int FAC = 184;
    
    protected Object[][] getContents() 
    {
    	return contents;
    }
    
    @Override
    public int getFacility()
    {
	return FAC;
    }
    
    @Override
    public String getProdComponent()
    {
	return "S";
    }
    
    /**
     * Rows are not sorted by number ("184.1" is third), and "184.5" appears twice with the same
     * text. The placeholders in "184.16" are out of order: the workspace comes last in the
     * argument list as {2}, after the old path {0} and the new path {1}.
     */
    static final Object[][] contents = {
	    { "184.2", "Package {0} is not from the workspace {1}." },
	    { "184.3", "Workspace {0} does not exist." },
	    { "184.1", "This Integration Server supports multiple workspaces." },
	    { "184.4", "Workspace {0} is registered in the Namespace." },	    
	    { "184.5", "Workspace {0} is unregistered from the Namespace." },
	    { "184.5", "Workspace {0} is unregistered from the Namespace." },
	    { "184.6", "Folder for workspace {0} is created." },
	    { "184.7", "Folder for workspace {0} is not created." },
	    { "184.8", "Folder for workspace {0} is deleted." },
	    { "184.9", "Package Manager for workspace {0} is initialized." },
	    { "184.10","Package {0} exists in the default workspace, hence cannot be installed or activated in workspace {1}." },
	    { "184.11","Packages {0} are loaded in the workspace {1}." },
	    { "184.12","Package {0} exists in the user workspace {1}, hence cannot be installed or activated." },
	    { "184.13","Service {0} in workspace {1} already exists in the workspace {2}." },
	    { "184.14","Loading {0} package in workspace {1}." },
	    { "184.15","User workspace name {0} is invalid and is not registered." },
	    { "184.16","The filename related path is adjusted for {2} workspace from {0} to {1}." },
    };
}
