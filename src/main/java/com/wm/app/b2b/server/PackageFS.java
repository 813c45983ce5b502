package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of PackageStore using the filesystem.
 */

public class  PackageFS extends PackageStore {

	private static final boolean debug = false;

	/**
     * Error code.
     */
	public static final int PCKGES0018 = 18;
    
	/**
     * Error code.
     */
	public static final int SHOW_ERROR = 19;
	
	/**
     * Error code.
     */
	public static final int UNABLE_TO_READ_NDF = 20;
	    
	/**
     * Error code.
     */
	public static final int PCKGES0021 = 21;
	
	/**
     * origin location of the java source files for package
     */
	public static final String CODE_SOURCE_PATH = "code" + File.separator + "source";

	/**
     * origin location of the generated class files for a package
     */
	public static final String CODE_CLASSES_PATH = "code" + File.separator + "classes";
	
	/**
	 * Where we want the NDF file stored? xml, json, or bin
	 */
	private String ndfStorageType = System.getProperty("watt.package.storageType.ndf", "xml").trim().toLowerCase();

    /* resources */
    Resources gResources = null;

    /**
     * Standard constructor.
     * 
     * @param name the package name
     */
    public PackageFS (String name) {
	gName = name;
	Resources res = Server.getResources();
	init(name, res);
    }
    
    /**
     * Constructor for when resources has already been looked up.
     * 
     * @param name the package name
     * @param res the resources to use
     */
    public PackageFS (String name, Resources res) {
	gName = name;
	init(name, res);
    }

    /**
     * Constructor for a package given its directory.
     * 
     * @param packageName the package name
     * @param packageFile the package directory
     */
    public PackageFS (String packageName, File packageFile) {
	gName = packageName;
	init(packageFile);
    }


    private void init (String name, Resources res) {
	rootDir			= res.getRootDir();
	pkgDir		= res.getPackageDir(name);
	nsDir		= res.getPackageNSDir(name);
	codeDir		= res.getPackageCodeDir(name);
	classDir	= res.getPackageClassDir(name);
	srcDir		= res.getPackageSourceDir(name);
	cfgDir		= res.getConfigDir();
	gResources	= res;
    }


    /**
     * Used when no Resources is given. It leaves rootDir and gResources null, so
     * cleanupFiles(NSName) and cleanupFiles(NSGRPCDescriptor) would throw on an instance built
     * this way.
     */
    private void init (File packageFile) {
	this.pkgDir		= packageFile;

	this.nsDir		= new File(pkgDir, "ns");
	this.codeDir		= new File(pkgDir, "code");
	this.classDir		= new File(codeDir, "classes");
	this.srcDir		= new File(codeDir, "source");
	this.cfgDir		= new File(pkgDir, "config");
    }


    /**
     * PackageFS has no data to cleanup on shutdown
     */
    public void shutdown () {
    }

    
    /**
     * Returns an indicator whether a node's description (both ndf and idf) can
     * be written.
     *
     * @param 	name 	the node to check
     * @return 	boolean	true iff node can be written
     */
    public boolean canWrite (NSName name) {
	File subdir = getNodePath(name);
	File df;
	if (name.isInterface()) {
	    df = new File(subdir, "node.idf");
	}
	else {
	    df = new File(subdir, "node.ndf");
	}
	// A file that does not exist yet counts as writable, so new nodes pass this check.
	return !df.exists() || df.canWrite();
    }



    /**
     * Updates a description for a node. Takes the name argument, determines the
     * directory for the description based on the name, and stores the
     * description in the directory using the NDF or IDF filename.
     *
     * @param 	name 	the node
     * @param	content	the description content
     * @throws	IOException if there's an error saving the information
     * @hierarchy
     */
    public void updateDescription (NSName name, IData content) throws IOException {
	File subdir = getNodePath(name);
	
	// A null subdir is passed on unchanged, so the file lands relative to the working directory.
	if (subdir != null && !subdir.exists()) {
		subdir.mkdirs();
	}
		
	Name node = name.getNodeName();
    try {
		if (name.isInterface()) {
			final File df = new File(subdir, "node.idf");
			final XMLCoder xmlCoder = new XMLCoder();
			xmlCoder.writeToFile(df, Values.use(content) );
		} else {
			writeNDF ( subdir, content, ndfStorageType );
		}
	} catch (Exception e) {
		JournalLogger.logError(PCKGES0018, 28);
		JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
		Server.logError(e);
		// Other exceptions are only logged and not rethrown, so the caller sees success even
		// though nothing was written.
		if (e instanceof IOException) {
			throw (IOException) e;
		}
	}
    }
    
