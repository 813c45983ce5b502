/*
 * Serves files from a package's pub directory over HTTP, rendering .dsp pages and the default
 * package's index.html through Reporter and copying or streaming everything else. process wraps
 * _process, which resolves the URL to a package and file, confines the canonical path to the pub
 * directory, substitutes a localized variant, handles directories, checks the ACL through
 * authGroup and authDoc, and then writes the body. Static state is shared by all instances: init
 * builds hostMap and the cache-exclusion patterns, and each constructor rewrites INDEX_HTML. init
 * must run before setHostMap, because setHostMap writes into the table that init creates. Most
 * response paths finish by calling setXFrameOptions and setSecurityHeaders.
 */
package com.wm.app.b2b.server;

import com.talrero.lang.StringExt;
import com.talrero.sc.codec.encode.HTMLEncoder;
import com.talrero.sc.codec.encode.URLEncoder;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.resources.HttpMessageBundle;
import com.wm.security.SSRFCheckHelper;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.template.Reporter;
import com.wm.util.xform.DateTimeDT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
This class returns documents of all kinds to HTTP clients. Documents
are files found within a package's pub directory.
<p>
Documents having file names with extension ".dsp" are treated
as Dynamic Server Pages. Values from the URL-query
or POST input stream are decoded using the CGIBin parser
and a Values object is composed. This value object is in turn passed to the
Reporter class along with the name and directory of the format file. The resulting
byte stream is sent back to HTTP client.
<p>
All other kinds of documents are returned in their file form
without any further transformations.
<p>
If the requested document does not exist, the response code is 404.
If the access right does not permit the user to access the document,
an AccessException is thrown.
<p>
If the doc handler is stateless, the cookie of a newly created session
is cleared after the request executes.
*/
public class HTTPDocHandler implements HTTPHandler {

	public static final int HTTPDOCHNDLR0001 = 1;

	public static final int HTTPDOCHNDLR0002 = 2;

	/** File name suffix for dynamic content.
		*/   
	public static final String ACTIVE_PAGE_SUFFIX = ".dsp";
	
	/**
	 * Upper-cased regular expressions built by compileExcludePagkagesPattern from
	 * watt.cachedirective.exclude.packages. A package whose name fully matches any of them is
	 * served without the no-cache headers that setXFrameOptions otherwise adds. The list is only
	 * ever appended to.
	 */
	private static List<Pattern> excludePackagePatternList = new ArrayList<Pattern>();

	static SimpleDateFormat dateFormatter;

	private static final String ACCESSCATCHALL = "*";

	// maintain association between host names and packages
	// values are package names
	static Hashtable hostMap;
	/**
	 * Path suffix that _process treats as an active page even without the .dsp suffix, built from
	 * defaultPkg using the platform separator. It is static but every constructor rewrites it, so
	 * the handler constructed last decides its value.
	 */
	static String INDEX_HTML = "";
	
	/**
	 * Requests whose URL ends with this page name are still rendered, but their root token is not
	 * added to the Reporter cache.
	 */
	private static final String CSRF_SETTING_PAGE ="security-csrf.dsp";
		
	/**
	 * Builds hostMap from watt.server.hostMap, a comma-separated list of host=package pairs. For
	 * example "a.com=PkgA,b.com" yields at most one entry, for a.com, because "b.com" splits into
	 * only one token.
	 */
	static void init() {
		hostMap = new Hashtable();
		// This local string shadows the static hostMap field, so the property text and the
		// Hashtable stay distinct values.
		String hostMap = System.getProperty("watt.server.hostMap");
		if (hostMap != null) {
			StringTokenizer st = new StringTokenizer(hostMap, ",");
			while(st.hasMoreTokens()) {
				StringTokenizer pair = new StringTokenizer(st.nextToken(), "=");
				// Entries without exactly two '='-separated tokens are skipped, for example "x"
				// with one token or "a=b=c" with three.
				if (pair.countTokens() != 2) {
					continue;
				}
				// setHostMap drops a pair whose package cannot be found, logging it instead of
				// failing init.
				setHostMap(pair.nextToken(), pair.nextToken());
			}
		}
		dateFormatter = new SimpleDateFormat("MM/dd/yy h:mm aa");
		// Exclusion patterns are compiled only here, so a later change to the property takes
		// effect only on another init call.
		compileExcludePagkagesPattern();
	}
	
	/**
	 * Package whose pub directory serves URLs whose first segment names no package. It is WmAdmin
	 * in safe boot, and otherwise watt.server.defaultPackage, which also defaults to WmAdmin.
	 */
	String defaultPkg;
		
	public HTTPDocHandler() {
		if (Server.isSafeBoot())
			defaultPkg = "WmAdmin";
		else {
			defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
		}
		INDEX_HTML = File.separator+defaultPkg+File.separator+"pub"+File.separator+"index.html";
	}
	
