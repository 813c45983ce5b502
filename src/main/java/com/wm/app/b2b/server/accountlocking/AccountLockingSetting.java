/*
 * Holds the account-locking policy: whether locking is on, how many failed logins are allowed
 * within a time window, how long a block lasts, and which users it covers. Values come in through
 * setIData or the setters and go out through getIData. Under the prod or dev security profile,
 * getIData may first overwrite them with profile defaults and update a flag in a properties file.
 * The two millisecond fields cache the window and block lengths, and each setter or load that
 * changes an amount resets them to -1 so the next getter recomputes them.
 */
package com.wm.app.b2b.server.accountlocking;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AccountLockingSetting {

    private boolean isEnabled;
    /**
     * The amounts are boxed so that reset can clear them to null; the int getters unbox them and
     * throw NullPointerException while they are null.
     */
    private Integer maximumLoginAttempts;
    private Integer timeInterval;
    private String timeIntervalUnit;
    private Integer blockDuration;
    private String blockDurationUnit;
    private String appliesToUsers;

    /**
     * A value of -1 marks the cached duration as stale, and getTimeIntervalMillis or
     * getBlockDurationMillis fills it on the next call.
     */
    private long timeIntervalMillis = -1;
    private long blockIntervalMillis = -1;
    /**
     * The properties file is resolved through Resources from the server home directory; its
     * edit.accountLock.enable key records whether the prod defaults have already been applied.
     */
    private File configFile;
	private Resources resources = null;

    public AccountLockingSetting() {
    	resources = new Resources(Server.getHomeDir(), true);
    	configFile = resources.getConfigFile("secureDefaultConfigSettings.properties");
    }

    public boolean isEnabled() {
    	return isEnabled;
    }
    
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getMaximumLoginAttempts() {
    	return maximumLoginAttempts;
    }
    
    public void setMaximumLoginAttempts(int maximumLoginAttempts) {
    	this.maximumLoginAttempts = maximumLoginAttempts;
    }
    
    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
    	this.timeInterval = timeInterval;

    	// Reset timeIntervalMillis since it needs to be calculated after the new value is set
        timeIntervalMillis = -1;
    }

    public String getTimeIntervalUnit() {
        return timeIntervalUnit;
    }

    public void setTimeIntervalUnit(String timeIntervalUnit) {
        this.timeIntervalUnit = timeIntervalUnit;
    }

    public int getBlockDuration() {
        return blockDuration;
    }

    public void setBlockDuration(int blockDuration) {
        this.blockDuration = blockDuration;

        // Reset blockIntervalMillis since it needs to be calculated after the new value is set
        blockIntervalMillis = -1;
    }

    public String getBlockDurationUnit() {
        return blockDurationUnit;
    }

    public void setBlockDurationUnit(String blockDurationUnit) {
        this.blockDurationUnit = blockDurationUnit;
    }

    public String getAccountLockingAppliesTo() {
        return appliesToUsers;
    }

    public void setAccountLockingAppliesTo(String accountLockingAppliesTo) {
    	appliesToUsers = accountLockingAppliesTo;
    }

    /**
     * Every field is loaded from the IData key of the same name. appliesToUsers accepts only
     * allUsersExceptPredefinedUsers or allUsers; a missing value or any other value, such as
     * "someUsers", becomes allUsersExceptPredefinedUsers.
     */
    public void setIData(IData data) {
    	IDataMap map = new IDataMap(data);

    	isEnabled = map.getAsBoolean("isEnabled");
        maximumLoginAttempts = map.getAsInteger("maximumLoginAttempts");
        timeInterval = map.getAsInteger("timeInterval");
        timeIntervalUnit = map.getAsString("timeIntervalUnit");
        blockDuration = map.getAsInteger("blockDuration");
        blockDurationUnit = map.getAsString("blockDurationUnit");

        String appliesToUsers = map.getAsString("appliesToUsers","allUsersExceptPredefinedUsers");
        if ("allUsersExceptPredefinedUsers".equals(appliesToUsers) ||
            "allUsers".equals(appliesToUsers)
        ) {
            this.appliesToUsers = appliesToUsers;
        } else {
            this.appliesToUsers = "allUsersExceptPredefinedUsers";
        }

        // Reset calculated values since they need to be calculated after the new values are set
        timeIntervalMillis = -1;
        blockIntervalMillis = -1;
    }

    /**
     * Besides exporting the settings, this enforces profile defaults. Under prod with the stored
     * flag not true, the fields are overwritten with the production policy and the flag is written
     * as true, so the defaults are forced only once. Under dev with the flag true, reset runs and
     * the flag is written back as false. Any other profile leaves the fields as they are.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
		Properties prop = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean accountEditInProd = false;

		if (!Strings.isEmpty(Server.securityProfile) && ("prod".equalsIgnoreCase(Server.securityProfile) || "dev".equalsIgnoreCase(Server.securityProfile))) {
			/*check account lock is modified already for prod/dev security profile*/
			if (configFile.exists()) {
				// A read failure is only printed, which leaves accountEditInProd false;
				// Boolean.valueOf also gives false for a missing key, so a fresh file counts as
				// not yet edited.
				try {
					fis = new FileInputStream(configFile.getAbsoluteFile());
					prop = new Properties();
					prop.load(fis);
					accountEditInProd = Boolean.valueOf(prop.getProperty("edit.accountLock.enable"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Production policy: 5 failed attempts within 8 minutes block the account for 5 minutes,
		// for all users except the predefined ones.
		if(!Strings.isEmpty(Server.securityProfile) && ("prod".equalsIgnoreCase(Server.securityProfile)) && (!accountEditInProd)) {
			/*Update account lock settings with defaults for production setup*/
			isEnabled = true;
			maximumLoginAttempts = 5;
			timeInterval = 8;
			timeIntervalUnit="Minutes";
			blockDuration = 5;
			blockDurationUnit= "Minutes";
			appliesToUsers = "allUsersExceptPredefinedUsers";		

				// Once the flag is stored as true, later calls under prod keep whatever values are
				// then set instead of reapplying these defaults.
				try {
					fos= new FileOutputStream(configFile.getAbsolutePath());
					prop.setProperty("edit.accountLock.enable", "true");
					prop.store(fos, "Update edit value");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		// Moving to dev after the prod defaults were applied clears the policy and sets the flag
		// to false, so a later return to prod applies the production defaults again.
		if ( (!Strings.isEmpty(Server.securityProfile))&&("dev".equalsIgnoreCase(Server.securityProfile) && (accountEditInProd))) 
			{	
				/*Set Account Locking default values for development setup */
					reset();		
				try {
					fos= new FileOutputStream(configFile.getAbsolutePath());
					prop.setProperty("edit.accountLock.enable", "false");
					prop.store(fos, "Update edit value");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			getIData(map);
            map.put("appliesToUsers", appliesToUsers != null ? appliesToUsers : "allUsersExceptPredefinedUsers");

        return map.getIData();
    }

    /**
     * Copies each field into map under its own name, and appliesToUsers falls back to
     * allUsersExceptPredefinedUsers when null. After reset, the numeric entries are null.
     */
    private void getIData(IDataMap map) {
    	map.put("isEnabled", Boolean.valueOf(isEnabled));
        map.put("maximumLoginAttempts", maximumLoginAttempts);
        map.put("timeInterval", timeInterval);
        map.put("timeIntervalUnit", timeIntervalUnit);
        map.put("blockDuration", blockDuration);
        map.put("blockDurationUnit", blockDurationUnit);
        map.put("appliesToUsers", appliesToUsers != null ? appliesToUsers : "allUsersExceptPredefinedUsers");
    }

    /**
     * Returns to a disabled policy with no amounts or units, so both millisecond getters report 0
     * until new values are loaded.
     */
    public void reset() {
    	isEnabled = false;

        maximumLoginAttempts = null;
        timeInterval = null;
        timeIntervalUnit = null;
        blockDuration = null;
        blockDurationUnit = null;

    	timeIntervalMillis = -1;
    	blockIntervalMillis = -1;

    	appliesToUsers = "allUsersExceptPredefinedUsers";
    }

    /**
     * Calculate and return the time interval in milliseconds
     */
    public long getTimeIntervalMillis() {
    	// An unset interval yields 0 instead of unboxing null.
    	if (timeInterval == null) {
    		return 0;
    	}

    	// The value is computed once and reused until a setter or setIData sets the cache back to
    	// -1. For example, 8 with unit Minutes gives 60000 * 8 = 480000.
    	if (timeIntervalMillis < 0) {
            long multiplier = getMultiplier(timeIntervalUnit);

            timeIntervalMillis = multiplier * timeInterval;
    	}

    	return timeIntervalMillis;
    }

    /**
     * Calculate and return the block interval in milliseconds
     */
    public long getBlockDurationMillis() {
    	if (blockDuration == null) {
    		return 0;
    	}

    	// For example, 5 with unit Hours gives 3600000 * 5 = 18000000, which stays cached until
    	// the amount changes.
    	if (blockIntervalMillis < 0) {
            long multiplier = getMultiplier(blockDurationUnit);

            blockIntervalMillis = multiplier * blockDuration;
    	}

    	return blockIntervalMillis;
    }

    /**
     * Convenience method to return factor to convert from minutes/hours/days to milliseconds
     */
    private long getMultiplier(String unit) {
        // Units match case-insensitively; a null or unknown unit returns 0, which makes the
        // derived duration 0.
        if ("Minutes".equalsIgnoreCase(unit)) {
            return 60000L;
        } else if ("Hours".equalsIgnoreCase(unit)) {
            return 3600000L;
        } else if ("Days".equalsIgnoreCase(unit)) {
            return 86400000L;
        }

        return 0;
    }
}