    /**
     * Deletes a description for a node.  Takes the name argument, determines
     * the directory for the description based on the name, and removes the
     * description from that directory using the NDF or IDF filename.
     * <p>
     * If the interface has the same name as a folder then capture 
     * just the .idf file, so that the folder is not backed-up.
     *
     * @param 	name 	the node
     * @hierarchy
     */
    public void deleteDescription (NSName name) {
	File subdir = getNodePath(name);
	if (subdir != null) {
	    Name node = name.getNodeName();

	    File df, nf;
	    // A node and an interface with the same name share one directory, holding node.ndf and
	    // node.idf. When the other file is present only this file is removed, so the other
	    // description survives.
	    boolean canDeleteSubdir = true;
	    if (name.isInterface()) {
		df = new File(subdir, "node.idf");
		nf = new File(subdir, Strings.cat("node.idf", ".bak"));
		// resolve the backward interface compatibility
		File test = new File(subdir, "node.ndf");
		if(test.exists()) 
			{
			//This is a IDF for an existing NDF
			canDeleteSubdir = false;
			}
	    }
	    else {
		df = new File(subdir, "node.ndf");
		nf = new File(subdir, Strings.cat("node.ndf", ".bak"));
		// resolve the backward interface compatibility
		File test = new File(subdir, "node.idf");
		if(test.exists()) 
			{
			//This is a NDF for an existing IDF
			canDeleteSubdir = false;
			}
	    }

	    // Only one .bak generation is kept. Any older backup is removed first because renameTo
	    // will not replace an existing target on every platform.
	    if (nf.exists()) {
		nf.delete();
	    }
	    

	    if (PackageManager.backupNodes()) {
		df.renameTo(nf);
	    }
	    else {	
		if (canDeleteSubdir) {
			// This removes the whole node directory, including data written by addToNode, not just
			// the description file.
			Files.rmrf(subdir);
		} else {
			df.delete();		
		}
	    }
	}
    }



    /**
     * Returns an indicator whether a node directory for a description exists
     * given the namespace name.
     * 
     * @param 	name 	the namespace name to check
     * @return 	boolean	true iff the exact directory exists
     * @hierarchy
     */
    public boolean descriptionPathExists (NSName name) {
	boolean exists = false;

	File subdir = getNodePath(name);
	if (subdir != null) {
	    try {
		Name ifc = name.getInterfaceName();
		String rpath = ifc.toString().replace('.', File.separatorChar);
		String cpath = subdir.getCanonicalPath();
		// This checks that the resolved directory really ends with the interface path. A link or
		// case-folding file system that maps it elsewhere counts as absent. For a.b:c the
		// interface path a.b becomes a/b on Unix.
		exists = subdir.exists() && cpath.endsWith(rpath);
	    }
	    catch (Exception e) {
		exists = false;
	    }
	}

	return exists;
    }

    

    /**
     * Returns an indicator whether an NDF or IDF description given a namespace
     * name exists.  Where the description is for a node in the tree, the
     * presence of its NDF file indicates that it exists.  Where the description
     * is for an interface, the presence of its IDF file indicates that it
     * exists.
     * 
     * @param 	name 	the namespace name to check
     * @return 	boolean	true iff the node or interface exists
     * @hierarchy
     */
    public boolean descriptionExists (NSName name) {
	File subdir = getNodePath(name);
	if (subdir == null) {
	    return false;
	}

	boolean exists = false;
	Name node = name.getNodeName();
	File df;
	if (name.isInterface()) {
	    df = new File(subdir, "node.idf");
	}
	else {
	    df = new File(subdir, "node.ndf");
	}

	exists = df.exists();
            
	return exists;
    }

    

