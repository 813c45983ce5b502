/*
 * Serves files and dynamic pages from a package's public directory in answer to document-fetch
 * messages. _handleMessage splits the command with extractUrls, picks the package from the first
 * path segment or falls back to the default package, keeps the resolved path inside that package's
 * public directory, and prefers locale subdirectories over the plain file. Directories resolve to
 * an index page or, when enabled, a rendered listing, and access is checked through authGroup and
 * authDoc against the package's public ACL mapping. The body is built in a byte buffer, stored as
 * invoke-state private data "$msgBytesOut", and the message is then encoded and sent on the link.
 * init creates hostMap and dateFormatter, which setHostMap and directory listings rely on.
 */
package com.wm.app.b2b.server.comm;

import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.LocalizedIOException;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.template.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class DefaultServerDocHandler
{

    /**
     * Passed as the first argument to JournalLogger.logError when setHostMap is given a package
     * that PackageManager cannot find.
     */
    public final static int HTTPDOCHNDLR0001 = 1;

    /**
     * Filename extension denoting a dynamic server page.
     */
    public static final String ACTIVE_PAGE_SUFFIX = ".dsp";

    /** Used for document fetch */
    public static final String DOC_DIRECTIVE = "wm-doc";


    /**
     * Created by init with the pattern "MM/dd/yy h:mm a" and used for the date column of directory
     * listings, so it is null until init has run.
     */
    static DateTimeFormatter dateFormatter;

    // Wildcard entry in the public ACL mapping for a directory
    private static final String ACCESSCATCHALL = "*";

    private static final boolean log = false;

    /**
     * Read once per instance; names the package whose public directory serves URLs whose first
     * segment is not a known package.
     */
    String defaultPkg = System.getProperty("watt.server.defaultPackage", "Default");

    public DefaultServerDocHandler()
    {

    }

    /**
     * Reset to true by handleMessage, then set false before the not-found throw, before two of the
     * access-denied throws and when a .dsp page is rendered.
     */
    boolean stateless = true;

    public void handleMessage(WmLink link, WmMessage requestMsg)
        throws Exception
    {
        // The field lives on the instance, so it is reset here for each request before any path
        // can clear it.
        stateless = true;
        _handleMessage(link, requestMsg);
    }

    public boolean _handleMessage(WmLink link, WmMessage requestMsg)
            throws Exception
    {
        // Collects the response body; every successful path ends by storing its bytes as
        // "$msgBytesOut" in the invoke state.
        ByteOutputBuffer outputBuffer = new ByteOutputBuffer();
        InvokeState invokeState = InvokeState.getCurrentState();

        // First, let's set up the locale
        String localeString = requestMsg.getLocale();
        Locale locale = LocaleNames.getLocale(localeString);

        // An unknown or missing locale string falls back to en_US, which drives the locale
        // subdirectory lookups below.
        if (locale == null)
            locale = new Locale("en", "US");

        String reqUrl = requestMsg.getCommand();

        // The returned table always has a "url" entry, and has "urlquery" or "urlanchor" only when
        // the command held them.
        Hashtable returnUrls = extractUrls(reqUrl);
        String realUrl = (String)returnUrls.get("url");

        // Parse remote requests
        int index = realUrl.indexOf("/", 1);
        // The search starts at index 1, so a leading character is never taken as the split point.
        // For "pkgA/sub/a.html" pkgname is "pkgA" and the rest is "sub/a.html"; for "pkgA" the
        // whole URL is tried as a package name and the request maps to its public directory
        // itself.
        String pkgname = (index < 0) ? realUrl : realUrl.substring(0, index);

        // Check for presence of package name in URL
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgname);
        File reqDoc;
        if (pkg != null)
            reqDoc = (index < 0) ? pkg.getStore().getPubDir() :
                new File(pkg.getStore().getPubDir(), realUrl.substring(index + 1));
        else
        {
            String hm = null;

            // When the first segment names no package, the whole URL is resolved under the default
            // package's public directory, and a missing default package is an error rather than a
            // not-found page.
            hm = defaultPkg;
            pkg = PackageManager.getPackage(hm);
            if (pkg == null)
                throw new LocalizedIOException(
                        ServerExceptionBundle.class,
                        ServerExceptionBundle.NO_VALID_ACTIVE_PKG,
                        "");
            reqDoc = new File(pkg.getStore().getPubDir(), realUrl);
        }

        // returnDocNotFoundResponse always throws, so this return never completes normally.
        if (pkg.isEnabled() == false)
            return returnDocNotFoundResponse(outputBuffer, realUrl);

       /*
        * Check if requested doc is outside the root directory of the package.
        */
        String canonicalPath = reqDoc.getCanonicalPath();
        String pkgCanonicalPath = pkg.getStore().getPubDir().getCanonicalPath();
        // Canonical paths resolve "." and ".." segments, so a request such as "pkgA/../../x" is
        // compared after resolution. The separator suffix stops a sibling such as ".../pubX" from
        // matching a root ".../pub"; anything outside falls back to the public directory itself.
        if (!canonicalPath.equals(pkgCanonicalPath)
                && !canonicalPath.startsWith(pkgCanonicalPath + File.separator))
        {
            //trying to fetch a doc outside pkg/pub dir
            //redirect request so pkg/pub dir is shown
            canonicalPath = pkgCanonicalPath;
            pkgCanonicalPath = null;
        }
        reqDoc = null;

        // Get the locale of the content

        int breakpoint =
            canonicalPath.lastIndexOf(File.separator);
        String baseDir = canonicalPath.substring(0, breakpoint);
        // For "/r/pub/sub/a.html" baseDir is "/r/pub/sub" and fileName is "a.html"; for a
        // directory the last path segment plays the file name.
        String fileName = canonicalPath.substring(breakpoint + 1);
        File localeDir = new File(baseDir, locale.toString());
        // Lookup order is baseDir/en_US/a.html, then baseDir/en/a.html, then the unlocalized path,
        // taking the first that exists.
        reqDoc = new File(localeDir, fileName);
        if (!reqDoc.exists())
        {
            localeDir = new File(baseDir, locale.getLanguage());
            reqDoc = new File(localeDir, fileName);
        }
        if (!reqDoc.exists())
            reqDoc = new File(canonicalPath);
        if (!reqDoc.exists())
            return returnDocNotFoundResponse(outputBuffer, realUrl);

        if (reqDoc.isDirectory())
        {
            // if folder contains index.dsp or index.html
            // then redirect to this file
            // otherwise, return dir listing (if config option false, then display not authorised)
            boolean defaultFilePresent = false;

            // index.dsp is tried before index.html, so a directory holding both serves the dynamic
            // page.
            File tmp = new File(reqDoc,"index.dsp");
            if (tmp.exists())
            {
                reqDoc = tmp;
                defaultFilePresent = true;
            }
            else
            {
                tmp = new File(reqDoc,"index.html");
                if (tmp.exists())
                {
                    defaultFilePresent = true;
                    reqDoc = tmp;
                }
            }

            // Directory listings are off unless this property parses as true; without them a
            // directory lacking an index page gets the denial text written further down.
            boolean displayDirectories = Boolean.valueOf(System.getProperty("watt.server.displayDirectories", "false")).booleanValue();
            if (!defaultFilePresent && displayDirectories)
            {
                // Get user of protocol request
                String providedUsername = (invokeState.getProtocolInfoIf() != null) ? ((ProtocolState)invokeState.getProtocolInfoIf()).getUserName() : null;

                // If there is no user of request then can't display directory listing
                if(providedUsername == null) {
                    outputBuffer.write(
                            EncUtil.getNetBytes(
                                "<h4>Access Denied</h4>\r\n"
                    ));
                    throw new AccessException(
                        AccessExceptionBundle.class,
                        AccessExceptionBundle.ACCESS_DENY,
                        "");
                }

                // The directory itself is checked against the ACL mapping before its contents are
                // listed.
                if (!authDoc(reqDoc, authGroup(pkg, reqDoc), invokeState.getUser()))
                {
                    stateless = false;
                    throw new AccessException(
                        AccessExceptionBundle.class,
                        AccessExceptionBundle.ACCESS_DENY,
                        "");
                }

                File libDir = Server.getLibDir();
                File locDir = new File(libDir, locale.toString());
                // The listing template is looked up as lib/en_US/dir.html, then lib/en/dir.html,
                // then lib/dir.html, and the Reporter reads it from whichever directory was chosen
                // last.
                File dirFile = new File(locDir, "dir.html");
                if (!dirFile.exists()) {
                    locDir = new File(libDir, locale.getLanguage());
                    dirFile = new File(locDir, "dir.html");
                }
                if (!dirFile.exists()) {
                    locDir = libDir;
                    dirFile = new File(locDir, "dir.html");
                }
                Reporter report = new Reporter("dir.html", locDir, EncUtil.getNetEncoding(), locale);
                Values output = new Values();
                String[] flz = QuickSort.sort(reqDoc.list());

                if (reqDoc != null)
                {
                    String cols[] = { "type", "name", "date", "size" };
                    Table fld = new Table(cols);
                    // Chop off the last folder name for the parent entry
                    int si = realUrl.lastIndexOf('/') - 1;
                    // Walks back from the character before the last slash to the previous slash.
                    // For "pkgA/sub/dir/" the last slash is at 12, the walk stops at 8 and parent
                    // becomes "/pkgA/sub"; if the walk reaches index 0 the parent is "/".
                    while ( si > 0 && realUrl.charAt(si) != '/' )
                        si--;
                    String up = "/" + (si > 0 ? realUrl.substring(0, si) : "");
                    output.put("parent", up);

                    for (int i = 0; i < flz.length; i++)
                    {
                        String[] fd = new String[4];
                        File nf = new File(
                                Strings.cat(
                                        reqDoc.toString(),
                                        "/",
                                        flz[i]));
                        if (nf.isDirectory())
                            fd[0] = "dir";
                        else
                            fd[0] = "file";
                        fd[1] = flz[i];

                        // Modification time is shown in the system default time zone using the
                        // pattern set in init.
                        fd[2] = dateFormatter.format(LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(nf.lastModified()),
                            ZoneId.systemDefault()));

                        fd[3] = Long.toString(nf.length());
                        fld.addRow(fd);
                    }
                    output.put("files", fld);
                    output.put("directory", realUrl);
                }

                requestMsg.setContentType("text/html");
                outputBuffer.write(report.reportIData(output));
                // The listing path stores its bytes, saves the session and returns without calling
                // link.send, unlike the end of the method.
                invokeState.setPrivateData("$msgBytesOut", outputBuffer.toByteArray());
                if (invokeState.getSession() != null)
                    invokeState.getSession().save();
                return true; // all done
            }
            else
                // if we're here, we must be returning a 'not authorised'
                if (reqDoc.isDirectory() && !displayDirectories)
                {
                    // Reached only when no index page exists and listings are off; execution then
                    // continues to the ACL check below with reqDoc still the directory.
                    outputBuffer.write(
                        EncUtil.getNetBytes(
                            "<h4>Access Denied</h4>\r\n"
                        ));
                }
        }

        // The ACL group is looked up for the final document, which after the directory step may be
        // an index page.
        String aclGroup = authGroup(pkg, reqDoc);
        if (!authDoc(reqDoc, aclGroup, invokeState.getUser()))
        {

            String noAccessUrl = System.getProperty("watt.server.noAccessURL");
            // When StringExt.isEmpty reports the property as not empty, the denial body is a meta
            // refresh to that URL instead of the plain message.
            if (!StringExt.isEmpty(noAccessUrl, true))
            {
                outputBuffer.write(
                    EncUtil.getNetBytes(
                        "<meta http-equiv=\"refresh\" content=\"0;url=" + noAccessUrl + "\">\r\n"
                    ));
            }
            else
            {
                outputBuffer.write(
                    EncUtil.getNetBytes(
                        "<h4>Access Denied</h4>\r\n"
                    ));
            }
            stateless = false;
            throw new AccessException(
                AccessExceptionBundle.class,
                AccessExceptionBundle.ACCESS_DENY,
                "");
        }

        ContentHandler cHandler = null;
        int type = requestMsg.getMsgType();
        // Only message type 4 is treated as a DocumentMessage; for other types cHandler stays null
        // for both decoding and encoding.
        if (type == 4)
        {
            DocumentMessage docMsg = (DocumentMessage)(Object)requestMsg;
            String contentType = null;
            // Content info already in the invoke state wins; otherwise it is built from the
            // message's own content type.
            ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();
            if(cInfo == null)
                cInfo = new ContentInfo(docMsg.getContentType());
            contentType = cInfo.getContentType();
            cHandler = ServerAPI.getContentHandler(contentType);
        }

        // An empty file yields just CRLF and is checked first, so an empty .dsp file is never
        // rendered.
        if (reqDoc.length() == 0)
        {
            outputBuffer.write(EncUtil.getNetBytes("\r\n"));
        }
        else if (reqDoc.getName().toLowerCase().endsWith(ACTIVE_PAGE_SUFFIX))
        {
            stateless = false;
            InvokeState.setCurrentUser(invokeState.getUser());
            IData input = null;
            CGIBinCoder coder = new CGIBinCoder();
            IData inputVals = WmMessageDecoder.decodeMessage(requestMsg, cHandler);
            // Page input is the decoded message body when there is one, else the URL query decoded
            // by CGIBinCoder in the network encoding, else an empty IData.
            if (inputVals == null)
            {
                String urlQuery = (String)returnUrls.get("urlquery");
                if (urlQuery == null)
                {
                    input = IDataFactory.create();
                }
                else
                {
                    input = coder.decode(
                            new ByteArrayInputStream(EncUtil.getNetBytes(urlQuery)),
                            EncUtil.getNetEncoding());
                }
            }
            else
                input = inputVals;

            File file = new File(reqDoc.getParent());
            // The Reporter loads the page by name from its parent directory, and the namespace is
            // set before reportIData renders it.
            Reporter r = new Reporter(
                reqDoc.getName(),
                file,
                EncUtil.getNetEncoding(),
                locale,
                true);
            r.setNamespace(Namespace.current());
            outputBuffer.write(r.reportIData(input));
            r.addRootTokenToCache(reqDoc);
        }
        else
        {
            InputStream br = new FileInputStream(reqDoc);
            // The loop copies 4096-byte chunks and stops once the length read at the start has
            // been consumed.
            int toRead = (int)reqDoc.length();

            byte[] b = new byte[4096];
            while (toRead > 0)
            {
                int read = br.read(b, 0, b.length);

                toRead -= read;

                outputBuffer.write(b, 0, read);
            }
            br.close();
        }
        Session s = invokeState.getSession();
        // The session is saved before the body is stored and the message is encoded and sent.
        if (s != null)
            s.save();
        invokeState.setPrivateData("$msgBytesOut", outputBuffer.toByteArray());
        WmMessageDecoder.encodeMessage(requestMsg, null, cHandler);
        link.send(requestMsg);
        return true;
    }

    String authGroup(com.wm.app.b2b.server.Package pkg, File reqDoc)
        throws IOException
    {
        String parent = reqDoc.getParent();
        String name = reqDoc.getName();
        String sanitizedName = null;

        // A trailing slash or backslash is dropped so that the name matches mapping keys built
        // from plain paths.
        if (name.endsWith("/") || name.endsWith("\\"))
            sanitizedName = name.substring(0, name.length() - 1);
        else
            sanitizedName = name;

        Hashtable quickAccess = pkg.getPublicACLMapping();
        String aclGroup = null;
        // Look up the exact file first, then fall back to the
        // directory wildcard
        if (FileUtil.isFileSystemCaseSensitive)
        {
            aclGroup = (String)quickAccess.get(
                    Strings.cat(
                            parent,
                            File.separator,
                            sanitizedName));
            if (aclGroup == null)
            {
                aclGroup = (String)quickAccess.get(
                        Strings.cat(
                                parent,
                                File.separator,
                                ACCESSCATCHALL));
            }
        }
        else
        {
            aclGroup = (String)quickAccess.get(
                    Strings.cat(
                            parent,
                            File.separator,
                            sanitizedName).toUpperCase());
            if (aclGroup == null)
            {
                aclGroup = (String)quickAccess.get(
                    Strings.cat(
                            parent,
                            File.separator,
                            ACCESSCATCHALL).toUpperCase());
            }
        }

        // Null when neither key is mapped, which authDoc treats as the "Default" group.
        return aclGroup;
    }

    boolean authDoc(File reqDoc, String aclGroup, User user)
    {
        // An unmapped document falls back to the "Default" ACL, and ACLManager.allow decides for
        // the given user.
        if (aclGroup == null)
            aclGroup = "Default";
        return ACLManager.allow(aclGroup, user);
    }

    /**
     * Maps a virtual host name to a package name; filled only through setHostMap, starting from
     * init.
     */
    static Hashtable hostMap;

    static void init()
    {
        hostMap = new Hashtable();
        // The local string shadows the field and holds the raw property, such as
        // "hostA=pkgA,hostB=pkgB".
        String hostMap = System.getProperty("watt.server.hostMap");
        if (hostMap != null)
        {
            StringTokenizer st = new StringTokenizer(hostMap, ",");
            while (st.hasMoreTokens())
            {
                StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
                // StringTokenizer drops empty tokens, so entries like "hostA", "=pkgA" or "a=b=c"
                // do not give exactly two tokens and are skipped.
                if (st2.countTokens() != 2)
                    continue;
                setHostMap(st2.nextToken(), st2.nextToken());
            }
        }

        dateFormatter = DateTimeFormatter.ofPattern("MM/dd/yy h:mm a");
    }

    /**
     * Map virtual servername to a package.<br>
     * This is a configuration option for virtual hosts; It will map
     * "<virtual-host>" to the package <package> if a request specifies
     * <virtual-host> in the host: portion of the request URL
     *
     * If <host> or <pkg> is null this function becomes a no-op
     *
     * @param host the name of a virtual host
     * @param pkg the name of an app package
     */
    public static void setHostMap(String host, String pkg)
    {
        if (host == null || pkg == null)
            return;
        // Only packages that exist at call time are mapped, and a later entry for the same host
        // replaces the earlier one.
        if (PackageManager.getPackage(pkg) != null)
        {
            hostMap.put(host, pkg);
        }
        else
        {
            JournalLogger.logError(HTTPDOCHNDLR0001, 54, pkg);
        }
    }

    /**
     * Write a "document not found" response and throw.<br>
     *
     * @param outputBuffer buffer receiving the response body
     * @param svcName the requested document
     */
    private boolean returnDocNotFoundResponse(
        ByteOutputBuffer outputBuffer,
        String svcName)
            throws Exception
    {
        String unfilteredMsg =
            HTTPMessages.getClientMessage("9") +
            "<html><body bgcolor=white>" +
            "<b>" +
            HTTPMessages.getClientMessage("10") +
            "</b>" +
            "<i>" + svcName + "</i>" +
            "</body></html>\r\n";
        // The whole message, including the requested name, goes through filterHTML before being
        // written.
        outputBuffer.write(EncUtil.getNetBytes(EncUtil.filterHTML(unfilteredMsg)));
        stateless = false;
        // Always throws after writing the body, so the declared boolean is never returned.
        throw new UnknownServiceException(
            UnknownServiceExceptionBundle.class,
            UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
            "",
            EncUtil.filterHTML(svcName));

    }

    /////////////////////
    // UTILITIES
    /////////////////////

    private Hashtable extractUrls(String reqUrl)
    {
        // Stays true unless the request parses as an absolute URL, which selects the splitting
        // branch below.
        boolean getAnchor = true;
        String gReqUrl;
        String gURLQuery;
        String gURLAnchor = null;

        // The command must begin with the "wm-doc" directive; its length is cut off, so
        // "wm-doc/pkgA/a.html?x=1#top" leaves "/pkgA/a.html?x=1#top".
        gReqUrl = reqUrl.substring(DefaultServerDocHandler.DOC_DIRECTIVE.length());

        try
        {
            // A remainder not starting with '/' is tried as a full URL, and only its file part is
            // kept; if it does not parse it stays as it is.
            if (gReqUrl.charAt(0) != '/')
            {
                URL u = new URL(gReqUrl);
                gReqUrl = u.getFile();
                gURLAnchor = u.getRef();
                // We have the anchor
                getAnchor = false;
            }
        }
        catch (MalformedURLException e)
        {
        }

        // At this point gReqUrl is a request for a document.
        // Choice 1) There is no query string. e.g. /doc.123 OR /dir1/dir2/doc.123
        // Choice 2) There is a query string. e.g. /doc.123?name=value OR /doc.123?name=value#anchor
        // In both case, the URL may or may not start with the directory separator.

        // Get rid of the starting '/'
        gReqUrl = gReqUrl.substring(1);
        String s = gReqUrl;
        int iQuest = s.indexOf('?');
        int iLength = s.length();
        gURLQuery = null;
        gURLAnchor = null;

        if (getAnchor)
        {
            // For "pkgA/a.html?x=1#top" '?' is at 11 and '#' at 15, giving url "pkgA/a.html",
            // query "x=1" and anchor "top". A '#' before '?' stays in the query, and with no '?'
            // the whole string, any '#' included, is the url.
            if (iQuest != -1)
            {
                int iPound = s.indexOf('#');
                gReqUrl = s.substring(0,iQuest);

                if (iPound != -1 && iPound > iQuest)
                {
                    gURLQuery = s.substring(iQuest+1,iPound);
                    gURLAnchor = s.substring(iPound+1,iLength);
                }
                else
                {
                    gURLQuery = s.substring(iQuest+1,iLength);
                }
            }
            else
            {
                gReqUrl = s;
            }
        }
        else
        {
            // URL.getFile excludes the reference part, so this branch only splits at '?'.
            if (iQuest != -1)
            {
                gReqUrl = s.substring(0,iQuest);
                gURLQuery = s.substring(iQuest+1,iLength);
            }
            else
            {
                gReqUrl = s;
            }
        }

        Hashtable returnUrls = new Hashtable(3);
        // Every branch above sets gReqUrl, so "url" is always present; the other two keys appear
        // only when found.
        if (gReqUrl != null)
            returnUrls.put("url", gReqUrl);
        if (gURLQuery != null)
            returnUrls.put("urlquery", gURLQuery);
        if (gURLAnchor != null)
            returnUrls.put("urlanchor", gURLAnchor);
        return returnUrls;
    }



}
