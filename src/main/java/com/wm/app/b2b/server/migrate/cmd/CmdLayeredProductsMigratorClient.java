/*
 * Lets the user choose, for each layered product listed in layered-products.cnf under the
 * destination's migrate directory, whether it is migrated. The choices are kept in a map from TRUE
 * or FALSE to product names. gatherData builds the map by prompting, setIData rebuilds it from a
 * saved IData of name-to-"true"/"false" strings, getIData flattens it back into that shape, and
 * confirmData echoes both lists. Both building paths skip any name whose directory is missing from
 * the source or the destination package directory, so the map only ever holds products present on
 * both sides. Both also read the installation data from MigrationApp, which must be available
 * before they run.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmdLayeredProductsMigratorClient extends CmdBasicMigratorClient
{
	public static final String MIGRATE_LAYERED_PRODUCTS_PARAM = "layeredProducts";
	
	/**
	 * Selected names are under TRUE and declined names under FALSE; a key is absent until its
	 * first name is added, which confirmData and getIData both tolerate.
	 */
	private Map<Boolean, List<String>> productsSelectMap = new HashMap<Boolean, List<String>>();
	

    public void gatherData() throws MigrationException
    {
    	try
    	{
    		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			String destDir = installationData.getDestDir();
			String srcDir = installationData.getSrcDir();	
			File migrateDir = DirectoryProvider.getMigrateDir(new File(destDir));
			// Reset so that a repeated call starts from no answers instead of adding to an earlier
			// run's lists.
			productsSelectMap = new HashMap<Boolean, List<String>>();				
			
			File productListingFile = new File(migrateDir, "layered-products.cnf");
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.setUseOIDs(false);

			IData root = coder.readFromFile(productListingFile);
			IDataMap rootMap = new IDataMap(root);
			
			// Only the keys under layeredProducts are used; their values are never read. Example:
			// keys A and B, with only A present in both package directories, gives one prompt, for
			// A.
			IData allProductsData = rootMap.getAsIData(MIGRATE_LAYERED_PRODUCTS_PARAM);
			IDataMap map = new IDataMap(allProductsData);
			
			Set<String> keys = map.keySet();
			for (String key : keys)
			{
				boolean found = productExists(key, srcDir, destDir);
				if (!found)
				{
				   continue;
				}	
				else
				{
					boolean isMigrate = 
					MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("layeredProductMigrationPrompt",
							                               			   MigrationUtil.formatMessage(key)));
					if (isMigrate)
					{
						// The TRUE list is created on first use and reused afterwards, so names
						// pile up in the order the loop visits the keys.
						List<String> nameList =  productsSelectMap.get(Boolean.TRUE);					
						if (nameList == null || nameList.isEmpty())
						{
							nameList = new ArrayList<String>();
							productsSelectMap.put(Boolean.TRUE, nameList);
						}
						nameList.add(key);					
					}
					else
					{
						List<String> nameList =  productsSelectMap.get(Boolean.FALSE);					
						if (nameList == null || nameList.isEmpty())
						{
							nameList = new ArrayList<String>();
							productsSelectMap.put(Boolean.FALSE, nameList);
						}
						nameList.add(key);	
					}
				}
			}
    	}
    	catch (IOException ex)
    	{
    		// Failure to read the listing file ends the whole gathering step as a
    		// MigrationException.
    		throw new MigrationException(ex);
    	}
    }

    public void confirmData()
    {
    	// A heading is printed only when its list has at least one name, so an empty or absent
    	// side prints nothing.
    	List<String> selectedList =  productsSelectMap.get(Boolean.TRUE);
		if (selectedList != null && !selectedList.isEmpty())
		{		
			displayMessage("layeredProductsConfirmSelected");			
			for (String productName :  selectedList )
			{			
				displayMessage(MigrationUtil.formatMessage(productName));
			}
		}
		List<String> unselectedList =  productsSelectMap.get(Boolean.FALSE);
		if (unselectedList != null && !unselectedList.isEmpty())
		{	
			displayMessage("layeredProductsConfirmNotSelected");
			for (String productName : unselectedList)
			{			
				displayMessage(MigrationUtil.formatMessage(productName));
			}			
		}
    }

    public IData getIData()
    {
        IData root = IDataFactory.create();			   
        IDataMap rootMap = new IDataMap(root);				
		// Each name becomes a key whose value is its side's Boolean as text. Example: TRUE->[A]
		// and FALSE->[B] gives {A:"true", B:"false"}, the form setIData parses back.
		Set<Map.Entry<Boolean, List<String>>> entries = productsSelectMap.entrySet();		
		for (Map.Entry<Boolean, List<String>> entry : entries)
		{
			List<String> list = entry.getValue();
			for (String name : list)
			{
				rootMap.put(name, entry.getKey().toString());
			}
		}    
        return root;
    }
    
    public void setIData(IData data)
    {
    	InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String destDir = installationData.getDestDir();
		String srcDir = installationData.getSrcDir();	
		// Rebuilt from scratch, so only names in the given IData survive, and again only if they
		// still exist on both sides.
		productsSelectMap = new HashMap<Boolean, List<String>>();
		
		IDataCursor cursor = data.getCursor();		
		while (cursor.next())
		{
			String key = cursor.getKey();
			Object  value = cursor.getValue();
			boolean found = productExists(key, srcDir, destDir);
			if (!found)
			{
			   continue;
			}	
			else
			{
				// The cast expects each value to be a String; parseBoolean treats anything other
				// than a case-insensitive "true", including null, as false, so such entries land
				// under FALSE.
				boolean isMigrate = Boolean.parseBoolean((String) value);
				if (isMigrate)
				{
					List<String> nameList =  productsSelectMap.get(Boolean.TRUE);					
					if (nameList == null || nameList.isEmpty())
					{
						nameList = new ArrayList<String>();
						productsSelectMap.put(Boolean.TRUE, nameList);
					}
					nameList.add(key);					
				}
				else
				{
					List<String> nameList =  productsSelectMap.get(Boolean.FALSE);					
					if (nameList == null || nameList.isEmpty())
					{
						nameList = new ArrayList<String>();
						productsSelectMap.put(Boolean.FALSE, nameList);
					}
					nameList.add(key);	
				}
			}
			
		}
		// Released only after the loop finishes; the loop itself does not throw for a missing
		// product, it just skips it.
		cursor.destroy();
    }
    
	/**
	 * The source is looked up in the package directory of srcDir itself, while the destination is
	 * looked up under the IS root derived from destDir. The source check runs first, so a missing
	 * source skips the destination lookup.
	 */
	private  boolean productExists(String name, String srcDir, String destDir)
	{
		File packageSrcDir = DirectoryProvider.getPackageDir(new File(srcDir));
		File packagesDestDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(new File(destDir)));	
		
		File src = new File(packageSrcDir, name);
		if (!src.exists())
		{
		    return false;
		}
		File dest = new File(packagesDestDir, name);
		if (!dest.exists())
		{
		    return false;
		}
		return true;
	}
}