    /**
     * Returns the description for a node or interface given a namespace name.
     * Resolution is based on namespace name's type: node or interface.
     * <p>
     * A null value is returned if the node is not found.
     * 
     * @param 	name 	the node
     * @return 	IData	the requested description, or null if not found
     * @hierarchy
     */
    public IData getDescription (NSName name) {
	IData rvals = null;
		
	File subdir = getNodePath(name);
	File binFile = null;
	if (subdir != null) {
	    Name node = name.getNodeName();

	    File df;
	    if (name.isInterface()) {
		df = new File(subdir, "node.idf");
	    }
	    else {
		df = new File(subdir, "node.ndf");
		binFile = new File(subdir, "node.bin");
		// Readers trust the markers first. Without a marker the file is tried as XML, then JSON,
		// then binary, and the format that parses is recorded by creating its marker, so later
		// reads go straight to it.
		if(df.exists()) { // No need to log error 
			if(binFile.exists()){	
				return readBinary(df);
			}
			if(new File(subdir, "node.json").exists()){
				return readJson(df);
			}
			try {
				return new XMLCoder().readFromFile(df);
			}catch(Exception e){
				try{
					final IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
					IData rvalJson = jsonCoder.readFromFile(df);
					new File(subdir, "node.json").createNewFile();
					return (IData)rvalJson;
				}catch(Exception ae){
					try{
						final IDataBinCoder binCoder = new IDataBinCoder();
						IData rvalBin = binCoder.readFromFile(df);
						new File(subdir, "node.bin").createNewFile();
						return (IData)rvalBin;
					}catch(Exception be){
						JournalLogger.logError(UNABLE_TO_READ_NDF, 28);
						JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
						Server.logError(e);
					}
				}

			}
				
		}
	    }
	
			
		// Only interfaces reach this with a file to read, because every node.ndf case above has
		// already returned. A node.ndf that fails all three coders falls through and yields null.
		if (df.exists()){
			try {
				XMLCoder xmlCoder = new XMLCoder();
				rvals = xmlCoder.readFromFile(df);
			} catch (Exception e) {
				JournalLogger.logError(UNABLE_TO_READ_NDF, 28);
				JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
				Server.logError(e);
		    }
		}   
			
	}
    	return rvals;
    }

    

