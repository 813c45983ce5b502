/*
 * Splits a server package's Java service sources into per-method fragment files and node files,
 * rebuilds a source file from those fragments, and compiles package sources. fragment reads the
 * marked regions of a source file into a ClassInfo. writeFrags stores that ClassInfo as java.frag,
 * node.ndf and node.idf, and composite with writeClass turns those files back into source.
 * Compilation runs either the in-process javax.tools compiler or an external javac command; both
 * get a classpath built from the package, the packages it requires, server and bundle jars. main
 * maps command-line verbs onto these steps. update frags changed files and then compiles them. The
 * first nonzero compiler result is kept in exitValue, which processExitValue later turns into an
 * exit, a halt or nothing.
 */
package com.wm.app.b2b.server;

import com.talrero.is.lazyload.AssetManager;
import com.talrero.is.util.CollectionExt;
import com.talrero.is.util.MultiMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.util.ClassInfo;
import com.wm.app.b2b.util.MethodInfo;
import com.wm.app.b2b.util.Text;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.PatternFilter;
import com.wm.util.StringParser;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.template.Reporter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class NodeUtil {

	/**
	 * When true, classes are written to "tempclasses" under the package code directory, sources
	 * are read from "tempsource", both compile flags are forced to the in-process compiler, and
	 * getClassPath appends the server classpath without rewriting it.
	 */
	private boolean isGRPC = false;
	/**
	 * The three classpaths are read from system properties once, per instance; the bundle path may
	 * be null and is then filled lazily by updateBundleClasspath the first time getClassPath runs.
	 */
	private String javaClasspath = System.getProperty("java.class.path");
	private String serverClasspath = System.getProperty("wm.server.class.path");
	private String bundleClasspath  = System.getProperty("wm.server.bundle.class.path");
	public static final String SYS_PROP_KEEP_ORIGINAL_SERVICENAME = "watt.frag.keep.original.servicename";
	/**
	 * Read once when the class loads; an unset property gives false. When true, fragment names the
	 * input and output records after the method alone instead of adding "Input" or "Output".
	 */
	private static final boolean keepServicename = Boolean.valueOf(Config.getProperty(SYS_PROP_KEEP_ORIGINAL_SERVICENAME));
	static final String pathSeparator = File.pathSeparator;
	// This file encoding will be used to compile java file.
	static String javaFileEncoding = null;
	/**
	 * Set by the static block below; it decides whether paths and classpaths are wrapped in double
	 * quotes on external compile command lines.
	 */
	static boolean isOsWindows  = false;
	
	/**
	 * Used by getOnePackageClassPath to pick only .jar and .zip files out of a package's jars
	 * directory.
	 */
	private static PatternFilter JARZIPFILTER = new PatternFilter();

	
    static {
        JARZIPFILTER.addPattern( "*.jar" );
        JARZIPFILTER.addPattern( "*.zip" );
        String osName  = System.getProperty("os.name");
        osName         = osName.toUpperCase();
        // Any os.name containing "WIN" after upper-casing counts as Windows.
        if ( osName.indexOf("WIN") != -1 ) {
            isOsWindows = true;
        }
        
    }
	
	/**
	 * args[0] is the server root and args[1] the verb; each verb needs an exact argument count,
	 * otherwise usage prints help and exits with status 1. For example "root make MyPkg extra.jar"
	 * has four arguments, so extra.jar is merged into the classpath and only changed sources are
	 * compiled.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2)
			usage("jcode");

		String cmd = args[1];
		File sroot = new File(args[0]);
		if (!sroot.exists())
			throw new FileNotFoundException("Invalid server root: '" + sroot + "'");

		NodeUtil instance = new NodeUtil(sroot);
		instance.setVerbose(2);
		instance.log("cmd:'" + cmd + "'");
		instance.log("classpath:'" + instance.javaClasspath + "'");
		// "-gui" with no further arguments does nothing here but still reaches processExitValue
		// below.
		if (cmd.equals("-gui") && (args.length == 2)) { // -gui takes no action
		} else if (cmd.equals("frag") && (args.length == 4))
			instance.frag(args[2], NSName.create(args[3]));
		else if (cmd.equals("fragall") && (args.length == 3))
			instance.fragall(args[2]);
		else if (cmd.equals("update") && (args.length == 4)) {
			// concatClasspaths keeps the first occurrence of each entry, so an extra path already
			// on the classpath is not repeated.
			instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
			instance.log("classpath:'" + instance.javaClasspath + "'");
			instance.update(args[2]);
		} else if (cmd.equals("update") && (args.length == 3))
			instance.update(args[2]);
		else if (cmd.equals("upall")) {
			if (args.length < 2)
				usage("jcode");
			else {
				// The list is copied so that subList can view every argument after the verb.
				List<String> allArgs = new ArrayList<String>(Arrays.asList(args));
				List<String> cmdArgs = allArgs.subList(2, allArgs.size());
				List<String> skippedPackages = new ArrayList<String>();
				for (int idx = 0; idx < cmdArgs.size(); idx++) {
					String cmdArg = cmdArgs.get(idx);
					// "--skip" consumes the next argument as a comma-separated package list, and a
					// later "--skip" replaces an earlier one. Every other argument is added to the
					// classpath. For example "upall a.jar --skip P1,P2" adds a.jar and skips P1
					// and P2.
					if (cmdArg.equals("--skip")) {
						idx++;
						if (idx < cmdArgs.size()) {
							String[] toSkip = (cmdArgs.get(idx)).split(",");
							skippedPackages = Arrays.asList(toSkip);
						} else {
							usage("jcode");
						}
					} else {
						instance.javaClasspath = concatClasspaths(instance.javaClasspath, cmdArg);
						instance.log("classpath:'" + instance.javaClasspath + "'");
					}
				}
				instance.upall(skippedPackages);
			}
		} else if (cmd.equals("comp") && (args.length == 4)) {
			String pkg = args[2];
			NSName node = NSName.create(args[3]);
			// A node name that is not an interface name is replaced by its interface name before
			// its fragments are composited and written back to the source file.
			if (!node.isInterface())
				node = node.getInterfaceNSName();
			ClassInfo info = instance.composite(pkg, node);
			instance.writeClass(info, pkg, node);
		} else if (cmd.equals("make") && (args.length == 4)) {
			instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
			instance.log("classpath:'" + instance.javaClasspath + "'");
			String errs = instance.compile(args[2], true);
			if (errs != null)
				instance.log("errors = " + errs);
		} else if (cmd.equals("make") && (args.length == 3)) {
			String errs = instance.compile(args[2], true);
			if (errs != null)
				instance.log("errors = " + errs);
		} else if (cmd.equals("makeold") && (args.length == 3)) {
			// "makeold" compiles every Java file found under the package class directory tree
			// rather than the source tree, changed or not.
			String errs = instance.compile(args[2], false, true);
			if (errs != null)
				instance.log("errors = " + errs);
		} else if (cmd.equals("makeall") && (args.length == 4)) {
			instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
			instance.log("classpath:'" + instance.javaClasspath + "'");
			instance.makeall(args[2]);
		} else if (cmd.equals("makeall") && (args.length == 3)) {
			instance.makeall(args[2]);
                } else if ((cmd.equals("all") || cmd.equals("hailmary")) && (args.length == 2)) {
			instance.hailmary();
		} else if (cmd.equalsIgnoreCase("createAssets") && args.length == 3) {
		    String pkg = args[2];
            instance.createAssets(pkg);
        }else
			usage("jcode");
		// With watt.server.compile.exitOnError set to "true", a recorded compile failure ends the
		// JVM here with that failure's code.
		instance.processExitValue();
	}

	/**
	 * Prints the verb summary and always ends the JVM with status 1, so callers in main never
	 * continue after it.
	 */
	public static void usage(String app) {
		System.out.println("usage: select one of the following formats" + EOLN + " " + app
			+ " frag    <pkg> <node> // create node fragments from source" + EOLN + " " + app
			+ " comp    <pkg> <node> // composite node fragments into source" + EOLN + " " + app
			+ " make    <pkg>        // compile package's nodes (new style)" + EOLN + " " + app
			+ " makeold <pkg>        // compile package's nodes (old style)" + EOLN + " " + app
			+ " makeall <pkg>        // compile package's nodes (new & old)" + EOLN + " " + app
			+ " fragall <pkg>        // frag all nodes in specified package" + EOLN + " " + app
			+ " update  <pkg>        // compile and frag any changed nodes" + EOLN + " " + app
			+ " upall   <pkg>        // same as update for all packages" + EOLN + " " + app
			+ " all                  // frag & compile all packages (new & old)");
		System.exit(1);
	}

	/**
	 * Logging level: log prints only above 0, compileFiles names each file above 1, and
	 * doJVMToolCompile runs "java -version" above 2.
	 */
	int verbose;
	PrintWriter log;
	Resources resources;
	/**
	 * True when watt.server.compile is unset or empty; javacExec is then used only to format the
	 * command line logged after a failed in-process compile.
	 */
	boolean useJVMToolCompile = false;
	boolean useUnicodeJVMToolCompile = false;
	/**
	 * MessageFormat pattern in which {0} is the classpath, {1} the class output directory and {2}
	 * the source files with any version options.
	 */
	String javacExec;
	String javacUnicodeExec;
	/**
	 * Holds the first nonzero compiler result seen by this instance; later failures never
	 * overwrite it.
	 */
	private int exitValue = 0;
	/**
	 * Both versions stay null unless set, and a null version leaves its -source or -target option
	 * off the compiler arguments.
	 */
	private String sourceVersion = null;
	private String targetVersion = null;

	/**
	 * Only sets resources and logging; the javac templates stay null and both in-process flags
	 * stay false.
	 */
	public NodeUtil(Resources resources) {
		this.resources = resources;
		verbose = 0;
		log = new PrintWriter(System.out);
	}

	/**
	 * Throws FileNotFoundException when the root or its packages directory is missing. When
	 * watt.server.compile is unset or empty, compiles run in-process and a default javac template
	 * is used, with the platform file encoding.
	 */
	public NodeUtil(File serverRoot) throws IOException {
        if (!serverRoot.exists()) {
            throw new FileNotFoundException("Server Root '" + serverRoot + "' does not exist");
        }
        resources     = new Resources(serverRoot, false);
        if (!resources.getPackagesDir().exists()) {
            throw new FileNotFoundException("No 'packages' directory in '" + serverRoot + "'");
        }
        verbose       = 0;
        log           = new PrintWriter(System.out);
        this.javacExec = System.getProperty("watt.server.compile");
        if (this.javacExec == null || this.javacExec.equals("")) {
            this.useJVMToolCompile = true;
            this.javacExec         = "javac -g -encoding " + EncUtil.getFileEncoding() + " -classpath {0} -d {1} {2}";
        }
        // The Unicode setting is chosen apart from the default one, so default-encoding files can
        // go to an external javac while Unicode files are compiled in-process, or the other way
        // round.
        this.javacUnicodeExec = System.getProperty("watt.server.compile.unicode");
        if (this.javacUnicodeExec == null || this.javacUnicodeExec.equals("")) {
            this.useUnicodeJVMToolCompile = true;
            this.javacUnicodeExec         = "javac -g -encoding Unicode -classpath {0} -d {1} {2}";
        }
    }
	
	/**
	 * A gRPC instance always compiles in-process with the default templates, whatever the compile
	 * properties say.
	 */
	public NodeUtil(File serverRoot, boolean isGRPC) throws IOException {		
	    this(serverRoot);
        this.isGRPC           = isGRPC;
        if (isGRPC) {
            this.useJVMToolCompile = true;
            this.javacExec         = "javac -g -encoding " + EncUtil.getFileEncoding() + " -classpath {0} -d {1} {2}";
            this.useUnicodeJVMToolCompile = true;
            this.javacUnicodeExec         = "javac -g -encoding Unicode -classpath {0} -d {1} {2}";
        }
	}

    /**
     * Returns false when no compile has failed. Otherwise it exits the JVM if
     * watt.server.compile.exitOnError is "true", and else returns whether
     * watt.server.compile.haltOnError is "true"; upall stops at the first package for which it
     * returns true.
     */
    public boolean processExitValue() {
        if (exitValue == 0) {
            return false;
        }
        if ("true".equals(System.getProperty("watt.server.compile.exitOnError"))) {
            System.exit(exitValue);
        }
        return "true".equals(System.getProperty("watt.server.compile.haltOnError"));
    }

	public void setVerbose(int lvl) {
		verbose = lvl;
	}

	/**
	 * Redirects logging to the given writer and raises the level to 2, so individual compiled
	 * files are also listed.
	 */
	public void setVerbose(Writer log) {
		verbose = 2;
		this.log = new PrintWriter(log);
	}

	public void setSourceVersion(String sourceVersion) {
		this.sourceVersion = sourceVersion;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	/**
	 * Null messages are ignored, so callers can pass a compile result that may be null; each line
	 * is flushed at once.
	 */
	public void log(String msg) {
		if (verbose > 0 && msg != null) {
			log.println(msg);
			log.flush();
		}
	}

	/**
	 * Frags and then fully compiles every package in the order resources lists them, with no
	 * dependency sorting.
	 */
	public void hailmary() throws IOException {
		String[] pkgs = resources.getPackageList();
		for (String pkg : pkgs) {
			log(" *** package: " + pkg + " ***");
			fragall(pkg);
			makeall(pkg);
		}
	}
	
	/**
	 * this method sorts the Service Packages present in IS, based on their service package dependency.
	 */
	public List<String> sortPackages(List<String> packages) {
		MultiMap<String, String> reqlist = new MultiMap<String, String>();
		for (String pkg : packages) {
			Manifest mani = null;
			try {
				mani = getManifest(pkg);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.out);
				continue;
			}
			
			// A missing manifest also yields no requirements.
			java.util.List reqs = mani == null ? null : mani.getRequires();
			if (reqs != null) {
				for (Iterator rit = reqs.iterator(); rit.hasNext();) {
				
					// consult the require record
					Manifest.Requires req = (Manifest.Requires) rit.next();
					String dep = req.getPackage();
					reqlist.put(pkg, dep);
				}
			}
		}

		// topological sort to find the compile order
		List<String> unsorted = new ArrayList<String>(packages);
		// Each pass moves every package whose requirements are all already sorted. For input [A,
		// B] where A requires B, pass one skips A and takes B, and pass two takes A, giving [B,
		// A]. A requirement that is not in the input list is never sorted, so its dependents are
		// left for the fallback below.
		List<String> sorted = new ArrayList<String>();
		while(unsorted.size() > 0) {
			boolean sortedPackage = false;
			for(Iterator<String> uit = unsorted.iterator(); uit.hasNext(); ) {
				String pkg = uit.next();
				@SuppressWarnings("unchecked")
				Collection<String> deps = (Collection<String>) reqlist.get(pkg);
				
				// A null collection means the package declared no requirements.
				if (deps != null && !sorted.containsAll(deps)) // not all dependencies met
				{
					continue;
				} 
				
				sorted.add(pkg);
				uit.remove();
				sortedPackage = true;
			}

			// A pass that moves nothing means a cycle or an unknown requirement; the rest are
			// appended in input order rather than looping forever.
			if (!sortedPackage) { // unsolvable dependencies; append the remaining packages as they are
				log(" *** unresolved dependency; compilation problems are possible");
				sorted.addAll(unsorted);
				break;
			}
		}
		
		return sorted;
	}
	
	/**
	 * Updates packages in dependency order. A skipped name must match a package name exactly, and
	 * an exception in one package is only logged, so the loop goes on to the next one.
	 */
	public void upall(List<String> skippedPackages) throws IOException {
		String[] pkgs = resources.getPackageList();
		List<String> compileOrder = sortPackages(Arrays.asList(pkgs));
		pkgs = compileOrder.toArray(new String[compileOrder.size()]);
		
		for (String pkg : pkgs) {
			try {
			log(" *** package: " + pkg + " ***");
			if (skippedPackages != null) {
				if (skippedPackages.contains(pkg)) {
					log(" *** skipping: " + pkg + " ***");
					continue;
				}
			}
			
			update(pkg);
			// A true result means haltOnError is set after a failure, so the remaining packages
			// are not updated.
			if (processExitValue()) {
			    return;
			}
			} catch (Exception e) {
				log(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * compile package's nodes
	 *
	 * @param pkg String package name
	 */
	public void makeall(String pkg) throws IOException {
		boolean doesCompilationHasError = false;

		String err1 = compile(pkg, false, false);
		if (err1 != null) {
			log("errors = " + err1);
			if (checkForError(err1)) {
				doesCompilationHasError = true;
			}
		}
		String err2 = compile(pkg, false, true);
		if (err2 != null) {
			log("errors = " + err2);
			if (checkForError(err2)) {
				doesCompilationHasError = true;
			}
		}

		log("doesCompilationHasError=" + doesCompilationHasError);
	}
	
	//check for error in compilation
	private boolean checkForError(String error) {
		return error.toLowerCase().contains("error:");	
	}

	/**
	 * compile package's nodes, returning the results
	 *
	 * @param pkg String package name
	 */
	public String makeallWithResults(String pkg) throws IOException {
		StringBuffer strBuffer = new StringBuffer();
		String err1 = compile(pkg, false, false);
		if (err1 != null) {
			log("errors = " + err1);
			strBuffer.append(err1);
		}
		String err2 = compile(pkg, false, true);
		if (err2 != null) {
			log("errors = " + err2);
			strBuffer.append('\r');
			strBuffer.append(err2);
		}
		return  strBuffer.toString();
	}
	/**
	 * compile package nodes code
	 *
	 * @param pkg     String package full name
	 * @param changed boolean (only compile changed files)
	 */
	public String compile(String pkg, boolean changed) throws IOException {
		return compile(pkg, changed, false);
	}

	/**
	 * compile java file
	 *
	 * @param pkg  String package name
	 * @param node NSName interface:node name
	 *
	 * @return Values result hash ("msgs" => compiler messages, "ok" => primary class file compiled OK)
	 */
	public Values compile(String pkg, NSName node) throws IOException {
		File pkgDir     = resources.getPackageDir(pkg);
		if (!pkgDir.exists()){
		    throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
		    
		}
		
		getPackageSourceDir(pkg);
		File srcFile    = resources.getNSNodeJavaSource(pkg, node);
		String filepath = srcFile.getCanonicalPath();
		
		// First, try JVM System.Java compiler.
		if (useJVMToolCompile) {

			return doJVMToolCompile(pkg, isUnicode(filepath), filepath);
		}

        // wrap the path in double quotes so that paths with spaces work on windows
		if ( isOsWindows ) {
		    filepath = "\"" + filepath + "\"";
		}
		return doCompile(pkg, filepath, isUnicode(srcFile.getCanonicalPath()));
	}

	/**
	 * gRPC instances build into the temporary class directory; all others use the package's normal
	 * class directory.
	 */
	private File getPackageClassDir(String pkgName) {
		return this.isGRPC ? getGRPCPackageClassDir(pkgName) : resources.getPackageClassDir(pkgName);
	}
	
	private File getPackageSourceDir(String pkgName) {
		return resources.getPackageSourceDir(pkgName);
	}
	
	private File getGRPCPackageClassDir(String pkgName ){
	    return resources.getDir(resources.getPackageCodeDir(pkgName), "tempclasses");
	}
	
	private File getGRPCPackageSourceDir(String pkgName ){
        return resources.getDir(resources.getPackageCodeDir(pkgName), "tempsource");
	}

	/**
	 * compile package nodes code
	 *
	 * @param pkg     String package full name
	 * @param changed boolean (only compile changed files)
	 * @param old     boolean (use old class folder)
	 */
	String compile(String pkg, boolean changed, boolean old) throws IOException {
		File pkgDir = resources.getPackageDir(pkg);
		if (pkgDir == null) 
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, "", pkg);
		if (!pkgDir.exists()) 
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
		// With old true the .java files are searched for under the class directory tree instead of
		// the source tree.
		File srcDir = old ? getPackageClassDir(pkg) : getPackageSourceDir(pkg);
		String[] files = getJavaFiles(srcDir, changed, true);
		return files.length == 0 ? null : compileFiles(pkg, srcDir, files);
	}
	
	/**
	 * Compiles every Java file under the gRPC temporary source directory. Here .nojmake is not
	 * honoured, but .nojfrag still excludes a directory.
	 */
	public String compileGRPC(String pkg) throws IOException {
	    File pkgDir = resources.getPackageDir(pkg);
        if (pkgDir == null) 
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, "", pkg);
        if (!pkgDir.exists()) 
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
        File srcDir = getGRPCPackageSourceDir(pkg);
        String[] files = getJavaFiles(srcDir, false, false);
        return (files.length == 0 ? null : compileFiles(pkg, srcDir, files));
	}

	/**
	 * Splits the files by byte-order mark into a default-encoding group and a Unicode group and
	 * compiles each non-empty group in one compiler run, with -encoding Unicode for the second.
	 * Output from each run is appended, with "Error:" in front when that run failed, and null is
	 * returned only when every run succeeded without printing anything. For example a.java without
	 * a BOM and b.java starting FE FF lead to two runs, one per group.
	 */
	String compileFiles(String pkg, File srcDir, String[] files) throws IOException {
		StringBuffer sbDefault = new StringBuffer(512);
		StringBuffer sbUnicode = new StringBuffer(512);
		List<String> lsDefault = new ArrayList<String>();
		List<String> lsUnicode = new ArrayList<String>();
		for (String file : files) {
			if (verbose > 1)
				log(" compiling: " + trimToRoot(srcDir, file));
			// On Windows each path is quoted so that spaces survive the command line. The JVM-tool
			// path below gets the unquoted files of the same group instead.
			String temp= isOsWindows? "\"" + file + "\"" : file;
			if (!isUnicode(file)) {
				sbDefault.append(temp);
				sbDefault.append(" ");
				lsDefault.add(file);
			} else {
				sbUnicode.append(temp);
				sbUnicode.append(" ");
				lsUnicode.add(file);
			}
		}

		StringBuffer msgs = new StringBuffer(512);
		if (sbDefault.length() > 0) {
			if (useJVMToolCompile) {
				// The in-process compiler is handed only the default-encoding group, and the
				// Unicode branch only the Unicode group.
				Values v = doJVMToolCompile(pkg, false, lsDefault.toArray(new String[0]));   // false=>Default
				String s = v.getString("msgs");
				boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
				if (!ok) msgs.append("Error:");
				if (s != null) msgs.append(s);
			} else {
				doCommandLineCompile(pkg, sbDefault, false, msgs);
			}
		}
		if (sbUnicode.length() > 0) {
			if (useUnicodeJVMToolCompile) {
				Values v = doJVMToolCompile(pkg, true, lsUnicode.toArray(new String[0]));    // true=>UseUnicode
				String s = v.getString("msgs");
				boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
				if (!ok) msgs.append("Error:");
				if (s != null) msgs.append(s);
			} else {
				doCommandLineCompile(pkg, sbUnicode, true, msgs);
			}
		}
		return msgs.length() == 0 ? null : msgs.toString();
	}

	/**
	 * Runs the external compiler on the space-separated list, trimming the trailing space, and
	 * appends its output to outMsgs with an "Error:" prefix on failure.
	 */
	public void doCommandLineCompile(String pkg, StringBuffer sb, boolean isUnicode, StringBuffer outMsgs) throws IOException {
		Values v = doCompile(pkg, sb.toString().trim(), isUnicode);
		String s = v.getString("msgs");
		boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
		if (!ok) outMsgs.append("Error:");
		if (s != null) outMsgs.append(s);
	}

	/**
	 * True only when the first two bytes are FE FF or FF FE, a UTF-16 byte-order mark. Files
	 * shorter than two bytes, and files that cannot be opened or read, count as not Unicode.
	 */
	boolean isUnicode(String filename) {
		boolean ret = false;
		byte[] twobytes = new byte[2];
		try {
			FileInputStream is = new FileInputStream(filename);

			// available() serves as the size check before the two bytes are read.
			if (is.available() < 2) ret = false;
			else {
				is.read(twobytes);
				if (twobytes[0] == (byte) 0xfe && twobytes[1] == (byte)0xff) ret = true;
				else if(twobytes[0] == (byte) 0xff && twobytes[1] == (byte)0xfe) ret = true;
			}

			is.close();
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Finds sources that have no class file or are newer than it, frags each one, and then
	 * compiles the changed files. Returns the compiler messages, or null when nothing changed or
	 * the compile printed nothing.
	 */
	String update(String pkg) throws IOException {
		File srcDir = getPackageSourceDir(pkg);
		// skip is false here, so sources under a .nojmake directory are still fragged, though the
		// compile below leaves them out.
		String[] files = getJavaFiles(srcDir, true);
		if (files.length == 0)
			return null;

		// First, update fragments for the changed Java source file
		for (String file : files) {
			// The node name comes from the path relative to the source root: "pub/util/Math.java"
			// becomes "pub.util.Math".
			String nf = trimToRoot(srcDir, file);
			int idx = nf.indexOf(".java");
			String s = nf.substring(0, idx).replace(File.separatorChar, '.');
			frag(pkg, NSName.create(s));
		}

		// Then run the Java compiler on the sources
		String err = compile(pkg, true, false);
		log(err);
		return err;
	}

	public static String[] getJavaFiles(File root, boolean changed) throws IOException {
		return getJavaFiles(root, changed, false);
	}

	/**
	 * Returns canonical paths from a recursive walk, in the order File.list yields them, which is
	 * not specified.
	 */
	public static String[] getJavaFiles(File root, boolean changed, boolean skip) throws IOException {
		List<String> list = new Vector<String>();
		collectJavaFiles(list, root, changed, skip);
		return list.toArray(new String[list.size()]);
	}

	private static void collectJavaFiles(List<String> javaFiles, File root, boolean changed, boolean skip) throws IOException {
		// .nojmake stops a directory and everything below it only when skip is true; .nojfrag
		// always does.
		if (skip && new File(root, ".nojmake").exists())
			return;
		if (new File(root, ".nojfrag").exists())
			return;
		String[] fileNames = root.list();
		// list() gives null when root is not a directory or cannot be read, so that branch just
		// ends.
		if (fileNames == null)
			return;
		for (String fileName : fileNames) {
			File node = new File(root, fileName);
			if (fileName.endsWith(".java")) {
				boolean add = true;
				if (changed) {
					File cf = getClassFile(root, fileName);
					// A class file with the same or a later timestamp counts as up to date, so
					// equal times leave the source out.
					if (cf.exists() && (cf.lastModified() >= node.lastModified()))
						add = false;
				}
				if (add)
					javaFiles.add(node.getCanonicalPath());
			} else if (node.isDirectory()) {
				collectJavaFiles(javaFiles, node, changed, skip);
			}
		}
	}

	/**
	 * Collects the canonical paths of all .class files below root, recursively.
	 */
	public static String[] getClassFiles(File root) throws IOException {
		List<String> list = new Vector<String>();
		collectClassFiles(list, root);
		return list.toArray(new String[list.size()]);
	}

	private static void collectClassFiles(List<String> classFiles, File root) throws IOException {
		String[] fileNames = root.list();
		if (fileNames == null)
			return;
		for (String fileName : fileNames) {
			File node = new File(root, fileName);
			if (fileName.endsWith(".class"))
				classFiles.add(node.getCanonicalPath());
			else if (node.isDirectory()) {
				collectClassFiles(classFiles, node);
			}
		}
	}

	/**
	 * Maps a source file to its class file by replacing the first "code/source" segment of the
	 * path with "code/classes". For example ".../code/source/pub/Math.java" gives
	 * ".../code/classes/pub/Math.class". The root must lie under a code/source directory, since a
	 * missing segment makes indexOf return -1 and the substring call throw.
	 */
	private static File getClassFile(File root, String jfile) {
		String cname = jfile.substring(0, jfile.lastIndexOf(".")) + ".class";
		// convert file name
		String tmp   = new File(root, cname).toString();
		String loc   = "code" + File.separator + "source";
		int idx      = tmp.indexOf(loc);
		tmp = tmp.substring(0, idx) + "code" + File.separator + "classes" + tmp.substring(idx + loc.length());
		return new File(tmp);
	}
	
	/**
     * Sets the class path for the bundles/plugins required to load IS services.
     * 
     */
    private void updateBundleClasspath() {
        String bundleProperty  = "wm.server.bundle.class.path";
        StringBuffer bundleClasspath = new StringBuffer();
        File commonDir   = resources.getCommonDir();
        File runtimeDir  = new File(commonDir, "runtime");
        File bundlesDir  = new File(runtimeDir, "bundles");
        File platformDir = new File(bundlesDir, "platform");
        File eclipseDir  = new File(platformDir, "eclipse");
        File pluginsDir  = new File(eclipseDir, "plugins");
        FilenameFilter scCoreFilter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                File newFile = new File(dir, name);
                if (newFile.isDirectory()) {
                    return true;
                }
                if (name.contains("com.talrero.is.sc.core_")) {
                    return true;
                }
                return false;
            }
        };
        
        // listFiles returns null when the plugins directory is missing, which leaves that part
        // empty.
        File[] list = pluginsDir.listFiles(scCoreFilter);
        if (list != null) {
            for (File scCoreFile : list) {
                bundleClasspath.append(scCoreFile.getAbsolutePath());
                bundleClasspath.append(pathSeparator);
            }
        }
        
        File tesDir = new File(bundlesDir, "tes");
        eclipseDir  = new File(tesDir, "eclipse");
        pluginsDir  = new File(eclipseDir, "plugins");
        FilenameFilter tcFilter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                File newFile = new File(dir, name);
                if (newFile.isDirectory()) {
                    return true;
                }
                            
                if (name.contains("net.sf.ehcache.ee_")) {
                    return true;
                }
                if (name.contains("org.terracotta.toolkit-runtime-ee_")) {
                    return true;
                }
                return false;
            }
        };
        
        list = pluginsDir.listFiles(tcFilter);
        
        if (list != null) {
            for (File scCoreFile : list) {
                bundleClasspath.append(scCoreFile.getAbsolutePath());
                bundleClasspath.append(pathSeparator);
            }
        }
        if (bundleClasspath.length() > 0) {
            System.setProperty(bundleProperty, bundleClasspath.toString());
            this.bundleClasspath = bundleClasspath.toString();
        }
    }


	/**
	 * Builds the compile classpath in this order: package entries if pkgFirst, server classpath,
	 * common jars, bundle classpath, java.class.path, and package entries last if not pkgFirst.
	 */
	private String getClassPath(File clsDir, boolean pkgFirst) {
		StringBuffer cp = new StringBuffer(256);
		if (pkgFirst)
			cp.append(getOnePackageClassPath(clsDir));

		if (this.serverClasspath != null) {
		    String[] paths = serverClasspath.split(pathSeparator);
		    
		    if(isGRPC) {
		     // Append the server classpath directly
		        cp.append(this.serverClasspath);
		    } else {
		    
		    // Set to store unique directories
            Set<String> uniqueDirs = new HashSet<>();
            
         // List to store the /path/lib/* entries
            List<String> wildcardDirs = new ArrayList<>();

            for (String path : paths) {
                if (path != null && !path.isEmpty()) {
                    // Collapse JAR entries into their directories
                    if (path.trim().endsWith(".jar")) {
                        // Extract the directory part of the path
                        String parentPath = new File(path.trim()).getParent();
                        if (parentPath != null) {
                            uniqueDirs.add(parentPath.trim());
                        }
                    } else {
                        cp.append(path.trim()).append(pathSeparator);
                    }
                }
            }
         // Append each unique directory followed by /* with correct separator
            for (String dir : uniqueDirs) {
            	if(dir != null) {
            		if (dir.endsWith(String.valueOf(File.separatorChar))) {
            			wildcardDirs.add(dir + "*");
                    } else {
                    	wildcardDirs.add(dir + File.separatorChar + "*");
                    }
            	}
            }
            
         // Join the wildcard directories with the path separator and append to cp
            cp.append(String.join(pathSeparator, wildcardDirs));
		    }
            // The common jars are added only when a server classpath exists.
            cp.append(pathSeparator);
            cp.append(getAdditionalJars());
            cp.append(pathSeparator);
		}
		
		// The bundle classpath is filled on first need; updateBundleClasspath leaves it null when
		// no plugin matched, and then it is left out.
		if (bundleClasspath == null) {
		    updateBundleClasspath();
		}
		
		if (bundleClasspath != null) {
		    cp.append(bundleClasspath);
		    cp.append(pathSeparator);
		}
		
		cp.append(this.javaClasspath);

		if (!pkgFirst)
			cp.append(getOnePackageClassPath(clsDir));
		return cp.toString();
	}

	/**
	 * Three fixed jars from the common lib directory, joined with the path separator.
	 */
	private String getAdditionalJars() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommonJarPath("wm-scg-core.jar"));
		sb.append(File.pathSeparatorChar);
		sb.append(getCommonJarPath("sin-common.jar"));
		sb.append(File.pathSeparatorChar);
		sb.append(getCommonJarPath("sin-misc.jar"));
		return sb.toString();
	}

    /*
     * <root>/../common/lib/<jarName>
     */
	private String getCommonJarPath(String jarName) {
		StringBuilder sb = new StringBuilder();
        if (this.resources.rootDir != null) {
            sb.append(this.resources.rootDir.getAbsolutePath()).append(File.separatorChar);
        }
        sb.append("..").append(File.separatorChar).append("common").append(File.separatorChar).append("lib").append(File.separatorChar).append(jarName);
        return sb.toString();
	}

	/**
	 * The package's jars directory is the sibling of the class directory. Its .jar and .zip files
	 * come before the class directory, and the result begins and ends with a separator. For
	 * example "/p/code/classes" gives ":/p/code/jars/a.jar:/p/code/classes:" on a colon platform;
	 * jar order follows listFiles.
	 */
	private String getOnePackageClassPath(File clsDir) {
		File jarDir = new File(clsDir.getParent(), "jars");
		File[] jarFiles = jarDir.listFiles(JARZIPFILTER);
		List<File> elements =
			(jarFiles == null) ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(jarFiles));
		elements.add(clsDir);
		return pathSeparator + CollectionExt.join(pathSeparator, elements) + pathSeparator;
	}

	/**
	 * Transitive requirements are gathered first, in discovery order. A missing manifest is
	 * regenerated before its classloader setting is read, and "package" puts the package's own
	 * classes ahead of the server classpath. Each required package then adds only its class
	 * directory and jars.
	 */
	private String getRequiredPackagesClasspath(String pkgName) throws IOException {
		Set<String> pkgSet = new LinkedHashSet<String>();
		getRequiredPackageList(pkgName, pkgSet);

		// regenerate a missing manifest before reading the classloader setting
		Manifest man = getManifest(pkgName);
		if ( man == null) {
			PackageManager.savePackageConfiguration(pkgName);
		}
		man = getManifest(pkgName);
		Values v = man.getValues();
		String s = (String)v.get("classloader");
		boolean pkgFirst = "package".equals(s);

		List<String> cpList = new ArrayList<String>();
		File srcDir = getPackageClassDir(pkgName);
		cpList.add(getClassPath(srcDir, pkgFirst));

		for (String pkg : pkgSet) {
			File clsDir = getPackageClassDir(pkg);
			cpList.add(getOnePackageClassPath(clsDir));
		}
		String classpath = CollectionExt.join(pathSeparator, cpList) + pathSeparator;

		// For the WmTomcat package the servlet API jar name is swapped in the finished classpath.
		if ("WmTomcat".equals(pkgName)) {
			classpath = classpath.replaceAll("gf.javax.servlet-api.jar", "servlet-api.jar");
		}
		return classpath;
	}

	private String[] getRequiredPackageList(String pkgName) throws IOException  {
		Set<String> reqPkgs = new LinkedHashSet<String>();
		getRequiredPackageList(pkgName, reqPkgs);
		return  reqPkgs.toArray(new String[reqPkgs.size()]);
	}

	/**
	 * Depth-first walk over manifest requirements. A name is followed only when the set did not
	 * hold it yet, so cycles end and each package is visited once; a cycle can put the starting
	 * package into its own set.
	 */
	private void getRequiredPackageList(String pkgName, Set<String> allReqPkgNames) throws IOException {
		Manifest man;
		String[] reqPkgNames;

		man = getManifest(pkgName);
		reqPkgNames = man == null ? null : man.getRequiredPackageNames();
		if (reqPkgNames == null || reqPkgNames.length <= 0) {
			return;
		}

		for(String reqPkg : reqPkgNames) {			
			if (allReqPkgNames.add(reqPkg)) {
				getRequiredPackageList(reqPkg, allReqPkgNames);
			}
		}
	}

	/**
	 * Returns null and logs when the manifest file is missing. Parse failures from the coder are
	 * logged with the package name and rethrown; IOExceptions pass through unchanged.
	 */
	private Manifest getManifest(String pkgName) throws IOException {

		Manifest manifest = null;
		File manFile      = resources.getPackageManifest(pkgName);
		if ( manFile.exists() ) {
		    try {
		        XMLCoder coder = new XMLCoder(true);
            	Values manVals = coder.readFromFile(manFile);
            	manifest       = new Manifest(manVals);
		    } catch( RuntimeException t ) {
	            this.log("Exception " + t + ", processing " + pkgName + " package manifest");
	            throw t;
		    }
       } else {
            this.log("Can't find manifest file for " + pkgName + "; compile errors may result");       
       }
		
		return manifest;
	}
	
	/**
	 * Puts "option version " in front of str and returns str unchanged when version is null.
	 * Calling it for -target and then for -source gives "-source 8 -target 8 files".
	 */
	private String addVersionOption(String str, String option, String version) {
		if(version == null) return str;
		StringBuilder builder = new StringBuilder();
		builder.append(option);
		builder.append(' ');
		builder.append(version);
		builder.append(' ');
		builder.append(str);
		return builder.toString();
	}

	/**
	 * Runs the external compiler. It creates the class directory if needed, builds the classpath
	 * with required packages and fills the template with classpath, class directory and options
	 * with files. Both the classpath and the class directory are quoted on Windows. The first
	 * failure is kept in exitValue; the result holds "msgs", null when the compiler printed
	 * nothing, and "ok".
	 */
	private Values doCompile(String pkgName, String files, boolean unicode) throws IOException {
		File clsDir = getPackageClassDir(pkgName);
		if (!clsDir.exists()) {
			clsDir.mkdirs();
		}

		String classpath = getRequiredPackagesClasspath(pkgName);
		String finalArgument = files;
		finalArgument = addVersionOption(finalArgument, "-target", this.targetVersion);
		finalArgument = addVersionOption(finalArgument, "-source", this.sourceVersion);
		if(this.sourceVersion != null) {
			files = "-source " + this.sourceVersion + " " + files;
		}
		String bExec = unicode ? this.javacUnicodeExec : this.javacExec;
		this.log("Compiling with external JDK compiler : " + this.javacExec);

		String pkgClasses  = null;

		if ( isOsWindows ) {
		        classpath =  "\"" + classpath + "\"";
			pkgClasses = "\"" + clsDir.toString() + "\"";
		} else {
			pkgClasses = clsDir.toString();
		}
		String cmd = MessageFormat.format(bExec, classpath, pkgClasses, finalArgument );
		log("cmd: " + cmd);
		JournalLogger.logDebugPlus(9999, 55, cmd);
		// Only used to log the same empty CLASSPATH that runCommand hands the child process.
		String env[] = new String[] { "CLASSPATH=" };
		ByteOutputBuffer bos = new ByteOutputBuffer();
		int ev = runCommand(cmd, bos);
		//return the error value from the first exec if any, instead of the value of the latest exec.
		if(exitValue == 0 && ev != 0) {
			exitValue = ev;
		}
	    Object[][] ary = new Object[][] {
	        { "msgs", bos.size() > 0 ? bos.toString() : null },
	        { "ok", ev == 0 ? "true" : "false" }
	    };
		if (ev != 0) { 
			log(" command line: '" + cmd + "'");
			for (int i=0; i<env.length; i++)
				log(" env[" + i + "]: '" + env[i] + "'");
		}
		return new Values(ary);
	}
	
	/**
	 * The child process environment holds only an empty CLASSPATH, so just the -classpath argument
	 * applies and no inherited CLASSPATH. A failure to start throws UNABLE_LOCATE_COMPILER. One
	 * stream is read to its end into bob, stderr by default or stdout when
	 * watt.server.compile.readFromStdErr is "false", before the exit code is taken.
	 */
	private int runCommand(String cmd, ByteOutputBuffer bob) throws IOException {
		Process process = null;

		try {
			String env[] = new String[]{"CLASSPATH="};
			process = Runtime.getRuntime().exec(cmd, env);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			// I18N: Unable to locate the Java Compiler. Ensure that the Java compiler is configured properly
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "");
		}

		boolean readFromStdErr = Boolean.valueOf(System.getProperty("watt.server.compile.readFromStdErr", "true")).booleanValue();
		InputStream is = readFromStdErr ? process.getErrorStream() : process.getInputStream();
		byte[] buf = new byte[1024];
		int count;
		while ((count = is.read(buf)) > 0)
			bob.write(buf, 0, count);
         try {
            process.waitFor();
        } catch (Exception e) {
            Server.logError(e);
        }
		return process.exitValue();
	}
	
	/**
	 * java -version prints to stderr, which the default stream choice in runCommand captures.
	 */
	private void logVersionNumber() throws IOException {
		ByteOutputBuffer bob = new ByteOutputBuffer();
		runCommand("java -version", bob);
		this.log(bob.toString());
	}
	
	/**
	 * Builds the javac arguments directly, not by parsing the template, and runs the system
	 * compiler in this JVM. The template is formatted only for the failure log. On a runtime
	 * without a compiler getSystemJavaCompiler returns null, and the call below fails into the
	 * catch, which throws UNABLE_LOCATE_COMPILER.
	 */
	private Values doJVMToolCompile(String pkgName, boolean unicode, String... files) throws IOException {

		File clsDir = getPackageClassDir(pkgName);

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (!clsDir.exists()) {
			clsDir.mkdirs();
		}

		String cp = getRequiredPackagesClasspath(pkgName);
		if (pkgName.equals("WmTomcat"))
			cp = cp.replaceAll("gf.javax.servlet-api.jar", "servlet-api.jar");
		
		String bExec = unicode ? this.javacUnicodeExec : this.javacExec;
		this.log("Compiling with JVM System Java Compiler : " + this.javacExec);

		String pkgClasses = clsDir.getCanonicalPath();
		String cmd = MessageFormat.format(bExec, cp, pkgClasses, files);

		List<String> argList = new ArrayList<String>();
		argList.add("-g");
		argList.add("-encoding");
		argList.add(unicode ? "Unicode" : EncUtil.getFileEncoding());
		argList.add("-classpath");
		argList.add(cp);
		argList.add("-d");
		argList.add(pkgClasses);
		if(this.sourceVersion != null) {
			argList.add("-source");
			argList.add(this.sourceVersion);
		}
		if(this.targetVersion != null) {
			argList.add("-target");
			argList.add(this.targetVersion);
		}
		argList.addAll(Arrays.asList(files));
		
		String args[] = argList.toArray(new String[argList.size()]);

		//log the version number when running with high verbosity
		if(this.verbose > 2) {
			this.logVersionNumber();
		}
		// Starts as a failure code, so only a completed run reporting 0 counts as success.
		int ev = 1;
		ByteArrayOutputStream outOS = new ByteArrayOutputStream();
		ByteArrayOutputStream errOS = new ByteArrayOutputStream();
		try {
			ev = compiler.run(null, outOS, errOS, args);
		} catch (Exception e) {
			e.printStackTrace(System.out);

			// I18N: Unable to locate the Java Compiler. Ensure that the Java compiler is configured properly
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "");
		}

		//return the error value from the first exec if any, instead of the value of the latest exec.
		if(exitValue == 0 && ev != 0) {
			exitValue = ev;
		}
		// The same property as runCommand chooses which captured stream becomes "msgs".
		boolean readFromStdErr = Boolean.valueOf(System.getProperty("watt.server.compile.readFromStdErr", "true")).booleanValue();
		String msgStr = errOS.toString();

		if (!readFromStdErr) msgStr = outOS.toString();

	    Object[][] ary = new Object[][] {
	    { "msgs", (msgStr != null && msgStr.length() > 0) ? msgStr : null },
	        { "ok", ev == 0 ? "true" : "false" }
	    };
		if (ev != 0) {
			log(" command line: '" + cmd + "'");
			String env[] =  new String[]{"CLASSPATH="};
			for (int i=0; i<env.length; i++)
				log(" env[" + i + "]: '" + env[i] + "'");
		}
		return new Values(ary);
	}

	/**
	 * Regenerates the node's source file from the jcode.tmpl template in the server lib directory,
	 * using the ClassInfo values. The file encoding is static and decided once per JVM from
	 * watt.server.java.unicode, so it is shared by all instances. A missing template throws
	 * FileNotFoundException.
	 */
	public void writeClass(ClassInfo info, String pkg, NSName node) throws IOException {
		File pkgDir = resources.getPackageDir(pkg);

		if(javaFileEncoding == null) {
			String s = System.getProperty("watt.server.java.unicode");
			if(s!= null && s.equalsIgnoreCase("true")) {
				javaFileEncoding = "Unicode";
			} else {
				javaFileEncoding = EncUtil.getFileEncoding();
			}
		}

		File tmplDir  = resources.getLibDir();
		File tmpl     = resources.getLibFile("jcode.tmpl");
		if (!tmpl.exists())
			throw new FileNotFoundException(tmpl.toString());
		Reporter r = new Reporter(tmpl.getName(), tmplDir, javaFileEncoding);
		// report into source file
		File source = resources.getNSNodeJavaSource(pkg, node);
		log(" writing class: " + trimToRoot(pkgDir, source));
		r.reportToFile(source, info.getValues());
	}
	
	/**
	 * Joins each package's full classpath with the package's own entries last, so server, bundle
	 * and JVM entries repeat once per package; required-package entries are not included.
	 */
	public String getCompleteClasspath () {
		final String[] pkgs = this.resources.getPackageList();
		StringBuffer sb = new StringBuffer (512);
		
		for (String pkg : pkgs) {
			File srcDir = getPackageClassDir (pkg);
			sb.append (getClassPath (srcDir, false));
			sb.append (pathSeparator);
		}
		
		return sb.toString();
	}

	public void fragall(String pkg) throws IOException {
		fragall(pkg, NodeUtilFormat.XML);
	}
	
	/**
	 * Frags every source under the package source tree except .nojfrag directories. The node name
	 * is the relative path with separators turned into dots and the five-character ".java" suffix
	 * removed.
	 */
	public void fragall(String pkg, NodeUtilFormat targetFormat) throws IOException {
		File srcDir = getPackageSourceDir(pkg);
		String[] javaFiles = getJavaFiles(srcDir, false);
		for(String javaFile : javaFiles) {
			String fm = trimToRoot(srcDir, javaFile);
			fm = fm.replace(File.separatorChar, '.');
			fm = fm.substring(0, fm.length() - 5);
			NSName node = NSName.create(fm);
			frag(pkg, node, targetFormat);
		}
	}

	public void frag(String pkg, NSName node) throws IOException {
		frag(pkg, node, NodeUtilFormat.XML);
	}
	
	/**
	 * Parses the node's source into a ClassInfo and writes its fragments in the requested format.
	 */
	public void frag(String pkg, NSName node, NodeUtilFormat targetFormat) throws IOException {
		log("fragging --(" + node + ")--");
		ClassInfo info = fragment(resources.getNSNodeJavaSource(pkg, node), node);
		writeFrags(info, pkg, node, targetFormat);
	}

	/**
	 * For each method it writes java.frag in the target format and creates or updates node.ndf in
	 * the method's directory. It returns early, without node.idf, when there are no methods.
	 * Class-level data goes to node.idf only when shared code, imports, extends or implements
	 * exist.
	 */
	public void writeFrags(ClassInfo info, String pkg, NSName node, NodeUtilFormat targetFormat) throws IOException {
		File pkgDir = resources.getPackageDir(pkg);
		File nodeDir = resources.getNSNodeDir(pkg, node);
		XMLCoder coder = new XMLCoder();
		IDataBinCoder binCoder = new IDataBinCoder();
		IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
		MethodInfo[] method = info.getMethods();
		if (method == null)
			return;

		// write the methods
		for (int i = 0; i < method.length; i++) {
			File outDir = new File(nodeDir, method[i].getName());
			if (!outDir.exists())
				outDir.mkdirs();
			File outFile = new File(outDir, "java.frag");
			log(" writing frag: " + trimToRoot(pkgDir, outFile));
			
			
			switch (targetFormat)
		    {
		      case BIN:
		    	  binCoder.writeToFile(outFile, method[i].getValues());
		        break;
		      case JSON:
		    	  jsonCoder.writeToFile(outFile, method[i].getValues());
		        break;
		      default:
		    	  coder.writeToFile(outFile, method[i].getValues());
		        break;
		    }

			// use or setup node info
			boolean nodeFileExists = false;
			File nodeFile = new File(outDir, "node.ndf");
			File binFile = new File(outDir, "node.bin"); //for detect
			File jsonFile = new File(outDir, "node.json"); //for detect
			NodeInfo ni;
			// Without a node.ndf a new node of service type java/unknown is started.
			if (!nodeFile.exists())
				ni = new NodeInfo(NSServiceType.create("java", "unknown"), pkg);
			else {
				nodeFileExists = true; // node.ndf already exists
				try {
				    Values val = null;
				    // An existing node.bin means node.ndf is read with the binary coder, a node.json
				    // with the JSON coder, and otherwise XML, as the server reads it: the marker, not
				    // the target, names the coder that last wrote the file.
				    if (binFile.exists()) {
				    	val = Values.use(binCoder.readFromFile(nodeFile));
				    } else if (jsonFile.exists()) {
				    	val = Values.use(jsonCoder.readFromFile(nodeFile));
				    } else {
				    	val = coder.readFromFile(nodeFile);
				    }
				    ni = new NodeInfo(val, pkg); //assign node content to NodeInfo
				} catch (RuntimeException t) {
				    this.log("Exception " + t + ", processing " + nodeFile);
				    throw t;
				}
			}

			// With a signature in the source, node.ndf is rebuilt unless it exists and is
			// read-only, in which case the error is logged and the method skipped. Without a
			// signature, an existing node.ndf is left untouched, and a missing one is written
			// without a signature.
			if (method[i].getSignature() != null) {
				// if node.ndf already exists and we won't update it, complain
				if (nodeFile.exists() && !nodeFile.canWrite()) {
					this.log("\n\n!!!!! ERROR!!!!  file '" + trimToRoot(outDir, "node.ndf") + "' is supposed to be rebuilt, but is not-writable." + 
						"\n     Check method '" + method[i].getName() + "' in file " + pkg+":"+trimToRoot(pkgDir, outFile) + 
						"\n     (If the node.ndf file is checked in on purpose, make sure the java code" +
						"      does NOT have a signature defined)\n" + "\n");
					continue;  // process next method
				}
				ni.setSignature(method[i].getSignature()); //assign signature from method info
			} else if (nodeFileExists)  //because of' method.getSignature()==null
				continue; // process next method

			// check specification to new set method
			if (method[i].getSpecification() != null) { // is not null in the java code
				ni.setSpecification(NSName.create(method[i].getSpecification()));
            }
			// check the stateless to new set method
			if (method[i].isStateless())
				ni.setStateless(true);

			// update Service subtype from java code
			if (method[i].getServiceSubtype() != null) {
				ni.getServiceType().setSubtype(method[i].getServiceSubtype());
            }
			// update Signature Type (java|flow ...) from java code
			if (method[i].getServiceSigtype() != null) {
				ni.setServiceSigtype(method[i].getServiceSigtype());
			}
			
			// The audit level is reset to 0 each time node.ndf is written.
			ni.setAuditLevel(0); //new setting method
			// nice and neat - Values now contain spec /stateless / signature etc.
			try {
				// node.bin or a BIN target writes the file binary, else node.json or a JSON target
				// writes JSON. The marker is made with the file, so the readers, which look for
				// node.bin first, read it with the coder that wrote it.
				if (binFile.exists() || targetFormat.equals(NodeUtilFormat.BIN)) {
					// The marker checks come before the target, so after a BIN run has made
					// node.bin, a later default XML fragall still writes node.ndf in binary.
					binCoder.writeToFile(nodeFile, ni.getNodeValues()); // sync node info to node file
					binFile.createNewFile();
				}
				else if (jsonFile.exists() || targetFormat.equals(NodeUtilFormat.JSON)) {
					jsonCoder.writeToFile(nodeFile, ni.getNodeValues());
					jsonFile.createNewFile();
				} else {
					coder.writeToFile(nodeFile, ni.getNodeValues());					
				}
			} catch (RuntimeException t) {
				this.log("Exception " + t + ", writing " + nodeFile);
				throw t;
			}
		}

		// write the node info iff there is something to store
		if (info.getShared() == null && info.getImports() == null
				&& info.getExtend() == null && info.getImpls() == null)
			return;
		if (!nodeDir.exists())
			nodeDir.mkdirs();
		File nodeInfo = new File(nodeDir, "node.idf");
		Values nodeValues = info.getNodeValues();
		try {
			switch (targetFormat) {
			case BIN:
				binCoder.writeToFile(nodeInfo, nodeValues);
				break;
			case JSON:
				jsonCoder.writeToFile(nodeInfo, nodeValues);
				break;
			default:
				coder.writeToFile(nodeInfo, nodeValues);
				break;
			} // switch
		} catch (RuntimeException t) {
			this.log("Exception " + t + ", writing " + nodeInfo);
			throw t;
		}
	}

	/**
	 * Reverses writeFrags. Each subdirectory of the interface directory under the package's ns
	 * directory that has both node.ndf and java.frag becomes a method, and its signature,
	 * specification, subtype, sigtype and stateless flag are taken from node.ndf. Imports are kept
	 * in first-seen order without repeats, and a node.idf, if present, supplies the class-level
	 * data.
	 */
	public ClassInfo composite(String pkg, NSName node) throws IOException {
		File pkgDir = resources.getPackageDir(pkg);
		XMLCoder coder = new XMLCoder();
		File nodeDir = node.getInterfaceDir(new File(pkgDir, "ns"));
		String[] dirs = nodeDir.list();

		List<MethodInfo> methods = new Vector<MethodInfo>(11);
		List<String> imports = new Vector<String>(11);

		for(int i = 0; i < dirs.length; i++) {
			File dir = new File(nodeDir, dirs[i]);
			if(dir.isDirectory()) {
				File ndfFile = new File(dir, "node.ndf");
				File binFile = new File(dir, "node.bin");
				File jsonFile = new File(dir, "node.json");
				if(ndfFile.exists()) {
					File frag = new File(dir, "java.frag");
					if(frag.exists()) {
						log(" composite: " + trimToRoot(pkgDir, frag));
						MethodInfo mi = new MethodInfo(readFragFile(frag));
						mi.setEncodeUtf8(true);
						Values ndf = null;
						// node.ndf is read with the coder named by its marker file, as in
						// writeFrags.
						if (binFile.exists()) {
							IDataBinCoder binCoder = new IDataBinCoder();
							ndf = Values.use(binCoder.readFromFile(ndfFile));
						} else if (jsonFile.exists()) {
							IDataJSONCoder jsonCoder = new IDataJSONCoder(true);
							ndf = Values.use(jsonCoder.readFromFile(ndfFile));
						} else {
							ndf = coder.readFromFile(ndfFile);							
						}
						mi.setSignature(NSSignature.create(Namespace.current(), ndf.getValues("svc_sig")));
						mi.setSpecification(ndf.getString("svc_spec"));
						String subStr = ndf.getString("svc_subtype");
						// A "default" subtype is left unset, so only explicit subtypes are written
						// into the source.
						if (!subStr.equals("default"))
							mi.setServiceSubtype(subStr);

						String sigStr = ndf.getString("svc_sigtype");
						// A missing sigtype becomes "java 3.0", while "unknown" leaves it unset.
						if (sigStr == null)
							mi.setServiceSigtype("java 3.0");
						else
							if (!sigStr.equals("unknown"))
								mi.setServiceSigtype(sigStr);

						String stStr = ndf.getString("stateless");
						if((stStr != null) && stStr.equalsIgnoreCase("yes"))
							mi.setStateless(true);

						mi.padBody();
						methods.add(mi);

						String[] imp = mi.getImports();
						if (imp != null) {
							for (int x = 0; x < imp.length; x++) {
								if (!imports.contains(imp[x]))
									imports.add(imp[x]);
							}
						}
					}
				}
			}
		}

		// now see if there is class data
		String extend = null;
		String shared = null;
		List<String> impls = new Vector<String>();
		String cName = node.getNodeName().toString();
		String pkgName = node.getInterfaceName().toString();
		// The Java package is the interface name up to its last dot: "a.b.c" gives "a.b", and a
		// name without a dot gives null.
		int idx = pkgName.lastIndexOf('.');
		if (idx < 0)
			pkgName = null;
		else
			pkgName = pkgName.substring(0, idx);
 
		ClassInfo info = new ClassInfo(cName, pkgName, vToS(imports), extend, vToS(impls), shared, vToM(methods));
		info.setEncodeUtf8(true);
		File nodeInfo = new File(nodeDir, "node.idf");
		if(nodeInfo.exists()) {
			// read in all the class details
			info = new ClassInfo(info.getValues().copyFrom(readFragFile(nodeInfo)));
			info.setEncodeUtf8(true);
		}

		// pad out the shared stuff
		info.padShared();
		return info;
	}

	/**
	 * Reads java.frag or node.idf in the format writeFrags wrote it in: XML, else JSON, else
	 * binary. When none reads it, the XML error is thrown.
	 */
	private static Values readFragFile(File file) throws IOException {
		// Only IOExceptions move on to the next coder; a RuntimeException from any coder passes
		// straight out.
		try {
			return new XMLCoder().readFromFile(file);
		} catch (IOException xml) {
			try {
				return Values.use(new IDataJSONCoder(true).readFromFile(file));
			} catch (IOException json) {
				try {
					return Values.use(new IDataBinCoder().readFromFile(file));
				} catch (IOException bin) {
					throw xml;
				}
			}
		}
	}

	/**
	 * Line-by-line parser that accepts both marker sets. Import blocks give import names, and each
	 * method block gives a name, body and signature; the shared block gives shared code. Other
	 * lines outside blocks are scanned for extends and implements. The file is read in the
	 * platform file encoding, whatever its byte-order mark.
	 */
	public ClassInfo fragment(File file, NSName node) throws IOException {
		if (!file.exists())
			throw new FileNotFoundException(file.getCanonicalPath());

		List<String> imports = new Vector<String>(11);
		List<MethodInfo> methods = new Vector<MethodInfo>(11);
		List<String> impls = new Vector<String>(5);
		String extend = null;
		String shared = null;

		InputStreamReader isr = new InputStreamReader(new FileInputStream(file), EncUtil.getFileEncoding());
		BufferedReader reader = new BufferedReader(isr);
		
		String line;
		while ((line = nextLine(reader)) != null) {
			int idx;
			if (((idx = line.indexOf(NodeUtil.IMPORT_START)) >= 0) || ((idx = line.indexOf(NodeUtil.OLD_IMPORT_START)) >= 0) ) {
				// slurp imports
				while ((line = nextLine(reader)) != null && ((line.indexOf(NodeUtil.IMPORT_END) < 0) && (line.indexOf(NodeUtil.OLD_IMPORT_END) < 0))) {
					// The ';' is cut only when it is not the first character; "import " and
					// anything before it are removed next.
					if ((idx = line.indexOf(';')) > 0)
						line = line.substring(0, idx);
					if ((idx = line.indexOf("import ")) >= 0)
						line = line.substring(idx + 7);
					if (line.trim().length() > 0)
						imports.add(line);
				}
			} else
			if (((idx = line.indexOf(NodeUtil.METHOD_START)) >= 0) || ((idx = line.indexOf(NodeUtil.OLD_METHOD_START)) >= 0) ) {
				// slurp method definition
				int ns = line.indexOf('(', idx);
				int ne = line.indexOf(')', ns);
				String methodName = line.substring(ns + 1, ne);

				StringBuffer method = new StringBuffer(80);
				String specPtr = null;
				boolean stateless = false;
				String subtype = null;
				String sigtype = null;
				// Both sides start null and are filled only when the block contains field lines.
				NSSignature sig = new NSSignature((NSRecord) null, (NSRecord) null);

				// slurp body and figure out signature
				boolean recIn = true;
				rStack stack = new rStack();

				while ((line = nextLine(reader)) != null && ((line.indexOf(NodeUtil.METHOD_END) < 0) && (line.indexOf(NodeUtil.OLD_METHOD_END) < 0))) {
					boolean isField = false;
					boolean doNothing = false;
					// An input field line starts a new input root only when the stack is empty,
					// which is at the first input field.
					if (line.indexOf(NodeUtil.FIELD_INPUT) >= 0) {
						isField = true;
						if (stack.top() == null) {
							//add previous iterator
							if (stack.top() != null)
								sig.setOutput(stack.root());
							stack.removeAllElements();
							//add input iterator
							if (keepServicename) {
								stack.push(new NSRecord(null, methodName, 0));
							} else {
								stack.push(new NSRecord(null, methodName + "Input", 0));
							}
						}
					} else if (line.indexOf(NodeUtil.FIELD_OUTPUT) >= 0) {
						// The first output field line stores the current input root, which is null
						// when there were no input fields, and then starts the output root. Later
						// output lines find the stack non-empty and add to the same tree.
						isField = true;
						if (recIn || (stack.top() == null)) {
							if (recIn)
								sig.setInput(stack.root());
							recIn = false;
							stack.removeAllElements();
							if (keepServicename) {
								stack.push(new NSRecord(null, methodName, 0));
							} else {
								stack.push(new NSRecord(null, methodName + "Output", 0));
							}
						}
					} else {
						int tmpos;
						// The marker value is the rest of the line: "// @specification
						// pub.specs:mySpec" gives "pub.specs:mySpec". These markers are checked
						// only on non-field lines, and the lines are kept out of the body.
						if ((tmpos = line.indexOf(NodeUtil.SPEC_POINTER)) >= 0) {
							doNothing = true;
							specPtr = line.substring(tmpos + NodeUtil.SPEC_POINTER.length());
						} else if ((tmpos = line.indexOf(NodeUtil.STATELESS)) >= 0) {
							doNothing = true;
							stateless = true;
						} else if ((tmpos = line.indexOf(NodeUtil.SUBTYPE)) >= 0) {
							doNothing = true;
							subtype = line.substring(tmpos + NodeUtil.SUBTYPE.length());
						}
					}
					int tmpos;
					// Sigtype is checked on every body line, field lines included.
					if ((tmpos = line.indexOf(NodeUtil.SIGTYPE)) >= 0) {
						doNothing = true;
						sigtype = line.substring(tmpos + NodeUtil.SIGTYPE.length());
					}

					// A field's indent is its dash count plus one, and the stack size is its depth
					// with the root at 1. A field more than one level deeper than the stack is
					// ignored. For example with only the root, "record:0:required r" has indent 1,
					// is added to the root and pushed. "- field:0:required x" then has indent 2
					// and goes into r, and a later indent-1 field pops r and lands in the root.
					if (isField) {
						ParsedField pf = parseField(line);
						if (pf == null || pf.indent > stack.size())
							continue;
						// toss field elements until top of stack is parent of this field element
						while (pf.indent < stack.size())
							stack.pop();
						if (pf.field instanceof NSRecord) {
							stack.top().addField(pf.field);
							stack.push((NSRecord)pf.field);
						} else
							stack.top().addField(pf.field);
					} else {
						if (doNothing)
							continue;

						// An ordinary line while records are on the stack stores the root as input
						// or output and pops one level, so a nested tree is unwound over the
						// following body lines; the same root object is stored each time.
						if (stack.top() != null) {
							if (recIn)
								sig.setInput(stack.root());
							else
								sig.setOutput(stack.root());
							stack.pop();
						}
						method.append(line + NodeUtil.EOLN);
					}
				}

				// build and store method
				String umethod = Text.unindent(method.toString());
				MethodInfo methodInfo = new MethodInfo(methodName, umethod, null);
				methodInfo.setEncodeUtf8(true);
				if (specPtr != null)
					methodInfo.setSpecification(specPtr);
				if (stateless)
					methodInfo.setStateless(true);
				if (subtype != null)
					methodInfo.setServiceSubtype(subtype);
				if (sigtype != null)
					methodInfo.setServiceSigtype(sigtype);
				// A method whose block held no field lines gets no signature, which writeFrags
				// uses to decide whether node.ndf is rebuilt.
				if ((sig.getInput() != null) || (sig.getOutput() != null))
					methodInfo.setSignature(sig);
				methods.add(methodInfo);
			} else
			if (((idx = line.indexOf(NodeUtil.SHARED_START)) >= 0) || ((idx = line.indexOf(NodeUtil.OLD_SHARED_START)) >= 0) ) {
				// slurp shared
				StringBuffer share = new StringBuffer(80);
				// The shared block is every line between its markers, and a later shared block
				// replaces an earlier one.
				while ((line = nextLine(reader)) != null && ((line.indexOf(NodeUtil.SHARED_END) < 0) && (line.indexOf(NodeUtil.OLD_SHARED_END) < 0))) 
					share.append(line + NodeUtil.EOLN);
				shared = Text.unindent(share.toString());
			} else
				try {
					// Lines inside blocks are consumed by the inner loops, so only lines outside
					// them are scanned. "class Math extends Base implements A, B {" gives extend
					// "Base" and impls A and B; tokens starting with "{" are dropped.
					if ((idx = line.indexOf("extends")) >= 0) {
						StringTokenizer st = new StringTokenizer(line.substring(idx + 8), " ");
						extend = st.nextToken();
					}
					if ((idx = line.indexOf("implements")) >= 0) {
						StringParser sp = new StringParser(line.substring(idx + 11), ", ", "", false);
						while (sp.hasMoreTokens()) {
							String tok = sp.nextToken().trim();
							if ((tok.length() > 0) && !tok.startsWith("{"))
								impls.add(tok);
						}
					}
				}catch (StringIndexOutOfBoundsException e) {
					// ^^^ get into here when we get the name of a class that starts with extends
					// ^^^ or implements; for instance, ExtendsAllInts java class method
				}catch (NoSuchElementException e) {
				// ^^^ get into here when we get the name of a class that starts with extends
				// ^^^ or implements; for instance, ExtendsAllInts java class method
				}
		}
		reader.close();

		String cName = node.getNodeName().toString();
		String pkgName = node.getInterfaceName() + "." + node.getNodeName();
 
		ClassInfo info = new ClassInfo(cName, pkgName, vToS(imports), extend, vToS(impls), shared, vToM(methods));
		info.setEncodeUtf8(true);
		return info;
	}

	/**
	 * Removes the canonical root path and one separator from the front of name when name is
	 * longer: root "/p" with "/p/ns/a" gives "ns/a". A name no longer than the root comes back
	 * unchanged, and the prefix itself is not checked.
	 */
	static String trimToRoot(File pkgDir, File name)
			throws IOException {
		return trimToRoot(pkgDir, name.getCanonicalPath());
	}

	static String trimToRoot(File pkgDir, String name)
			throws IOException {
		String pp = pkgDir.getCanonicalPath();
		return pp.length() < name.length() ? name.substring(pp.length() + 1) : name;
	}

	/**
	 * Platform line separator, appended after each method and shared line kept by fragment.
	 */
	static final String EOLN = System.getProperty("line.separator");

	/**
	 * Older marker set, still recognized by fragment next to the current one below.
	 */
	static final String OLD_IMPORT_START = "// --- <<B2B-START-IMPORTS>> ---";
	static final String OLD_IMPORT_END   = "// --- <<B2B-END-IMPORTS>> ---";
	static final String OLD_METHOD_START = "// --- <<B2B-START(";
	static final String OLD_METHOD_END   = "// --- <<B2B-END>> ---";
	static final String OLD_SHARED_START = "// --- <<B2B-START-SHARED>> ---";
	static final String OLD_SHARED_END   = "// --- <<B2B-END-SHARED>> ---";

	static final String IMPORT_START  = "// --- <<IS-START-IMPORTS>> ---";
	static final String IMPORT_END    = "// --- <<IS-END-IMPORTS>> ---";
	static final String METHOD_START  = "// --- <<IS-START(";
	static final String METHOD_END    = "// --- <<IS-END>> ---";
	static final String SHARED_START  = "// --- <<IS-START-SHARED>> ---";
	static final String SHARED_END    = "// --- <<IS-END-SHARED>> ---";
	/**
	 * Field line prefixes; the trailing space is part of the match, and parseField reads from just
	 * after "] ".
	 */
	static final String FIELD_INPUT   = "// [i] ";
	static final String FIELD_OUTPUT  = "// [o] ";
	static final String SPEC_POINTER  = "// @specification ";
	static final String SUBTYPE       = "// @subtype ";
	static final String SIGTYPE       = "// @sigtype ";
	static final String STATELESS     = "// @stateless";
	/**
	 * Every line fragment reads goes through this method.
	 */
	String nextLine(BufferedReader reader) throws IOException {
		return reader.readLine();
	}

	/**
	 * An empty list gives null instead of an empty array.
	 */
	String[] vToS(List<String> list) { //copy list objects to array
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}

	/**
	 * Empty gives null; otherwise the methods come back in the order of their Sortable comparison,
	 * not source order.
	 */
	MethodInfo[] vToM(List<MethodInfo> list) { //copy list objects to a sorted array
		if (list.isEmpty())
			return null;
		MethodInfo[] x = list.toArray(new MethodInfo[list.size()]);
		return (MethodInfo[])QuickSort.sort((Sortable[])(Object)x);
	}

	/**
	 * Holds and rewrites a method's node.ndf values through BaseService; invoking it does nothing
	 * and returns null.
	 */
	class NodeInfo extends BaseService {
		public NodeInfo(NSServiceType implType, String pkg) {
			super(null, implType, pkg);
		}

		public NodeInfo(Values val, String pkg) {
			super(val, pkg);
		}

		@Override
		public Values baseInvoke(Values pipe) {
			return null;
		}

		@Override
		public IData baseInvoke(IData pipe) {
			return null;
		}

		@Override
		protected File getTemplateDir() {
			// Without a template directory from BaseService, the node's package template directory
			// is used.
			File tmplDir = super.getTemplateDir();
			if ((tmplDir == null) && (gPackageName != null))
				tmplDir = NodeUtil.this.resources.getPackageTemplateDir(gPackageName);
			return tmplDir;
		}
	}
	
	
	/**
	 * top and root return null on an empty stack instead of throwing; root is element 0, the
	 * record pushed first.
	 */
	class rStack extends Stack<NSRecord> {
		public NSRecord top() {
			return isEmpty() ? null : (NSRecord)super.peek();
		}
		
		public NSRecord root() {
			return isEmpty() ? null : (NSRecord)super.elementAt(0);
		}
	}
	
	/**
	 * indent is 1 for a field without dashes, which matches a stack holding only the root record.
	 */
	class ParsedField {
		int indent = 0;
		NSField field;
		
		ParsedField(int indent, NSField field) {
			this.indent = indent;
			this.field  = field;
		}
	}
	
	/**
	 * Parses "[dashes] type:dim:opt name [reference] [opts{..} or {..}] [hints[..]] [*]" from just
	 * after "] ". For example "// [i] - field:1:optional names {a,b}" gives indent 2, a string
	 * field of dimension 1 that is optional and named "names", with options a and b. Null is
	 * returned for lines too short to parse.
	 */
	ParsedField parseField(String line) {
		int indent = 0;
		boolean userEdit = false;
		int idx = line.indexOf("] ");
		if (idx < 0)
			return null;
		idx += 2;
    
		// The run of dashes up to the next space sets the depth; dashes with no following space
		// make the line unparseable.
		if (line.charAt(idx) == '-') {
			int idx2 = line.indexOf(' ', idx);
			if (idx2 < 0)
				return null;
			indent = idx2 - idx;
			idx = idx2 + 1;
		}
		
		String trimmedLine = line.substring(idx).trim();
		String opts = null;
		String optsMask = "opts{";
		// "opts{" is looked for first, then " {". A closing '}' is needed for options, and a line
		// ending in "*" then marks the options as user-editable.
		int eol = line.indexOf(optsMask, idx);
		boolean optsFound = false;
		if (eol < 0) {
			optsMask = " {";
			eol = line.indexOf(optsMask, idx);
			if (eol < 0) {
				eol = line.length();
			} else {
				optsFound = true;
			}
		} else {
			optsFound = true;
		}

		if (optsFound) {	
			int eoo = line.indexOf('}', eol);		
			if (eoo >= 0) {
				opts = line.substring(eol + optsMask.length(), eoo);
				if (line.endsWith("*")) {
					userEdit = true;
				}
			}
		}

		//extract the usereditable hint separately
		String uhints = null;
		// Hint text "{k1,v1},{k2,v2}" becomes key/value pairs below, and eol moves just before
		// "hints[" so the hints stay out of the tokens.
		int eoh = line.indexOf("hints[", idx);
		if (eoh >= 0 ) {	
			int eohe = line.indexOf(']', eoh);
			if (eohe >= 0) {
				uhints = line.substring(eoh + 6, eohe);
				if (line.endsWith("*")) {
					userEdit = true;
				}
			}
			eol = eoh - 1;
		}
		
		// The first token holds type, dimension and optional flag, the second the field name, and
		// a third the reference name for recref fields.
		StringTokenizer st = new StringTokenizer(line.substring(idx, eol));
		if (st.countTokens() < 2)
			return null;
		
		StringTokenizer fd = new StringTokenizer(st.nextToken(), ":");
		if (fd.countTokens() < 3)
			return null;
		
		String type = fd.nextToken().toLowerCase();
		// "field" gives a string field, "object" an object field, and "recref" a reference to the
		// record named by the third token. Any other type gives a record, which the caller pushes
		// so that deeper fields nest in it.
		boolean isfield  = type.startsWith("field");  // short for string
		boolean isobject = type.startsWith("object");
		boolean isrecref = type.startsWith("recref");
		// A non-numeric dimension throws NumberFormatException, which passes out through fragment.
		int fdim         = Integer.parseInt(fd.nextToken());
		boolean fopt     = fd.nextToken().toLowerCase().startsWith("opt");
		
		String fname = st.nextToken();
		NSField field;
		if (isfield)
			field = new NSField(null, fname, 1, fdim); // string field
		else if (isobject) {
			field = new NSField(null, fname, 3, fdim); // object field
		} else if (isrecref) {
			if (!st.hasMoreTokens())  // because no reference interface info provided; let's wait until a rebuild
				return null;
			String nm = st.nextToken();
			NSRecord rec = new NSRecord(null, null, 0);
			rec.setNSName(NSName.create(nm));
			field = new NSRecordRef(null, fname, rec, fdim);
		} else
			field = new NSRecord(null, fname, fdim);
		
		field.setOptional(fopt);
		// Options and user-editable hints apply only to string fields; blank option tokens are
		// dropped.
		if (opts != null && isfield) {
			StringParser sp  = new StringParser(opts, ", ", "\"", false);
			List<String> v   = new Vector<String>();
			while (sp.hasMoreTokens()) {
				String e = sp.nextToken();
				if(e != null && e.trim().length() > 0 )
					v.add(e);
			}
			if (v.size() > 0) {
				String[] s = v.toArray(new String[v.size()]);
				if (userEdit) {
					Values hints = field.getHints();
					if ( hints == null ) {
						hints = new Values();
						field.setHints( hints );
					}
					hints.put("field_usereditable", String.valueOf(true));
				}
				field.setStringOptions(s);
			}
		}

		if (uhints != null && isfield) {
			StringTokenizer kv = new StringTokenizer(uhints, "{}");
			Values hints = field.getHints();
			if ( hints == null ) {
				hints = new Values();
				field.setHints( hints );
			}
			
			// The "{}" delimiters leave "k,v" pieces with "," pieces between them; the commas are
			// skipped and each pair is split on its comma.
			while (kv.hasMoreElements()) {
				String kvele = (String) kv.nextElement();
				if (!kvele.equals(",")){
					StringTokenizer ele = new StringTokenizer (kvele, ",");
					String key = (String)ele.nextElement();
					String val = (String)ele.nextElement();
					hints.put(key, val);
				}
			}
		}
		
		// One is added so that top-level fields match a stack holding only the root.
		return new ParsedField(indent + 1, field);
	}
	
	/**
	 * concatenate two classpaths
	 *
	 * @param path1
	 * @param path2
	 * @return the combined classpath with the duplicate class path removed
	 * 
	 */
	static String concatClasspaths(String path1, String path2) {
		Set<String> cpset = new LinkedHashSet<String>();
		
		for (String path : new String[] {path1, path2}) {
			 cpset.addAll(Arrays.asList(path.split(pathSeparator)));
		}
		
		return CollectionExt.join( pathSeparator, cpset ) + pathSeparator;
	}
	
	/**
	 * Creates asset metadata for the named package's directory through AssetManager.
	 */
	public void createAssets(String packageName) {
        AssetManager assetManager = new AssetManager(packageName, resources.getPackageDir(packageName));
        assetManager.createMetadata();
    }
}