	/**
	 * Process a request from browser to get a file
	 */
	public boolean process(ProtocolState state)
	throws IOException, AccessException {
		@SuppressWarnings("unused")
		int port = state.gSocket.getLocalPort();
        // The admin-UI port restriction is checked before any file lookup, so a restricted request
        // gets a forbidden HttpFormatException whatever path it asks for.
        if(AdminPortsAccessManager.isAdminUIRestricted((HTTPState)state))
            throw new HttpFormatException(HttpMessageBundle.class, "40", "", HttpURLConnection.HTTP_FORBIDDEN);
		
		boolean procOK = false;
		try {
			procOK = _process(state);
		} catch(AccessException ae) {
			if (state != null) {
					Session context = state.gInvokeState.getSession();
					if (context != null && context.getCalls() < 2) {
						state.cleanUpSession(context);
					}
			}
			throw ae;
		}

		// After a successful run, a stateless doc handler clears the cookie only for a session
		// that this request created. _process marks active pages and access failures as not
		// stateless, so those keep their cookie.
		if (state != null) {
			Session context = state.gInvokeState.getSession();
			boolean stateless = state.gInvokeState.isDocHandlerStateless();
			if (context != null && stateless && state.isNewSession())
				state.clearCookieID(); 
		}
			
		return procOK;
	}
	
	
	/**
	 * Maps the request URL to a file and writes the whole response. It returns false where
	 * setAccessForbiddenResponse refuses the request directly and true otherwise, and an ACL
	 * failure surfaces as an AccessException. The order is fixed: package resolution,
	 * pub-directory containment, locale substitution, directory handling, ACL check, then content
	 * type and body.
	 */
	public boolean _process(ProtocolState state) throws IOException, AccessException
	{
		Locale locale = state.getLocale();

		// Need to strip off the /<pkgname> part and look for file in package's
		// pub directory.
		// gReqUrl begins with forward slash
		int index = state.gReqUrl.indexOf("/", 1);
		// The search starts at position 1, so a character at position 0 never ends the package
		// name. For "WmRoot/a/b.html", index is 6, pkgname is "WmRoot" and "a/b.html" is the path
		// inside the pub directory. With no further slash, the whole URL is taken as the package
		// name.
		String pkgname = (index < 0) ? state.gReqUrl : state.gReqUrl.substring(0, index);
		
		if(Server.isMultiWorkspace)
		{
			// In multi-workspace mode, any request with a non-blank path after the first segment
			// runs in the root workspace. A request for only the first segment keeps the current
			// workspace.
			String secondPartOfUrl = (index < 0) ? "" : state.gReqUrl.substring(index + 1);
			if(!Strings.isEmpty(secondPartOfUrl.trim()))
			{
				// request is not made for the context root, so use the root workspace
				InvokeState.getCurrentState().setWorkspaceId("_ROOT");
			}
		}
		
		// Try first w/o mapping host names to packages
		Package pkg = PackageManager.getPackage(pkgname);
		PackageStore pkgstore = null;
		File reqDoc;
		if (pkg != null) {
			pkgstore = pkg.getStore();
			// A URL that names a package but has no further slash resolves to that package's pub
			// directory itself.
			reqDoc = (index < 0) ? pkgstore.getPubDir() : new File(pkgstore.getPubDir(), state.gReqUrl.substring(index + 1));
		}
		else {
			// Otherwise assume this is going to a package specific by
			// Host header. 
			// first check for hostname mapped to package
			String host = state.gReqHdr.getFieldValue("Host");
			String hm = null;
			// Host lookup is an exact Hashtable match on the header value, so "a.com:5555" does
			// not find an entry stored as "a.com".
			if ((host != null) && (hostMap != null))
			hm = (String)hostMap.get(host);
			if (hm == null)
			hm = defaultPkg; // global default pkg
			pkg = PackageManager.getPackage(hm);
			// A host-mapped or default package that is missing, has no state or is disabled is
			// replaced by WmRoot. Only when WmRoot itself is absent does the request fail with an
			// IOException.
			if (!(pkg != null && pkg.getState() != null && pkg.getState().isEnabled()))
			 {
	  
				pkg = PackageManager.getPackage("WmRoot"); // safe fallback
			 }
			if (pkg == null) {
					throw new LocalizedIOException(ServerExceptionBundle.class,
					ServerExceptionBundle.NO_VALID_ACTIVE_PKG, "");
			}      
	
			pkgstore = pkg.getStore();
			// In this branch the whole URL, first segment included, is resolved under the fallback
			// package's pub directory.
			reqDoc = new File(pkgstore.getPubDir(), state.gReqUrl);
		}
		//first check if the packages is enabled or not
		if (!pkg.getState().isEnabled()) {
		// package is not enabled so send 404 not found
			return returnDocNotFoundResponse(state, pkg.getName());
		}

		// Ensure document does not reside outside of the pub-dir.
		// If it does, the client might be attempting to circumvent access
		// checking.

		String canonicalPath = null;
		try {
			// Canonicalization resolves ".." segments and links, so the containment test below
			// compares real paths. A failure to canonicalize is answered as not found.
			canonicalPath = reqDoc.getCanonicalPath();
		} catch (Exception ex) {
			// No need to report these exceptions
			return returnDocNotFoundResponse(state , pkg.getName());
		}
		String pubDir = pkgstore.getPubDir().getCanonicalPath();
		int pdLen = pubDir.length();
		// inPubDir is a plain string-prefix test. sameNameDir then requires the next character to
		// be a separator, and equal lengths mean the request is the pub directory itself.
		boolean inPubDir = canonicalPath.regionMatches(0, pubDir, 0, pdLen);
		boolean sameNameDir = true;
		if (canonicalPath.length() > pubDir.length())
		sameNameDir = (canonicalPath.charAt(pdLen) == File.separatorChar);

		if (!inPubDir)
		return returnDocNotFoundResponse(state, pkg.getName());
		// A path that only shares a name prefix, such as /p/pubX/f against /p/pub, is replaced by
		// the pub directory, so the request is answered as if the pub directory had been
		// requested.
		if (!sameNameDir) {
		canonicalPath = pubDir;
		pubDir = null;
		}
		reqDoc = null;

		// Now intelligently try to replace with localized match. 
		int breakpoint = canonicalPath.lastIndexOf(File.separator);
		String baseDir;
		String fileName;
		File path = new File(canonicalPath);
		if (path.isDirectory()) {
			// For a directory, the full path is kept as baseDir and fileName is empty.
			baseDir = canonicalPath;
			fileName = "";
		} else {
			baseDir = canonicalPath.substring(0,breakpoint);
			fileName = canonicalPath.substring(breakpoint + 1);
		}

		File localeDir = new File(baseDir, locale.toString());
		reqDoc = new File(localeDir, fileName);
		if (! reqDoc.exists() ) {
			localeDir = new File(baseDir, locale.getLanguage());
			reqDoc = new File(localeDir, fileName);
		}

		// English requests skip the JVM default-locale candidates and go straight to the
		// unlocalized path.
		if ( ! reqDoc.exists() && ! locale.getLanguage().equalsIgnoreCase("en") ) {
			localeDir = new File(baseDir, Locale.getDefault().toString());
			reqDoc = new File(localeDir, fileName);
			if ( ! reqDoc.exists() ) {
					localeDir = new File(baseDir, Locale.getDefault().getLanguage());
					reqDoc = new File(localeDir, fileName);
			}
		}

		// The unlocalized canonical path is the last candidate; if even that is missing, the
		// response is a 404.
		if ( ! reqDoc.exists() )
			reqDoc = new File(canonicalPath);

		if (!reqDoc.exists()) {
			// No such file. Notify client.
			return returnDocNotFoundResponse(state, pkg.getName());
		}

		if (reqDoc.isDirectory()) {
				// A directory is served only when the URL ends with '/' or is empty. Any other
				// directory URL is answered by the trailing-slash redirect below.
				if (state.gReqUrl.endsWith("/") || state.gReqUrl.length() == 0) {
					// Look for an index.dsp file. Look for an index.html
					// file. If one is found, use that as the file to return
					// to the client.
					boolean defaultFilePresent = false;
					// index.dsp takes precedence over index.html. The chosen file then goes
					// through the same .access, ACL and rendering steps as a directly requested
					// file.
					File tmp = new File(reqDoc, "index.dsp");
					if (tmp.exists()) {
						reqDoc = tmp;
						defaultFilePresent = true;
					} else {
						tmp = new File(reqDoc, "index.html");
						if (tmp.exists()) {
							defaultFilePresent = true;
							reqDoc = tmp;
						}
					}

					// Give out directory listings? (Safer to not do this)
					boolean displayDirectories = Boolean.valueOf(System.getProperty("watt.server.displayDirectories","false")).booleanValue();
					/*
					* Check if HTTPDocHandler allows to browse directories, 
					* If not ask for authentication so that only authenticated user can see the contents.
					*/
					if (!defaultFilePresent && displayDirectories) {
						// No default file.
						// Return a directory listing. Anonymous clients are
						// refused the listing.
						if (state.getUserName() == null) {
							// Listings need both a logged-in user and ACL permission for the
							// directory, looked up through authGroup on the directory path.
							return setAccessForbiddenResponse(state , pkg , false);
						}
						if (!authDoc(reqDoc, authGroup(pkg, reqDoc), state.gInvokeState.getUser())) {
							return setAccessForbiddenResponse(state , pkg , false);
						}
						// The dir.html template is searched under the server lib directory by full
						// locale, then by language, then in lib itself.
						File libDir = Server.getLibDir();
						File locDir = new File(libDir, locale.toString());
						File dirFile = new File(locDir, "dir.html");
						if (!dirFile.exists()) {
							locDir = new File(libDir, locale.getLanguage());
							dirFile = new File(locDir, "dir.html");
						}
						if (!dirFile.exists()) {
							locDir = libDir;
							dirFile = new File(locDir, "dir.html");
						}

						Reporter report = new Reporter("dir.html", locDir, EncUtil.getNetEncoding(), state.getLocale());

						Values output = new Values();
						String[] fileNames = QuickSort.sort(reqDoc.list());
						if (reqDoc != null) {
							String[] cols = {"type", "name", "date", "size"};
							Table fileTable = new Table(cols);
							int slashIndex;
							// Walks back from just before the last slash to the previous slash to
							// build the parent link. For "a/b/c/", the last slash is at 5, so the
							// scan starts at 4, finds the slash at 3 and gives "/a/b". For "a/",
							// the loop never runs and the parent is "/".
							for (slashIndex = state.gReqUrl.lastIndexOf('/') - 1; slashIndex > 0; slashIndex--)
								if (state.gReqUrl.charAt(slashIndex) == '/')
									break;
							String up = "/" + ((slashIndex > 0) ? state.gReqUrl.substring(0, slashIndex) : "");
							output.put("parent", up);
							for (int i = 0; i < fileNames.length ; i++) {
								String[] rowFields = new String[4];
								// Type, modification time and size are read from the file system
								// at request time, so the listing reflects the directory's current
								// contents.
								File entry = new File(Strings.cat(reqDoc.toString(), "/" , fileNames[i] ));
								if (entry.isDirectory()) {
									rowFields[0] = "dir";
								} else {
									rowFields[0] = "file";
								}
								rowFields[1] = fileNames[i];
								rowFields[2] = DateTimeDT.convertDate(new Date(entry.lastModified()), "yyyy-MM-dd HH:mm:ss z", null);
								rowFields[3] = Long.toString(entry.length());
								fileTable.addRow(rowFields);
							}
							output.put("files", fileTable);
							output.put("directory", state.gReqUrl);
						}
						
						state.gRespHdr.setField("Content-Type", "text/html");
						setXFrameOptions(state.gRespHdr, pkg.getName(), null);
						setSecurityHeaders(state.gRespHdr);
						state.gResponse.write(report.reportIData(output));
						Session ssn = state.gInvokeState.getSession();
						// The session is kept unless the port is stateless, the same rule that
						// applies at the end of _process.
						if (ssn != null && !state.getInvokeState().isStatelessPort())
							ssn.setKeepSession();
						return true;
					}
					// A directory with no index file while listings are disabled gets a 403 rather
					// than a 404.
					if(reqDoc.isDirectory() && !displayDirectories)
					{
						setSecurityHeaders(state.gRespHdr);
						return setAccessForbiddenResponse(state , pkg , false);
					}
				}
				// Client should specify name of directory by ending with a slash
				else {
					// Check for potential redirection hack 
					if(isRedirectionHack(state.gReqUrl)){
						return returnDocNotFoundResponse(state, pkg.getName());
					}
					// If earlier processing already set a location, nothing is written here, but
					// the method still returns true.
					String location = state.gRespHdr.getFieldValue("location");
					if (Strings.isEmpty(location)) {
						state.gRespHdr.setField("location", Strings.cat("/", state.gReqUrl, "/"));
						state.gRespHdr.setResponse(302, HTTPMessages.getClientMessage("11"));
						state.gResponse.write(EncUtil.getNetBytes("<B>" + HTTPMessages.getClientMessage("11") + "</B>\r\n"));
						setXFrameOptions(state.gRespHdr, pkg.getName(), null);
						setSecurityHeaders(state.gRespHdr);
					}
					return true;
				}
		}


		// .access files are always refused with a 403, before the ACL is even consulted.
		if (fileName.equals(".access")) {
			return setAccessForbiddenResponse(state , pkg , false);
		}

		// The ACL is looked up on the unlocalized path (baseDir plus the served file's name), so a
		// localized variant shares the access group of its base document. For a directory index,
		// the key is the directory's index.dsp or index.html.
		File baseDoc = null;
		if (reqDoc != null)
		  baseDoc = new File(baseDir, reqDoc.getName());

		String aclGroup = authGroup(pkg, baseDoc);

		// On denial, either a meta refresh to watt.server.noAccessURL or an HTML notice is
		// written. The handler is marked as not stateless, and the AccessException then reaches
		// process, which may clean up the session.
		if (!authDoc(reqDoc, aclGroup, state.gInvokeState.getUser())) {
		
			String noAccessUrl = System.getProperty("watt.server.noAccessURL");
			if (!StringExt.isEmpty(noAccessUrl, true)) {
				//redirect to the URL specified instead of responding with a 403
				state.gResponse.write(EncUtil.getNetBytes("<meta http-equiv=\"refresh\" content=\"0;url=" + noAccessUrl + "\">\r\n"));
			} else {
				String charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
				state.gRespHdr.setField("Content-Type", "text/html" + charset);
				state.gResponse.write(EncUtil.getNetBytes("<h4>" + HTTPMessages.getClientMessage("13") + "</h4>\r\n"));
				setSecurityHeaders(state.gRespHdr);					
			}
			state.gInvokeState.setDocHandlerStatelessStatus(false);
			throw new AccessException(HTTPMessages.getClientMessage("13"));
		}

    
		int dotIndex = state.gReqUrl.lastIndexOf('.');
		String mt = null;
		String fileExtension = null;
		String cacheFile = null;
		// The extension comes from the last dot in the URL rather than from the resolved file, and
		// it is upper-cased with Locale.ROOT for the MIME lookup. For example "a/b.min.css" yields
		// "CSS", and a dot at position 0 is ignored.
		if ((dotIndex > 0) && (dotIndex < state.gReqUrl.length())) {
			fileExtension = state.gReqUrl.substring(dotIndex+1).toUpperCase(Locale.ROOT); //get rid of the leading '.'
                        mt = MimeTypes.getTypeFromExtension(fileExtension);
		}
        
        if(fileExtension != null){
            // WOFF, WOFF2, CSS, GIF and PNG make cacheFile non-null. setXFrameOptions then sends a
            // private cache header instead of no-cache.
            if(fileExtension.equalsIgnoreCase("WOFF")|| fileExtension.equalsIgnoreCase("WOFF2")  || fileExtension.equalsIgnoreCase("CSS") || fileExtension.equalsIgnoreCase("GIF") ||fileExtension.equalsIgnoreCase("PNG")){
		    cacheFile= "true";
            }
        }
		
		// An unknown or absent extension is served as text/html.
		if (mt!= null) {
			state.gRespHdr.setField("Content-Type", mt);
		} else {
			state.gRespHdr.setField("Content-Type", "text/html");
		}
    

		// Now send data back
		if (reqDoc.length() == 0) {
			// Empty document: write a single newline
			state.gResponse.write(EncUtil.getNetBytes("\r\n"));
		} else {
			// Active pages are .dsp files (case-insensitive) or a path ending with INDEX_HTML, the
			// default package's pub/index.html.
			if (reqDoc.getName().toLowerCase().endsWith(ACTIVE_PAGE_SUFFIX) || reqDoc.getPath().endsWith(INDEX_HTML)) {
				// Process as an active page
				
				// The page is served for the requesting user, so keep its
				// session and make it the current user for the Reporter.
				state.gInvokeState.setDocHandlerStatelessStatus(false);
				InvokeState.setCurrentUser(state.gInvokeState.getUser());

				CGIBinCoder coder = new CGIBinCoder();
				Values input;
				// Request type 2 takes form fields from the request body. Other types decode the
				// URL query, or use empty input when there is none.
				if (state.gReqHdr.getRequestType() == 2) {
					input = coder.decode( state.gRequest.getInputStream(), EncUtil.getNetEncoding());
				} else if (state.gURLQuery == null) {
					input = new Values();
				} else {
					input = coder.decode(
						new ByteArrayInputStream(EncUtil.getNetBytes(state.gURLQuery)),
						EncUtil.getNetEncoding());
				}
			
			// loc and baseDir together choose the template to render. The CSRF redirect path below
			// may replace both.
			String loc = reqDoc.getName();
			CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
			String actoinToPerform = CSRFGuardManager.getInstance().getActionToPerform();
		boolean csrfGuardEnabled = csrfMgr.isCSRFGuardEnabled();
			
				boolean needToContinue = true;
				// With the guard enabled, a page is blocked in either of two cases. One is a
				// User-Agent header that differs from the value stored in the session. The other
				// applies to URLs the manager says need checking, for agents it does not allow:
				// there the request token must be present and match.
				if(csrfGuardEnabled)
				{
		    String tokenVal = csrfMgr.getTokenValue();
					Session session = Service.getSession();
					String userAgent=null;
					String tokenValInReq = (String)input.get("secureCSRFToken");
					if(null !=session)
					{
						userAgent = (String)session.get("userAgent");
						String userAgentFromUser = state.gReqHdr.getFieldValue("User-Agent");
						if(userAgentFromUser != null && !userAgentFromUser.equals(userAgent))
								needToContinue=false;						
					}
					
					if(csrfMgr.needToCheckToken(state.gReqUrl))
					{
						if(!csrfMgr.isAgentAllowed(userAgent))
						{		
							// When the form field is absent, an X-Requested-With header containing
							// "ajaxRequest" lets the token be read from a request header named
							// secureCSRFToken.
							if(tokenValInReq == null){
								String xRequestedWith = state.gReqHdr.getFieldValue("X-Requested-With");
								if(null !=xRequestedWith && -1 !=xRequestedWith.indexOf("ajaxRequest"))
									tokenValInReq = state.gReqHdr.getFieldValue("secureCSRFToken");
							}
					
							// A null on either side fails the check; only two non-null, equal
							// strings pass.
							if(tokenValInReq !=null && tokenVal !=null)
							{
								if(!tokenValInReq.equals(tokenVal))
									needToContinue=false;
							}
							else
								needToContinue = false;
						}						
					}
					if (!needToContinue) {
				   	// With the REDIRECT action, rendering continues with WmRoot's redirect.html,
				   	// found through the same locale fallback as above. With any other action, or
				   	// when that page is missing, a 403 is written and nothing is rendered.
				   	if("REDIRECT".equals(actoinToPerform))
												{
													needToContinue=true;
														//redirect to custom page		
														pkg = PackageManager.getPackage("WmRoot"); // safe fallback																				
														pkgstore = pkg.getStore();
														baseDir = pkgstore.getPubDir().getCanonicalPath();
														loc = "redirect.html";
														localeDir = new File(baseDir, locale.toString());
							reqDoc = new File(localeDir, loc);
							if (! reqDoc.exists() ) {
								localeDir = new File(baseDir, locale.getLanguage());
								reqDoc = new File(localeDir, loc);
							}
		if ( ! reqDoc.exists() && ! locale.getLanguage().equalsIgnoreCase("en") ) {
							localeDir = new File(baseDir, Locale.getDefault().toString());
								        reqDoc = new File(localeDir, loc);
								        if ( ! reqDoc.exists() ) {
								            localeDir = new File(baseDir, Locale.getDefault().getLanguage());
								            reqDoc = new File(localeDir, loc);
								        }
							    }
							  if ( ! reqDoc.exists() )
							  reqDoc = new File(baseDir, loc);

														if(!reqDoc.exists())
		    																needToContinue = setAccessForbiddenResponse(state , null , true);
												} else {
		   				needToContinue = setAccessForbiddenResponse(state , null , true);												
    }
	                // Every blocked request is journaled, and also written to the security audit
	                // log with the URL and user when that log is enabled, whichever action was
	                // taken.
	                JournalLogger.logError(2,54,state.gReqUrl);
	                if(AuditLogManager.isSecurityLogEnabled())
	                   AuditLogManager.securityLog("CSRFGUARD", "304", "FAILURE", new Object[] {state.gReqUrl, state.gUserName});
				 }
				}
			
				if (needToContinue){
				// Rendering reads loc from baseDir, so after a CSRF redirect it produces
				// redirect.html instead of the requested page.
				Reporter reporter = new Reporter(loc, new File(baseDir), "UTF8", state.getLocale(),true);
				String contentType = state.gRespHdr.getFieldValue("Content-Type");
				//force charset to UTF8 for response, to match our output
				state.gRespHdr.setField("Content-Type", contentType + "; charset=utf-8");
				
				reporter.setNamespace(Namespace.current());
			
				byte[] dspBytes = reporter.reportIData(input);
		
				// Placeholders are replaced in the decoded text. With the guard on,
				// _CSRF_TOKEN_NAME_ becomes the quoted field name and _CSRF_TOKEN_VALUE_ the
				// quoted current token; with it off, both become ''.
				String dspString = new String(dspBytes, "UTF8"); 
		if(csrfGuardEnabled)
				{
				   dspString = dspString.replaceAll("_CSRF_TOKEN_NAME_", "'secureCSRFToken'"); 
				   dspString = dspString.replaceAll("_CSRF_TOKEN_VALUE_", "'" + CSRFGuardManager.getInstance().getTokenValue() + "'"); 
				}
				else
				{
				   dspString = dspString.replaceAll("_CSRF_TOKEN_NAME_", "''");
				   dspString = dspString.replaceAll("_CSRF_TOKEN_VALUE_", "''");
				}

				// The placeholder becomes the literal "true" or "false".
				dspString = dspString.replaceAll("_IS_CSRF_GUARD_ENABLED_",""+csrfGuardEnabled); 
				state.gResponse.write(dspString.getBytes("UTF8"));
				//release references to the page content
				dspString=null;
				dspBytes=null;	
					// The root token is cached using the file actually found, which after a CSRF
					// redirect is redirect.html.
					boolean needToCache= true;
					// Don't add tokens into Reporter's cache if request is for the CSRF Guard settings page.
					if (state.gReqUrl != null && state.gReqUrl.endsWith(CSRF_SETTING_PAGE)) {
						needToCache = false;
					}
					if (needToCache) {
						      reporter.addRootTokenToCache(reqDoc);
					}
			      }
			} else {
				// Process as normal file
				
                                //large files are streamed, smaller ones are copied in 4 KB blocks
				InputStream fileStream = new FileInputStream(reqDoc);
				// The length is cast to int. Files above HTTP_CHUNK_SIZE * 25 bytes are handed to
				// the response as a stream along with that length; smaller ones are copied here in
				// 4096-byte blocks until toRead bytes have been written.
				int toRead = (int)reqDoc.length();
				if(toRead > HttpHeader.HTTP_CHUNK_SIZE * 25)
				{					
					state.gResponse.setOutputByStream(fileStream, toRead);				
                                }else {
                                	byte[] buffer = new byte[4096];
                                    while(toRead>0) {
                                    	int read = fileStream.read(buffer, 0, 4096);
                                    	toRead-= read;
                                        state.gResponse.write(buffer, 0 , read);
                                    }
					fileStream.close();
          			}
			}	
			// Cache and frame headers use the package that served the content, which after a CSRF
			// redirect is WmRoot.
			setXFrameOptions(state.gRespHdr, pkg.getName(), cacheFile);
			setSecurityHeaders(state.gRespHdr);
		}
		// Active pages and plain files both keep the session unless the port is stateless.
		Session ssn = state.gInvokeState.getSession();
		if(ssn != null){
			if (!state.getInvokeState().isStatelessPort()) ssn.setKeepSession();
		}
		return true;
	}
	/**
	 * Flags a directory URL before the trailing-slash redirect in three cases. The first is a URL
	 * ending in ".." optionally followed by backslashes, for example "a/.." or "a/..\\". The
	 * second is any CR or LF. The third, when SSRF checks on redirects are on, is a URL that no
	 * allow-list pattern matches.
	 */
	private boolean isRedirectionHack(String requestURL){
		
		if(requestURL.matches(".*\\.\\.(\\\\)*$")){
			return true;
		}
		
		if (requestURL.contains("\n") || requestURL.contains("\r"))
		{
			return true;
		}
		
		if(SSRFCheckHelper.isPerformSSRFOnRedirect() 
				&& !isRedirectAllowed(requestURL)){
			return true;	
		}
		
		return false;
	}
	