    /**
     * Add arbitrary data to a node. Takes the name argument, determines the
     * directory for the description based on the name, and stores the
     * description in the directory using the filename provided.
     *
     * @param 	name 	the node
     * @param	fname	the filename to use
     * @param	content	the data content
     * @throws	IOException if there's an error saving the information
     * @hierarchy
     */
    public void addToNode (NSName name, String fname, IData content) throws IOException {
        File subdir = getNodePath(name);
	
	if (subdir != null && !subdir.exists()) {
		subdir.mkdirs();
	}
		
	File datafile = new File(subdir, fname);
	try {
		// node.ndf must go through writeNDF so the configured storage type and its marker files
		// stay in step. Any other name is always written as XML.
		if ( fname.equals("node.ndf") ) {
			writeNDF(subdir, content, ndfStorageType);
		}else {
			XMLCoder xmlCoder = new XMLCoder();
			xmlCoder.writeToFile(datafile, Values.use(content) );
		}
	} catch (Exception e) {
		JournalLogger.logError(PCKGES0021, 28);
		JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
		Object[] args = { datafile.getCanonicalPath() , name.getFullName() };
		throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.UNABLE_SAVE_FILE, "", args);
	}
    }
    
    
    /**
     * Deletes data for a node.  Takes the name argument, determines
     * the directory for the data based on the name, and removes the
     * data from that directory using the filename provided.
     *
     * @param 	name 	the node
     * @param	fname	the filename to delete
     * @hierarchy
     */
    public void deleteFromNode (NSName name, String fname) {
        File subdir = getNodePath(name);
	if (subdir != null) {
		File datafile = new File(subdir, fname);
		File bakfile = new File(subdir, Strings.cat(fname, ".bak"));
	
		if (bakfile.exists())
			bakfile.delete();
			
		// Deleting here only moves the file to fname.bak. A later call for the same name discards
		// that backup first.
		datafile.renameTo(bakfile);
	}
	subdir = null;
    }

    

    /**
     * Returns the data from a file given a namespace name and filename.
     * <p>
     * A null value is returned if the file is not found.
     * 
     * @param 	name 	the node
     * @param	fname	the filename to user
     * @return 	IData	the requested data, or null if not found
     */
    public IData getFromNode (NSName name, String fname) {
    	try {
    		// getNodePath may return null. new File(null, fname) then resolves fname against the
    		// working directory, not a package.
    		File datafile = new File(getNodePath(name), fname );
			XMLCoder xmlCoder = new XMLCoder();
			File binFile = new File(getNodePath(name), "node.bin" );
			File jsonFile = new File(getNodePath(name), "node.json" );
			// The format markers only apply when fname is node.ndf. Other files always take the
			// XML, then JSON, then binary chain, which can create node.bin or node.json beside
			// them as a side effect.
			if(fname.equals("node.ndf") && binFile.exists()){	
			IData rvalBin = readBinary(datafile);
			return rvalBin;
			}
			if(fname.equals("node.ndf") && jsonFile.exists()){
				final IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
				return jsonCoder.readFromFile(datafile);
			}			
			try{
				return xmlCoder.readFromFile(datafile);	
			}catch(Exception e){
				try{
					final IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
					IData rvalJson = jsonCoder.readFromFile(datafile);
					jsonFile.createNewFile();
					return (IData)rvalJson;
				}catch(Exception ae){
					// If binary decoding also fails, the exception reaches the outer catch, so an
					// unreadable or missing file returns null, not an error.
					final IDataBinCoder binCoder = new IDataBinCoder();
					IData rvalBin = binCoder.readFromFile(datafile);
					binFile.createNewFile();
					return (IData)rvalBin;
				}
			}      
    	}catch (Exception e) {
    		return null;
    	}	
    }
    
    /**
     * Return the file pathname associated with a node.
     *
     * If node is in the tree, the file path points to it's
     * parent directory, as specified by it's NSName.  If
     * the node is an interface, the file path points to it's directory.
     *
     * Again, node DOES NOT need to exist.
     *
     * @param name the node in question
     * @return the file path
     * @hierarchy
     */
    public File getNodePath (NSName name) {
	File subdir = null;
	
	File f = PackageManager.getNSPath(getNSDir(), name);
	if (f != null) 
	{
		Name node = name.getNodeName();
		if (name.isInterface()) 
		{
		    subdir = f;
		}		
		else
		{
			// Tree nodes live in a subdirectory named after the node under their folder's path. An
			// interface uses the path itself.
			subdir = new File(f, node.toString());
		}		
			
	}
	return subdir;
    }
    
    /**
     * Clean up generated files when node is removed.
     *
     * @param 	name  	node name used to find generated files
     * @hierarchy
     */
    public void cleanupFiles (NSName name) {
	String fname = name.getNodeName().toString();
	File sdir = gResources.getNSNodeSourceDir(gName, name);
	File srcFile = new File(sdir, Strings.cat(fname, ".java"));

	removeFileAndParentDirs (srcFile, PackageFS.CODE_SOURCE_PATH);
	
	File cdir = gResources.getNSNodeClassDir(gName, name);
	File clsFile = new File(cdir, Strings.cat(fname, ".class"));
	
	// If package has a service which has nested classes package should delete all  nested class files
	String[] allFileList = cdir.list();
	for (int i = 0; i < allFileList.length; i++)
	{ 
		// Nested and anonymous classes compile to Outer$Inner.class, so every file containing the
		// node name followed by '$' is removed. This is a substring match, so it can also hit a
		// longer name that ends with fname.
		if((allFileList[i].indexOf(fname+'$')) != -1)
		{
			File file = new File(cdir, allFileList[i]);
			
			if(file.exists() && (!file.isDirectory()))
			{
				file.delete();
			}			
		}			
	}	
	// The main class goes last, so removing empty parent directories sees the directory after its
	// nested classes are gone.
	removeFileAndParentDirs (clsFile, PackageFS.CODE_CLASSES_PATH);
    }

    /**
     * Clean up generated files when a node is removed.
     * 
     * @param node  node used to retrieve the names of the generated files
     */

    public void cleanupFiles (NSGRPCDescriptor node)
    {
	    File pkgSourceDir = null,  pkgClassesDir = null;
	    File   sFile = null;
	    String javaFiles[] = null, classFiles[] = null;

	    javaFiles = node.getJavaFiles();
	    classFiles = node.getClassFiles();
	    		    
	    pkgSourceDir = gResources.getPackageSourceDir(node.getPackage().getName());
	    pkgClassesDir = gResources.getPackageClassDir(node.getPackage().getName());
	    
	    // These lists come from the descriptor. Null arrays would throw here.
	    for(String javaFile : javaFiles)
	    {
	    	sFile = gResources.getFile(pkgSourceDir, javaFile);
	    	removeFileAndParentDirs(sFile, CODE_SOURCE_PATH);
	    } 
	    
	    for(String classFile : classFiles)
	    {
	    	sFile = gResources.getFile(pkgClassesDir, classFile);
	    	removeFileAndParentDirs(sFile, CODE_CLASSES_PATH);
	    }	
    }
    
    /**
     * Removes a file and tries to recursively remove it's parent
     * directories if they are empty.
     * 
     * @param file      file to remove
     * @param dirStr    path ending of the parent directory to leave
     */

    protected void removeFileAndParentDirs (File file, String dirStr)
    {
        if (file.exists())
        {
            file.delete();
        }

        File dir = file.getParentFile();

        // The climb stops at the first non-empty directory or at the code/source or code/classes
        // root, so the package's own code folders are kept. A missing directory makes list()
        // return null and throw.
        while (dir != null
                && dir.list().length == 0
        	     && ! dir.toString().endsWith(dirStr))
        {
             dir.delete();
             dir = dir.getParentFile();
        }
    }
    
    /**
     * Handle the differencs in writing node.ndf depending on storage type.
     *
     * File subdir is where to write the NDF file.
     * IData data is the contents of NDF file.
     *
     */
    private void writeNDF ( File subdir, IData data, String ndfStorageType ) throws IOException{
    	
    	/*------------------------------------------------------------------------------
    	watt.package.storageType.ndf name of the configured storage type to use for the
        content of the node.ndf file. This property accepts the
        following values: bin, xml, and json, with xml being the
        default.
     	------------------------------------------------------------------------------*/ 	
    	
    	File tempBin = null;
    	File tempJson = null;
    	File datafile = new File(subdir, "node.ndf");
    	tempBin = new File( subdir, "node.bin");
    	tempJson = new File( subdir, "node.json");

    		if ( ndfStorageType.equals("bin")){
    			IDataBinCoder binCoder = new IDataBinCoder();
    			binCoder.writeToFile(datafile, data);
    			if ( tempBin.exists() == false){
    				tempBin.createNewFile();
    			}
    			if (tempJson.exists() == true){
					tempJson.delete();
    			}
    			
    		}else if ( ndfStorageType.equals("json")){
				IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
				jsonCoder.writeToFile(datafile, data);
				final File jsonFile = new File( subdir, "node.json");
				if ( jsonFile.exists() == false){
    				jsonFile.createNewFile();
    			}
				final File binFile = new File(subdir, "node.bin");
    			if ( binFile.exists() == true){
					binFile.delete();
    			}
    		}else {
        					XMLCoder xmlCoder = new XMLCoder();
        					xmlCoder.writeToFile(datafile, Values.use(data) );
        					if ( tempBin.exists() == true){
        						tempBin.delete();
        					}
        					if ( tempJson.exists() == true){
        						tempJson.delete();
        					}    			
    		}    		
    		    		
    }
    
    /**
     * Returns null on failure after logging. Unlike the other read paths, it does not try other
     * formats.
     */
    private IData readBinary(File dir){
    	IData result = null;
    	try{
			final IDataBinCoder binCoder = new IDataBinCoder();
			result = binCoder.readFromFile(dir);

		}catch(Exception e){
			JournalLogger.logError(UNABLE_TO_READ_NDF, 28);
			JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
		}		
    	return result;
    }
    
    private IData readJson(File dir){
    	IData result = null;
    	final IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
    	try{
    		result = jsonCoder.readFromFile(dir);
    		return result;
    	}catch(Exception e){
    		try {
    			// A node.json marker exists but the content did not parse as JSON, so it is read
    			// as XML and rewritten in place as JSON. After this, node.ndf on disk really
    			// matches its marker.
    			jsonCoder.writeToFile(dir, new XMLCoder().readFromFile(dir));
    			result = jsonCoder.readFromFile(dir);
    		}catch (Exception innerE) {
    			JournalLogger.logError(UNABLE_TO_READ_NDF, 28);
            	JournalLogger.logError(SHOW_ERROR, 28, e.getMessage());
    		}
    	}
    	return result;
    }
    
    /**
     * Only a case-insensitive "true" gives true. Null, empty or any other text gives false.
     */
    private boolean getBooleanFromString(String val){
    	boolean result = false;
    	if(val != null && !val.isEmpty())
		{	
    		if(val.equalsIgnoreCase("true")) {
    			result = true;
    		}
		}
    	return result;
    }
    
}
