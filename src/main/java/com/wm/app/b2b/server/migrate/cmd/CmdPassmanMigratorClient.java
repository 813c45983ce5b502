/*
 * Records how the password store is to be migrated: all, none, or individual. In the individual
 * case it also records whether the master password goes along and which handles are chosen.
 * gatherData prompts, reading the handle list from the source driver in PassManMigrationUtil;
 * getIData and setIData carry the choice as an IData with the keys migratePassman,
 * migrateMasterPassword and passwordHandles; confirmData and isSelected report it.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class CmdPassmanMigratorClient extends CmdAbstractMigratorClient
{
	/**
	 * These defaults stand until gatherData or setIData runs, so an untouched instance reports All
	 * with the master password included.
	 */
	private String migrationChoice = "All";
	private boolean masterPasswordMigrationChoice = true;
	private List<String> passwordHandles;
	
    public void confirmData()
    {
		if (MigrationUtil.isAll(migrationChoice))
		{
			displayMessage("passmanMigratorAllSelectedConfirm");
		}
		else if (MigrationUtil.isNone(migrationChoice))
		{
			displayMessage("passmanMigratorNoneSelectedConfirm");
		}
		else if ((passwordHandles != null && !passwordHandles.isEmpty()) ||
				  masterPasswordMigrationChoice)
		{
			// Individual mode with no handles and the master password declined matches none of the
			// branches and prints nothing.
			displayMessage("passmanMigratorIndividualPasswordsSelectedConfirm");
			if (masterPasswordMigrationChoice)
			{
				displayMessage("passmanMigratorPromptMaterPasswordSelected");
			}
			if (passwordHandles != null)
			{
				for (String handle : passwordHandles)
				{
					displayMessage(handle);
				}
			}
		}    	                    
    }

    public void gatherData() throws MigrationException
    {
    	try
		{
    		// Cleared before prompting, so declining every handle leaves an empty list and not one
    		// from an earlier call.
    		passwordHandles = new ArrayList<String>();
			migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("passmanMigratorPromptMigratePassman"));
			if (MigrationUtil.isIndividual(migrationChoice))
			{		
				masterPasswordMigrationChoice = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("passmanMigratorPromptMigrateMasterPassword"));		
				// Opening the source store on first use can fail; that failure, like a prompt
				// failure, is printed and rethrown as a MigrationException.
				String[] allPasswordHandles = PassManMigrationUtil.getSourcePassman().listAllHandles();
				for (String handle : allPasswordHandles)
				{
					boolean migratePassword = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("passmanMigratorPromptMigratePassmanIndividual", handle));
					if (migratePassword)
						passwordHandles.add(handle);
				}
			}
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
			throw new MigrationException(ex);
		}
    }

    public IData getIData()
    {
        Values values = new Values();
        values.put("migratePassman", migrationChoice);
        values.put("migrateMasterPassword", String.valueOf(masterPasswordMigrationChoice));               
        // Handles are written only in individual mode, as a nested Values whose key and value are
        // both the handle; setIData reads back the values.
        if (MigrationUtil.isIndividual(migrationChoice))
        {
        	Values handleValues = new Values();        	
        	for (String handle : passwordHandles)
        		handleValues.put(handle, handle);//Use it as a list                	
        	values.put("passwordHandles", handleValues);        
        }
        return values;
    }

    public void setIData(IData data)
    {
        IDataCursor cursor = data.getCursor();
        while (cursor.next())
        {
            String key = cursor.getKey();
            Object value = cursor.getValue();

            if( key.equals("migratePassman"))
            	migrationChoice = value.toString();
            
            // Not chained to the check above, but the keys differ, so each entry matches at most
            // one branch.
            if( key.equals("migrateMasterPassword"))
            	masterPasswordMigrationChoice = Boolean.valueOf(value.toString());
            else if (key.equals("passwordHandles"))
			{
				passwordHandles = new ArrayList<String>();				
				IData packagesStr = (IData) value;
				IDataCursor packagesCursor = packagesStr.getCursor();
				// Only values are read and null values are dropped, so a null entry never becomes
				// a handle.
				while (packagesCursor.next())
				{
					Object tempObj = packagesCursor.getValue();
					if (tempObj != null)
					    passwordHandles.add(tempObj.toString());
				}
			
			}            
        }
        cursor.destroy();       
    }

	/**
	 * Only the none choice counts as unselected; individual mode with no handles chosen still
	 * returns true.
	 */
	public boolean isSelected() {
		if(MigrationUtil.isNone(migrationChoice))
			return false;
		else
			return true;
	}


}
