package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

/**
 * Description
 * <ul>JNDIConfigurationIO</ul>
 * <ul>
 * This class contains functionality to read data in from .properties files, and store data to .properties files,
 * for a JNDI configuration.
 * </ul>
 */
public class JNDIConfigurationIO
{
    /**
     * The separator comes from the running platform, so the directory paths built here match the
     * host file system.
     */
    private static final String fs = System.getProperty("file.separator");
    private static final String JNDI_PREFIX = "jndi_";
    private static final String PROPERTIES_EXTENSION = ".properties";
    private String jndiConfigFile;

    /**
     * Constructor 
     */
    public JNDIConfigurationIO()
    {
        this(Server.getHomeDir());
    }
    
    /**
     * Constructor 
     */
    public JNDIConfigurationIO(File rootDir)
    {
    	// The path ends with a separator because deleteJNDIPropertiesFile appends the file name to
    	// it by plain string concatenation.
    	jndiConfigFile  = rootDir + fs + "config" + fs + "jndi" + fs;
    }

    /**
     * Creates a new .properties file for the specified JNDI configuration 
     * in config/jndi folder, using the name:
     *     jndi_<jndiName>.properties
     * 
     * @param jndiName
     * @param prop
     * @throws Exception
     */
    void storeJNDIPropertiesFile(String jndiName, Properties prop, String description) throws Exception
    {
    	// Ensure directory exists
        File path = new File(this.jndiConfigFile);
        // Only the last directory level is created, and the result of mkdir is not checked, so a
        // missing parent shows up later as a failed file open.
        if (!path.exists())
            path.mkdir();
        
		// The file name is jndi_<jndiName>.properties, so an alias "prod" maps to
		// jndi_prod.properties.
		File f = new File(path, JNDI_PREFIX + jndiName + PROPERTIES_EXTENSION);
        // An existing file is never overwritten; callers that replace an alias delete the old file
        // first.
        if (f.exists()) 
			throw new JNDIConfigurationException(JNDIBundle.FILE_ALREADY_EXISTS, jndiName);
		else
        {
			// The description is written into the caller's Properties object, so the caller's
			// object gains this key as well.
			prop.setProperty(JNDIConfigurationManager.JNDI_DESCRIPTION, description);
			
			FileOutputStream fos = null; 
			try
            {
				fos = new FileOutputStream(f);
			}
            catch (IOException e)
            {
				// Any failure to open the stream is reported as an already-existing file.
				throw new JNDIConfigurationException(JNDIBundle.FILE_ALREADY_EXISTS, jndiName);
			}
			try
            {
			    prop.store(fos, "JNDI properties for " + jndiName);	    				
			}
            finally
            {
			    // The stream is closed even if store throws, so a failed write does not leave the
			    // file handle open.
			    fos.close();  
			}
		}	
    }

    /**
     * Returns the name of the file being used to store the JNDI alias data.
     * 
     * @param jndiName
     * @return File
     */
    public static File getJNDIAliasFile(String jndiName) {
        // This path always comes from the server home directory, not from the root directory given
        // to the constructor.
        File path = new File(Server.getHomeDir() + fs + "config" + fs + "jndi" + fs);
        return new File(path, JNDI_PREFIX + jndiName + PROPERTIES_EXTENSION);        
    }
    
    /**
     * Removes the .properties file for the specified JNDI configuration
     * 
     * @param jndiName
     * @throws Exception
     */
    void deleteJNDIPropertiesFile(String jndiName) throws Exception
    {
		// The name is built by concatenation here, which is why jndiConfigFile must end with a
		// separator.
		File f = new File(jndiConfigFile + JNDI_PREFIX + jndiName + PROPERTIES_EXTENSION);
		if (!f.exists()) 
			throw new JNDIConfigurationException(JNDIBundle.FILE_DOES_NOT_EXIST, f.getAbsolutePath());
		else
        {
			if (!f.delete()) 
				throw new JNDIConfigurationException(JNDIBundle.UNABLE_TO_DELETE_FILE, f.getAbsolutePath());
        } 
    }
    
    /**
     * Retrieves an array of all the jndi files found in config/jndi.
     * 
     * @return String[]
     */
    String[] getJNDIFileNames()
    {
		File path = new File(this.jndiConfigFile);		
		// Returns null when the directory is missing or cannot be listed; parseJNDIFiles checks
		// for that.
		return (path.list(new JNDIFilenameFilter()));	

    }

    /**
     * Reads data from the specified file into a Properties object.  The Properties 
     * object is then returned.
     *  
     * @param jndiFileName
     * @return Properties
     * @throws Exception
     */
    Properties loadJNDIPropertiesFile(String jndiFileName) throws Exception
    {
    	FileInputStream fis;
		Properties p = new Properties();
        File f = new File(this.jndiConfigFile, jndiFileName);
		// A directory with a matching name counts as not found, just like a missing file.
		if (f.exists() && f.isFile())
        {
			try
            {
				fis = new FileInputStream(f);
			    p.load(fis);
			    // The stream is closed only when load succeeds; an IOException skips the close and
			    // is reported as file not found.
			    fis.close();
			}
            catch (IOException e)
            {
				throw new JNDIConfigurationException(JNDIBundle.FILE_NOT_FOUND, jndiFileName);
			}
			
			// A file with no entries is rejected, so an alias always has at least one property
			// once it is loaded.
			if (p.isEmpty())
				throw new JNDIConfigurationException(JNDIBundle.INVALID_PROPERTIES_FILE, "jndifile");
		}
        else
        {
			throw new JNDIConfigurationException(JNDIBundle.FILE_NOT_FOUND, jndiFileName);	
		}
		
		return p;
    }
	
    /**
     * This class creates a file filter for .properties files that start with "jndi_".
     */
	private class JNDIFilenameFilter implements FilenameFilter 
	{
		String startsWith = JNDI_PREFIX;
		String endsWith = PROPERTIES_EXTENSION;
        
		public boolean accept(File dir, String name) 
        {
			// Matching is case sensitive, and both prefix and extension are required, so
			// "jndi_a.props" is skipped.
			return (name.startsWith(startsWith) && name.endsWith(endsWith));
		}
	}

}