	/**
	 * Uses Matcher.matches, so a pattern must cover the whole URL; an empty allow list rejects
	 * every URL.
	 */
	private boolean isRedirectAllowed(String url) {
		Set<Pattern> urlAllowList = SSRFCheckHelper.getHostAllowList();
		Matcher matcher = null;
		for (Pattern pattern : urlAllowList) {
			matcher = pattern.matcher(url);
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}
	private void setXFrameOptions(HttpHeader respHdr, String pkgName, String cacheFile) {
		// DENY is served as SAMEORIGIN
		String frameOption = Config.getProperty("watt.server.http.x-frame-options");
		if (frameOption != null && !frameOption.isEmpty()) {
			if(frameOption.equalsIgnoreCase("DENY")){
				frameOption= "SAMEORIGIN";
			}
			respHdr.setField("X-Frame-Options", frameOption);
		}
		if (!isPackageInExcludeList(pkgName)) {
			respHdr.setField("Cache-Control", "no-cache, no-store");
			respHdr.setField("Pragma", "no-cache");
		}
		if(cacheFile != null){
			respHdr.setField("Cache-Control", "private, max-age=604800");
			respHdr.setField("Pragma", "");
		}

	}
	
	/**
	 * Each of the first four headers is copied verbatim from its config property unless that
	 * property is empty or "none". These are the only headers this method sets besides the
	 * cross-domain policy header.
	 */
	public static void setSecurityHeaders(HttpHeader respHdr) {		
		String contentTypeOptions = Config.getProperty("watt.server.http.X-Content-Type-Options");
		if(!Strings.isEmpty(contentTypeOptions) && !"none".equalsIgnoreCase(contentTypeOptions)) {
			respHdr.setField("X-Content-Type-Options", contentTypeOptions);
		}
		String xssProtection = Config.getProperty("watt.server.http.X-XSS-Protection");
		if(!Strings.isEmpty(xssProtection) && !"none".equalsIgnoreCase(xssProtection)) {
			respHdr.setField("X-XSS-Protection", xssProtection);
		}
		String strictTransportSecurity = Config.getProperty("watt.server.http.Strict-Transport-Security");
		if(!Strings.isEmpty(strictTransportSecurity) && !"none".equalsIgnoreCase(strictTransportSecurity)) {
			respHdr.setField("Strict-Transport-Security", strictTransportSecurity);
		}
		String contentSecurityPolicy = Config.getProperty("watt.server.http.Content-Security-Policy");
		if(!Strings.isEmpty(contentSecurityPolicy) && !"none".equalsIgnoreCase(contentSecurityPolicy)) {
			respHdr.setField("Content-Security-Policy", contentSecurityPolicy);
		}
		// this header is only sent when configured as "none"
		String permittedCrossDomianPolices = Config.getProperty("watt.server.http.X-Permitted-Cross-Domain-Policies");
		if(!Strings.isEmpty(permittedCrossDomianPolices) && ("none".equalsIgnoreCase(permittedCrossDomianPolices.trim()))) {
			respHdr.setField("X-Permitted-Cross-Domain-Policies", "none");
		}
	}
	
	/**
	 * Writes a 403 with one of two message bodies, choosing the csrfAttack message when the flag
	 * is true. Frame and cache headers are skipped when pkg is null, as on the CSRF paths. It
	 * always returns false, so callers can return or store the result directly.
	 */
	private boolean setAccessForbiddenResponse(ProtocolState state, Package pkg ,boolean csrfAttack) throws IOException{		
		
		state.gRespHdr.setResponse(403, HTTPMessages.getClientMessage("12"));
		state.gRespHdr.setField("Content-Type", "text/html");
	 	if(!csrfAttack)
	 	   state.gResponse.write(EncUtil.getNetBytes("<h4>" + HTTPMessages.getClientMessage("13") + "</h4>"));
	 	else
	 	   state.gResponse.write(EncUtil.getNetBytes("<h4>" + HTTPMessages.getClientMessage("29") + "</h4>"));
	 	if(pkg!=null)
	 	 setXFrameOptions(state.gRespHdr, pkg.getName(), null);
	 	setSecurityHeaders(state.gRespHdr);
	 	return false;
	}

	// Looks up the ACL group mapped to the document, falling back to the
	// catch-all entry of its directory.
	String authGroup(Package pkg, File reqDoc) throws IOException {
		File canonicalPathFile = new File(reqDoc.getCanonicalPath());
		String parent = canonicalPathFile.getParent();
		String name = canonicalPathFile.getName();
		String sanitizedName = null;
		
		// A trailing slash or backslash on the name is dropped before the lookup.
		if(!name.endsWith("/") && !name.endsWith("\\")) {
			sanitizedName = name;
		}else {
			sanitizedName = name.substring(0, name.length() - 1);
		}
		Hashtable quickAccess = pkg.getPublicACLMapping();
		String aclGroup = null;
		// On case-insensitive file systems both keys are upper-cased, so only upper-cased entries
		// in the mapping can match there.
		if(FileUtil.isFileSystemCaseSensitive) { 
			aclGroup = (String)
				quickAccess.get(Strings.cat(parent, File.separator, sanitizedName));
			if(aclGroup == null) {
				aclGroup = (String)quickAccess.get(Strings.cat(parent, File.separator, ACCESSCATCHALL));
			}
		}else{
			aclGroup = (String)
				quickAccess.get(Strings.cat(parent, File.separator, sanitizedName).toUpperCase());
			if(aclGroup == null) {
				aclGroup = (String)quickAccess.get(Strings.cat(parent, File.separator, ACCESSCATCHALL).toUpperCase());
			}
		}
		return aclGroup;
	}

	/**
	 * A null group means the document has no ACL entry, and the "Default" ACL decides; reqDoc
	 * itself is not consulted.
	 */
	boolean authDoc(File reqDoc, String aclGroup, User user) {
		if (aclGroup == null) aclGroup = "Default";
		boolean ret = ACLManager.allow(aclGroup, user);
		return ret;
	}

	/**
	 * Ignores null arguments and records a mapping only for a package found at call time; an
	 * unknown package is logged and skipped. A later call for the same host replaces the earlier
	 * package.
	 */
	public static void setHostMap(String host, String pkg) {
		if (host == null || pkg == null)
			return;
		if (PackageManager.getPackage(pkg) != null) {
			hostMap.put(host, pkg);
		} else {
			// log message and continue
			JournalLogger.logError(1, 54,pkg);
		}
	}


	/**
	 * When watt.server.noObjectURL is non-blank, answers with a 302 to that URL instead of a 404.
	 * Otherwise the status text carries the URL-encoded request URL, and the body may echo the
	 * URL, URL-encoded if it contains CR or LF and HTML-encoded otherwise. The method always
	 * returns true, meaning a response was written.
	 */
	private boolean returnDocNotFoundResponse(ProtocolState state, String pkgName) throws IOException {

		//get redirect url if it is set 
		String redirUrl = System.getProperty("watt.server.noObjectURL");

		//if it is set, redirect the client to the specified url
		if (!StringExt.isEmpty(redirUrl , true)) {
			state.gRespHdr.setField("location", redirUrl);
			state.gRespHdr.setResponse(302, HTTPMessages.getClientMessage("9"));
			state.gResponse.write(EncUtil.getNetBytes("\r\n"));
		//if it is not set, send the client default 404 response
		}
		else{
			state.gRespHdr.setField("Content-Type", "text/html");

			String reqURL = state.gReqUrl.toString();
			state.gRespHdr.setResponse(404, Strings.cat( HTTPMessages.getClientMessage("9")+": ",URLEncoder.encoder().encode(reqURL)));
			
			state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
			String tempReqURL = reqURL;
			if(tempReqURL.contains("\r") || tempReqURL.contains("\n"))
				tempReqURL = URLEncoder.encoder().encode(tempReqURL);
			else 
				tempReqURL = HTMLEncoder.encoder().encode(tempReqURL);
			
			// Whether the URL is echoed depends on the returned value equalling "true", compared
			// case-insensitively.
			String responseWithUrl = Config.getProperty("true", "watt.server.http.404.responseWithURL");
			if (responseWithUrl.equalsIgnoreCase("true")) {
				state.gResponse.write(EncUtil.getNetBytes("<b>" + HTTPMessages.getClientMessage("10") +"</b> "+"(<i>"+ tempReqURL+"</i>)</body></html>\r\n"));
			} else {
				state.gResponse.write(EncUtil.getNetBytes("<b>" + HTTPMessages.getClientMessage("10") +"</b></body></html>\r\n"));
			}
		}
		setXFrameOptions(state.gRespHdr, pkgName, null);
		setSecurityHeaders(state.gRespHdr);
		return true;
	}
		
		
	/**
	 * This method parses the system property watt.cachedirective.exclude.packages and compiles all the expression. If there is no
	 * property set - it does nothing. 
	 */
	private static void compileExcludePagkagesPattern() {
		String excludePackages =  System.getProperty("watt.cachedirective.exclude.packages");
		
		if(Strings.isEmpty(excludePackages)) {
			return;
		}

		String pattern = null;
		String[] excludePackagesArray = excludePackages.split(",");
		
		
		// Each comma-separated entry is trimmed and upper-cased. Entries with '*' have their dots
		// escaped and each '*' turned into '.*', so "wmlan.*.pub" becomes WMLAN\..*\.PUB, which
		// matches WMLAN.X.PUB. Entries without '*' are compiled from their upper-cased text as
		// given.
		for (String pkg : excludePackagesArray) {
			// convert each package name into the regular expression pattern
			pattern = pkg.trim();
			
			// if there is no * - the package name represents an exactly matched package name
			if (pattern.indexOf("*") < 0) {
				excludePackagePatternList.add(Pattern.compile(pattern.toUpperCase()));
			} else {
				pattern = pattern.toUpperCase();
				
				/*
				 * Provide support for dot (.) in package name by escaping it.
				 * PackageNames like WmLAN.Catalog, wmlan.*.pub 
				 */
				pattern = pattern.replace(".", "\\.");
				pattern = pattern.replace("*",  ".*");
				excludePackagePatternList.add(Pattern.compile(pattern));
			}
		}
	}
	
	
	/**
	 * This method checks if a given package name is in the exclude list.
	 * 
	 * @param  packageName  
	 * @return  (TRUE | FALSE) if package is in exclude list
	 */
	private boolean isPackageInExcludeList(String packageName) {
		// A null or empty name is never excluded. Otherwise the upper-cased name must match some
		// pattern in full, not just contain a match.
		if(Strings.isEmpty(packageName)) {
			return false;
		}
		
		packageName = packageName.toUpperCase();
		
		Matcher matcher;
		for (Pattern p : excludePackagePatternList) {
			matcher = p.matcher(packageName);
			if(matcher.matches()) {
				return true;
			}
		}
		
		return false;
	}
}
