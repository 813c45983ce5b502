/*
 * Gathers the server's configuration into a diagnostic report, one section at a time: runtime and
 * OS facts, Java modules, security providers, services, messaging, JMS and streaming aliases and
 * triggers, JDBC pools, ports, config files, license, system properties and package versions.
 * getConfigData calls one static collector per section in a fixed order. Most collectors build
 * their text in a private ByteArrayOutputStream through a PrintWriter, then add it to a
 * ZipOutputStream as a named entry under config/, or append it to the caller's
 * ByteArrayOutputStream. The zip flag must match the runtime type of out, because the collectors
 * cast out to match it. Sections that copy files, or that write license or property data, act only
 * in zip mode.
 */
package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFormatter;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.msg.ICondition;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.streamprocessing.ProcessDefinition;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ResolvedModule;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Holds no state: every member is static, so the sections share nothing but the output stream
 * passed from call to call.
 */
public class ConfigDataCollector
{
	/**
	 * Package table widths: "%-50s" left-aligns and pads to 50 characters but never shortens, so a
	 * longer package name pushes the later columns to the right.
	 */
	private static final String PKG_COL1_FMT = "%-50s";
	private static final String PKG_COL2_FMT = "%-18s";
	private static final String PKG_COL3_FMT = "%-7s";
	/**
	 * Patch rows are indented three spaces under their package's line and padded to 24 and then 18
	 * characters.
	 */
	private static final String PATCH_COL1_FMT = "   %-24s";
	private static final String PATCH_COL2_FMT = " %-18s";
	/**
	 * Widths for the tabular JDBC report. The three numeric columns (COL5 to COL7) are
	 * right-aligned, so connection counts and timeouts line up on their last digit; the rest are
	 * left-aligned with a two-space gap.
	 */
	private static final String JDBC_COL1_FMT = "%-30s";
	private static final String JDBC_COL2_FMT = "  %-30s";
	private static final String JDBC_COL3_FMT = "  %-65s";
	private static final String JDBC_COL4_FMT = "  %-30s";
	private static final String JDBC_COL5_FMT = "  %11s";
	private static final String JDBC_COL6_FMT = "  %11s";
	private static final String JDBC_COL7_FMT = "  %12s";
	private static final String JDBC_COL8_FMT = "  %-45s";
	private static final String JDBC_COL9_FMT = "  %-45s";
	/**
	 * Service table widths, concatenated in getServiceInfo; the widths before the Level column add
	 * up to 108 characters, and the group heading printed there depends on that.
	 */
	private static final String SVC_COL1_FMT = "%-25s";
	private static final String SVC_COL2_FMT = "  %-40s";
	private static final String SVC_COL3_FMT = "  %-9s";
	private static final String SVC_COL4_FMT = "  %-7s";
	private static final String SVC_COL4a_FMT = "  %-9s";
	private static final String SVC_COL5_FMT = "  %-8s";
	private static final String SVC_COL5a_FMT = "  %-8s";
	private static final String SVC_COL6_FMT = "  %-14s";
	private static final String SVC_COL7_FMT = "  %-21s";
	private static final String SVC_COL8_FMT = "  %-16s";
	/**
	 * Port table widths, matching the literal format string used in getPortsInfo_Tabular.
	 */
	private static final String PORT_COL1_FMT = "%-30s";
	private static final String PORT_COL2_FMT = "  %-8s";
	private static final String PORT_COL3_FMT = "  %-7s";
	private static final String PORT_COL4_FMT = "  %-18s";
	private static final String PORT_COL5_FMT = "  %-7s";
	private static final String PORT_COL6_FMT = "  %-9s";
	private static final String PORT_COL7_FMT = "  %-30s";
	private static final String PORT_COL8_FMT = "  %-30s";
	private static final String PORT_COL9_FMT = "  %-20s";
	private static final String PORT_COL10_FMT = "  %-8s";
	/**
	 * Replacement text written after the last '=' of each line that getMaskedWrapperStream treats
	 * as a password property.
	 */
	private static final String PASSWORD_MASK = "********";
	/**
	 * Keys searched for in wrapper configuration lines after spaces are removed; both
	 * capitalisations are listed because the match is case-sensitive.
	 */
	private static final String PASSWORD_1 = "password=";
	private static final String PASSWORD_2 = "Password=";
	/**
	 * Key used for server.cnf: the leading dot restricts matches to property names whose last
	 * segment is "password", such as a.b.password=x.
	 */
	private static final String PASSWORD_3 = ".password=";

	/**
	 * Runs every section in a fixed order, each writing its own entry in zip mode or appending to
	 * the shared buffer otherwise. An IOException from most sections propagates and skips all
	 * later sections; only the Integration Live and Trading Networks steps catch and log their own
	 * failures. When zip is true, out must be a ZipOutputStream; otherwise most sections cast it
	 * to ByteArrayOutputStream. The caller keeps ownership of out, and nothing here finishes or
	 * closes the zip.
	 */
	public static void getConfigData(boolean zip, OutputStream out)
			throws ZipException, IOException {
		// Each step logs a debug line before it starts, so the log shows which section was running
		// if collection stops part-way.
		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Server About Information.");
		getServerAbout(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Java Modules Information.");
		getJavaModules(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JCE Security Information.");
		getJCESecurityInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Service Information.");
		getServiceInfo(zip, out);

		// Messaging connection aliases and triggers are written only when RuntimeDataCollector
		// reports the pub/sub license; without it neither entry appears.
		if (RuntimeDataCollector.isPubSubLicense()) {
			JournalLogger.logDebugPlus(3, 9999, 0,
					"Retrieving webMethods Messaging Connection Alias Information.");
			getMessagingConnectionAliasInfo(zip, out);

			JournalLogger.logDebugPlus(3, 9999, 0,
					"Retrieving webMethods Messaging Trigger Information.");
			getTriggerInfo(zip, out);
		}

		JournalLogger.logDebugPlus(3, 9999, 0,
				"Retrieving JMS Connection Alias Information.");
		getJmsConnectionAliasInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0,
				"Retrieving JMS Trigger Information.");
		getJmsTriggerInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0,
				"Retrieving Streaming Connection Alias Information.");
		getEventProcessingConnectionAliasInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0,
				"Retrieving Event Trigger Information.");
		getEventProcessingTriggerInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JDBC Pool Information.");
		getJDBCPoolInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Ports Information.");
		getPortsInfo(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Server configuration.");
		getServerConfig(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving TCDB configuration.");
		getTCDBConfigFiles(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Cache configuration.");
		getCacheConfigFiles(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Audit configuration.");
		getAuditConfigFiles(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving License Details.");
		getLicenseDetails(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving System Properties Details.");
		getSysProperties(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Updates instaleld Information.");
		getUpdates(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving profiles configuration.");
		getProfileConfigFiles(zip, out);

		// Runs with no debug line of its own and copies the per-package listener files.
		getListenersConfigFiles(zip, out);

		JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Integration Live (WmCloud) configuration.");
		getILiveConfigFiles(zip, out);

		// This step is guarded so that a failure is logged rather than turning the whole
		// collection into an exception after every other section has already been written.
		try {
		    getTradingNetworksData(zip, out);
		} catch (Exception ex) {
		    Server.logError(ex);
		}
	}

	/**
	 * Copies each enabled package's listeners.cnf as it is, with no password masking, into an
	 * entry named after the package: package Foo gives config/Foo-listeners.cnf. In non-zip mode
	 * the raw bytes are appended with no header. Disabled packages, and packages without a config
	 * directory or file, are skipped silently.
	 */
	private static void getListenersConfigFiles(boolean zip, OutputStream out) throws IOException {
		com.wm.app.b2b.server.Package[] packages = PackageManager.getAllPackages();
		for (com.wm.app.b2b.server.Package p : packages) {
			if (p.isEnabled()) {
				File configDir = Server.getResources().getPackageConfigDir(p.getName());
				if (configDir.exists()) {
					File lFile = new File (configDir, "listeners.cnf");
					if (lFile.exists()) {
						// The whole file is read before the entry is opened, so a read failure
						// leaves no half-written entry.
						byte[] data = Files.readAllBytes(Paths.get(lFile.getAbsolutePath()));
						if (zip) {
							ZipOutputStream zipout = (ZipOutputStream)out;
							zipout.putNextEntry(new ZipEntry ("config/" + p.getName() + "-listeners.cnf"));
							zipout.write(data);
							zipout.closeEntry();
						} else {
							ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
							baos.write(data);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the About report: every key of the server's system-info IData in cursor order, then
	 * product version and build, selected JVM and OS system properties, and the log4j version.
	 */
	private static void getServerAbout(boolean zip, OutputStream out)
			throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// print header
			DiagUtil.printHeader(writer, "webMethods Integration Server About Information");

			// System info
			writer.println("System");
			writer.println("--------");
			IData sysInfo = Server.getSysInfoIData();
			// A null sysInfo prints "Not Available" instead of failing the whole section.
			if (sysInfo != null) {
				IDataCursor cur = sysInfo.getCursor();
				while (cur.hasMoreData()) {
					cur.next();
					writer.println(cur.getKey() + ": " + IDataUtil.getString(cur, cur.getKey()));
				}
				// Releases the cursor once all keys have been printed.
				cur.destroy();
			} else {
				writer.println("Not Available");
			}

			writer.println();

			// Other about info
			Properties props = System.getProperties();
			writer.println("Software");
			writer.println("--------");
			writer.println("Product: webMethods Integration Server");
			writer.print("Version: ");
			writer.println(Build.getVersion());
			writer.print("Build: ");
			writer.println(Build.getBuild());
			writer.print("Updates: ");
			// The property is optional, and "None" is printed when it is unset.
			writer.println(props.getProperty("wm.server.updates", "None"));

			writer.println();
			writer.println("Server Environment");
			writer.println("------------------");

			writer.print("Java Version: ");
			writer.println(props.getProperty("java.version")
					+ " (" + props.getProperty("java.class.version") + ")");
			writer.print("Java Vendor: ");
			writer.println(props.getProperty("java.vendor"));
			writer.print("Java Home: ");
			writer.println(props.getProperty("java.home"));
			writer.print("Java Classpath: ");
			writer.println(props.getProperty("java.class.path"));
			writer.print("Server Classpath: ");
			writer.println(props.getProperty("wm.server.class.path"));

			writer.println();
			writer.print("Log4j Version: ");
			// The version comes from the log4j jar manifest; when the manifest lacks it,
			// getImplementationVersion returns null and PrintWriter prints the text "null".
			writer.println(Logger.class.getPackage().getImplementationVersion());

			writer.print("OS: ");
			writer.println(props.getProperty("os.name"));
			writer.print("OS Platform: ");
			writer.println(props.getProperty("os.arch"));
			writer.print("OS Version: ");
			writer.println(props.getProperty("os.version"));
			writer.print("Current User: ");
			writer.println(props.getProperty("user.name"));
			writer.print("Working Dir: ");
			writer.println(props.getProperty("user.dir"));

			// Flushing before toByteArray is required, since PrintWriter buffers and bytes still
			// held in it would be missing from the entry. The second close in finally has no
			// effect, because closing a closed PrintWriter or any ByteArrayOutputStream does
			// nothing.
			writer.flush();
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				// Each section opens one entry, writes its buffer and closes the entry before
				// returning, so the next section can start its own entry on the same
				// ZipOutputStream.
				zipout.putNextEntry(new ZipEntry("config/ServerAbout.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Lists the installed security providers in the order Security.getProviders returns them,
	 * which is their preference order, each with its zero-based position. For example, index 0 for
	 * a provider X at version 1.0 prints "0" padded to ten characters, followed by "X 1.0".
	 */
	private static void getJCESecurityInfo(boolean zip, OutputStream out)
			throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// write header
			DiagUtil.printHeader(writer, "webMethods Integration Server JCE Security Information");
			writer.println();
			writer.println();

			// Security Providers
			writer.println("Security Providers");
			writer.println("------------------");
			Provider[] providers = Security.getProviders();
			// %-10s works for the int index because %s formats any object through its toString.
			String fmt = "%-10s%-60s";
			for (int i=0; i < providers.length; i++) {
				writer.format(fmt, i, providers[i].getName() + " " + providers[i].getVersion());
				writer.println();
			}

			writer.println();
			writer.flush();
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/JCESecurityInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Writes config/Ports.txt from ListenerAdmin's listeners, as a table or as stacked blocks
	 * depending on watt.server.diagnostic.tabular. With no listeners the method returns before
	 * writing anything, so no entry is created and nothing is appended.
	 */
	private static void getPortsInfo(boolean zip, OutputStream out)
			throws ZipException, IOException {

		// Created outside the try, unlike in the other sections, so the finally block still closes
		// them on the early return.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);

		try {
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();
			if (listeners.length == 0) {
				return;
			}

			// Ports header
			DiagUtil.printHeader(writer, "Ports Configuration Information");

			// Determine if output should be table or stacked data
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));

			// Print out ports data
			if (tabular) { // Tabular output
				getPortsInfo_Tabular(listeners, writer);
			} else { // Stacked output
				Values props = null;
				String type = null;
				String port = null;
				String protocol = null;

				for (int i=0; i < listeners.length; i++) {

					// get port data
					props = listeners[i].getProperties();
					port = props.getString("port");

					protocol = listeners[i].getProtocol();
					// The diagnostic HTTP listener is reported as plain HTTP, and for email
					// listeners the port number is replaced by user@host.
					if ("HTTP-Diagnostic".equals(protocol)) {
						protocol = "HTTP";
					} else if ("EMail".equals(protocol)) {
						port = props.getString("user") + "@" + props.getString("host");
					}

					writer.print("Port: ");
					writer.println(port);

					writer.print("Primary: ");
					writer.println(listeners[i].isPrimary());

					writer.print("Provider: ");
					writer.println((String)props.get("provider"));

					writer.print("Protocol: ");
					writer.println(protocol);

					writer.print("Type: ");
					// A missing listenerType means a regular port. The two known lower-case values
					// are capitalised, and any other value is printed unchanged.
					type = (String) props.get("listenerType");
					if (type == null) {
						type = "Regular";
					}
					else if ("registration".equals(type)) {
						type = "Registration";
					}
					else if ("proxy".equals(type)) {
						type = "Proxy";
					}
					writer.println(type);

					writer.print("Package: ");
					writer.println(listeners[i].getPackage());

					writer.print("Enabled: ");
					writer.println(listeners[i].isEnabled());

					writer.print("Listening: ");
					writer.println(listeners[i].isListening());

					writer.print("Access Mode: ");
					writer.println(getPortAccessMode(listeners[i]));

					writer.print("IP Access: ");
					writer.println(getPortIPAccessMode(listeners[i]));

					writer.println("-----------------------------------------------------");
					writer.println();
				}
			}

			writer.flush();
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/Ports.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Maps the listener's IP access mode: 1 is Allow; 0 follows the server-wide setting (Allow
	 * when Server.getIPAccessMode() is true, else Deny); any other value is Deny.
	 */
	private static String getPortIPAccessMode(ServerListenerIf listener) {
		int ipAccessMode = listener.getIPAccessMode();
		String ipAccess = "Deny";
		if( ipAccessMode == 1 ) {
			ipAccess = "Allow";
		}
		else if( ipAccessMode == 0 ) {
			if( Server.getIPAccessMode() ) {
				ipAccess = "Allow";
			}
		}
		return ipAccess;
	}

	/**
	 * Ports whose PortManager type is "include" show Allow; anything else, including null, shows
	 * Deny. A trailing "+" is added when PortManager.hasNodes is true for the port's key, for
	 * example "Deny+".
	 */
	private static String getPortAccessMode(ServerListenerIf listener) {
		String accessMode = PortManager.getType(listener.getKey());
		accessMode = "include".equals(accessMode) ? "Allow" : "Deny";
		boolean hasNodes = PortManager.hasNodes(listener.getKey());

		if (hasNodes) {
			accessMode = accessMode + "+";
		}
		return accessMode;
	}

	/**
	 * Writes one formatted row per listener under a two-line header; the caller supplies the
	 * writer and handles the zip entry. Long email identities are cut on the right, and long
	 * types, packages and providers on the left, so each value fits its column width.
	 */
	private static void getPortsInfo_Tabular(ServerListenerIf[] listeners, PrintWriter writer)
			throws ZipException, IOException {

		Values props = null;
		String type = null;
		String port = null;
		String protocol = null;

		// Each field gets its own width and a two-space separator; %-30s pads but never shortens,
		// which is why values are truncated before formatting.
		String fmt = "%-30s  %-8s  %-7s  %-18s  %-7s  %-9s  %-30s  %-30s  %-20s  %-8s";

		// Header
		writer.format(fmt,
				"Port", "Protocol", "Primary", "Type", "Enabled", "Listening", "Package", "Provider",
				"Access Mode", "IP Access");
		writer.println();

		writer.format(fmt,
				"----", "--------", "-------", "----", "-------", "---------", "-------", "--------",
				"-----------", "--------");
		writer.println();

		// Ports data
		for (int i=0; i < listeners.length; i++) {

			props = listeners[i].getProperties();
			port = props.getString("port");

			protocol = listeners[i].getProtocol();
			if ("HTTP-Diagnostic".equals(protocol)) {
				protocol = "HTTP";
			} else if ("EMail".equals(protocol)) {
				// Keeps the start of user@host: a 35-character address becomes its first 27
				// characters plus "...", 30 in all.
				port = rightTruncate(props.getString("user") + "@" + props.getString("host"), 30);
			}

			String primary = Boolean.toString(listeners[i].isPrimary());

			// listenerType is truncated before the null and name checks. leftTruncate returns null
			// and short values unchanged, so "registration" and "proxy" still match.
			type = leftTruncate((String) props.get("listenerType"), 18);
			if (type == null) {
				type = "Regular";
			}
			else if ("registration".equals(type)) {
				type = "Registration";
			}
			else if ("proxy".equals(type)) {
				type = "Proxy";
			}

			String enabled = Boolean.toString(listeners[i].isEnabled());
			String listening = Boolean.toString(listeners[i].isListening());

			// The left side is dropped, so the end of a long package or provider name stays
			// visible.
			String pkg = leftTruncate(listeners[i].getPackage(), 30);
			String provider = leftTruncate((String)props.get("provider"), 30);

			writer.format(fmt, port, protocol, primary, type, enabled, listening,
					pkg, provider, getPortAccessMode(listeners[i]), getPortIPAccessMode(listeners[i]));
			writer.println();
		}
	}

	/**
	 * JDBC Pool Information
	 */
	private static void getJDBCPoolInfo(boolean zip, OutputStream out)
			throws ZipException, IOException {
		// Writes config/JDBCPools.txt, one block or row per JDBC functional alias, each resolved
		// through its pool to its driver. If the alias list cannot be read, the error and its
		// stack trace become the whole content; the entry is still written, and the method
		// returns.
		String filename = "config/JDBCPools.txt";
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		String[] fn = null;
		boolean error = false;

		baos = new ByteArrayOutputStream();
		writer = new PrintWriter(baos);

		// header
		DiagUtil.printHeader(writer, "JDBC Pools - Configuration");
		// All function, pool and driver lookups below go through this one admin.
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

		// List of aliases
		try {
			fn = admin.getAllFunctionAliases();
		} catch (SQLException sqlex) {
			error = true;
			writer.println();
			writer.println("   *** ERROR reading functional aliases ***");
			sqlex.printStackTrace(writer);
			writer.println();
		}

		if (error) { //problem
			writer.flush();
			writer.close();
			// add to zip file
			DiagUtil.write(zip, out, baos, filename);
			baos.close();
			// done
			return;
		}

		try {
			String fmt = JDBC_COL1_FMT + JDBC_COL2_FMT + JDBC_COL3_FMT + JDBC_COL4_FMT
					+ JDBC_COL5_FMT + JDBC_COL6_FMT + JDBC_COL7_FMT + JDBC_COL8_FMT + JDBC_COL9_FMT;

			// Determine if output should be table or stacked data
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));

			if (tabular) {
				// This first header line puts "Minimum", "Maximum" and "Idle Timeout" above the
				// right-aligned numeric columns, so each heading reads over two lines, such as
				// "Minimum" above "Connections".
				writer.format(fmt, "", "", "", "", "    Minimum", "    Maximum", "Idle Timeout", "", "");
				writer.println();
				writer.format(fmt, "JDBC Function", "JDBC Pool Name", "Database URL", "User Id",
						"Connections", "Connections", "Milliseconds", "Driver Alias", "Driver Class Name");
				writer.println();
				writer.format(fmt, "-------------", "--------------", "------------",
						"-------", "-----------", "-----------", "------------", "------------", "-----------------");
				writer.println();
			}

			// loop through the list
			for (int i=0; i < fn.length; i++) {
				if (tabular) {
					getPoolInfo_Tabular(writer, fn[i], fmt);
				} else {
					getPoolInfo(writer, fn[i]);
				}
				writer.println();
				writer.println();
			}

			writer.flush();
			writer.close();

			DiagUtil.write(zip, out, baos, filename);

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();

		}
	}

	/**
	 * Stacked report for one functional alias, built from two lookups: function to pool, then pool
	 * to driver. Each stage sets exit on a missing alias or an exception and then returns, so a
	 * pool without a driver still shows its pool details. Pool lookup errors go to the server log
	 * with a short marker in the output; driver lookup errors put the stack trace into the output.
	 */
	protected static void getPoolInfo(PrintWriter writer, String fnalias) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPoolConfig pc = null;
		IJDBCDriverConfig dc = null;
		boolean exit = false;
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

		// label for the next 2 lines
		writer.println();
		DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);
		writer.print("   JDBC Pool Name: ");
		try {
			fc = admin.getFunctionConfig(fnalias);
			// A missing pool alias counts as "not defined", not as an error.
			if (Strings.isEmpty(fc.getConnPoolAlias())) {
				writer.println("(Not Defined)");
				exit = true;
			} else {
				// pool information
				pc = admin.getConnPoolConfig(fc.getConnPoolAlias());
				writer.println(fc.getConnPoolAlias());
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading JDBC Pool information.");
			writer.println();
			Server.logError(ex);
		}

		writer.flush();
		if (exit) { //problem
			return;
		}

		// pool information
		writer.print("   Pool Description: ");
		// Reached only after the pool lookup succeeded, so pc is set here.
		writer.println(pc.getDescription());

		writer.print("   Database URL: ");
		writer.println(pc.getURL());

		writer.print("   User Id: ");
		writer.println(pc.getUserid());

		writer.print("   Minimum Connections: ");
		writer.println(pc.getMinConn());

		writer.print("   Maximum Connections: ");
		writer.println(pc.getMaxConn());

		writer.print("   Idle Timeout (milliseconds): ");
		writer.println(pc.getIdleTimeout());

		// driver information
		writer.println();
		writer.print("   Associated Driver Alias: ");
		try {
			if (Strings.isEmpty(pc.getDriverAlias())) {
				writer.println("(Not Defined)");
				exit = true;
			} else {
				dc = admin.getDriverConfig(pc.getDriverAlias());
				writer.println(pc.getDriverAlias());
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading Driver Alias information.");
			ex.printStackTrace(writer);
			writer.println();
		}

		writer.flush();
		if (exit) { //problem
			return;
		}

		// driver information
		writer.print("      Driver Alias Description: ");
		writer.println(dc.getDescription());

		writer.print("      Driver Class Name: ");
		writer.println(dc.getDriverClass());

		writer.flush();
	}

	/**
	 * Same two-stage lookup as getPoolInfo, but it emits at most one formatted row with no
	 * trailing newline. A function with no pool gets a row with only the alias and "(Not
	 * Defined)"; a pool with no driver gets a full row ending in "(Not Defined)" and "N/A". Errors
	 * print a message and stack trace in place of the row.
	 */
	protected static void getPoolInfo_Tabular(PrintWriter writer, String fnalias, String fmt) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPoolConfig pc = null;
		IJDBCDriverConfig dc = null;
		boolean exit = false;
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

		String poolName = null;

		try {
			fc = admin.getFunctionConfig(fnalias);
			poolName = fc.getConnPoolAlias();
			if (Strings.isEmpty(poolName)) {
				writer.format(fmt, fnalias, "(Not Defined)", "", "", "", "", "", "", "");
				exit = true;
			} else {
				pc = admin.getConnPoolConfig(poolName);
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("*** ERROR reading JDBC Pool information. ***");
			ex.printStackTrace(writer);
			writer.println();
		}

		writer.flush();
		if (exit) { //problem
			return;
		}

		String driverAlias = null;

		try {
			// driver information
			if (Strings.isEmpty(pc.getDriverAlias())) {
				// The numeric values go to %11s and %12s, which format them through toString and
				// right-align them; 10 becomes nine spaces followed by "10".
				writer.format(fmt, fnalias, poolName, pc.getURL(), pc.getUserid(),
						pc.getMinConn(), pc.getMaxConn(), pc.getIdleTimeout(), "(Not Defined)", "N/A");
				exit = true;
			} else {
				dc = admin.getDriverConfig(pc.getDriverAlias());
				driverAlias = pc.getDriverAlias();
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("*** ERROR reading Driver Alias information ***");
			ex.printStackTrace(writer);
			exit = true;
		}

		writer.flush();
		if (exit) { //problem
			return;
		}

		// Printed only when both lookups succeeded, so pc and dc are both set.
		writer.format(fmt, fnalias, poolName, pc.getURL(), pc.getUserid(),
				pc.getMinConn(), pc.getMaxConn(), pc.getIdleTimeout(), driverAlias, dc.getDriverClass());
	}

	/**
	 * Trigger Configuration Information
	 */
	private static void getTriggerInfo(boolean zip, OutputStream out)
			throws ZipException, IOException {

		// Writes config/MessagingTriggersInfo.txt; a null or empty trigger list writes no entry at
		// all.
		String [] triggers = TriggerManagementUtil.getTriggerList();
		// nothing to do
		if ((triggers == null) || triggers.length == 0) {
			return;
		}

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		TriggerFacade facade = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// triggers header
			DiagUtil.printHeader(writer, "Triggers Configuration Information");

			for (int i=0; i < triggers.length; i++) {

				writer.print("  Trigger Name: ");
				writer.println(triggers[i]);

				facade = null;
				try {
					// A trigger that cannot be loaded gets a one-line error under its name and the
					// loop moves on, so one failing trigger does not hide the rest.
					facade = new TriggerFacade(triggers[i]);
				} catch (ServiceException se) {
					writer.println("  Error getting trigger properties. The exception is : " + se.getMessage());
					continue;
				}

				if (facade != null) {
					writer.print("  Alias Name: ");
					writer.println(facade.getConnectionAliasDisplayValue());

					writer.println("  General: ");

					writer.print("    Execution User: ");
					writer.println(facade.getExecuteUser());

					writer.print("    Join Timeout: ");
					writer.println(facade.getJoinTimeout());

					writer.println("  Trigger Queue");

					writer.print("    Capacity: ");
					writer.println(facade.getMaxDocsPrefetch());

					writer.print("    Refill level: ");
					writer.println(facade.getMinDocsPrefetch());

					writer.print("    Acknowledgement Queue Size: ");
					writer.println(facade.getTransportAckSize());

					writer.println("  Message Processing: ");

					// Processing Mode
					writer.print("    Processing Mode: ");
					writer.println(facade.isConcurrent()
							? "Concurrent" : "Serial");

					// Max Concurrent Threads
					writer.print("    Max Concurrent Threads: ");
					writer.println(facade.getMaxConcurrentThreads());

					writer.println("  Fatal Error Handling: ");

					writer.print("    Suspend On Error: ");
					writer.println(facade.isSerialSuspendOnError());

					writer.println("  Transient Error Handling: ");

					// Max Retry Attempts
					writer.print("    Max Retry Attempts: ");
					// Prints a label, not the number: -1 gives "Successful", and any other value
					// gives "Max attempts reached".
					writer.println(facade.getMaxDeliveryAttempts() == -1
							? "Successful" : "Max attempts reached");

					// Retry Interval"
					writer.print("    Retry Interval: ");
					writer.println(facade.getRedeliveryDelay());

					// On Retry Failure
					writer.print("    On Retry Failure: ");
					writer.println(facade.getRedeliveryFailureAction());

					// Resource Monitoring Service
					writer.print("    Resource Monitoring Service: ");
					// A missing service name prints as an empty value instead of "null".
					writer.println(facade.getResourceMonitoringSvcName() == null
							? "" : facade.getResourceMonitoringSvcName());

					writer.println("  Exactly Once: ");

					writer.print("    Detect Duplicates: ");
					writer.println(facade.isInDoubtDetection());

					writer.print("    Use History: ");
					writer.println(facade.isResolveWithHistory());

					writer.print("    History TTL: ");
					writer.println(facade.getResolutionHistoryTTL());

					writer.print("    Document Resolver Service: ");
					writer.println(facade.getResolverServiceName() == null
							? "" : facade.getResolverServiceName());

					writer.println("  Conditions: ");

					ICondition[] conditionAry = facade.getConditions();

					// A null or empty condition array prints "---none---".
					if (conditionAry == null || conditionAry.length < 1) {
						writer.println("  ---none---");
					} else {
						for (ICondition iCondition : conditionAry) {
							writer.print("    Name: ");
							writer.println(iCondition.getName());

							// service
							NSName nsName = iCondition.getServiceName();
							writer.print("    Service: ");
							writer.println(nsName != null ? nsName.getFullName() : "");

							String joinTypeString = "N/A";

							// Only JoinCondition instances carry a join type. Codes 1, 2 and 3 map
							// to AND, XOR and OR; any other code or condition type stays "N/A".
							if (iCondition instanceof JoinCondition) {
								int joinType = ((JoinCondition) iCondition)
										.getJoinType();
								switch (joinType) {
								case 1:
									joinTypeString = "AND";
									break;

								case 2:
									joinTypeString = "XOR";
									break;

								case 3:
									joinTypeString = "OR";
									break;

								default:
									break;
								}
							}

							// join type
							writer.print("    Join type: ");
							writer.println(joinTypeString);

							// The raw List is iterated with a cast, so every element must be a
							// MessageTypeFilterPair, or a ClassCastException ends the section.
							List messageFilterList = iCondition.getMessageTypeFilterPairs();

							if (messageFilterList != null) {

								Iterator iter = messageFilterList.iterator();
								MessageTypeFilterPair mtf;
								while (iter.hasNext()) {
									mtf = (MessageTypeFilterPair) iter.next();

									writer.print("       Document type: ");
									writer.println(mtf.getMessageType());

									writer.print("       Filter: ");
									// A filter is printed as its source text; a missing filter or
									// provider filter prints empty.
									writer.println(mtf.getFilter() != null
											? mtf.getFilter().getSource() : "");

									writer.print("       Provider filter: ");
									writer.println(mtf.getUMFilter() != null
											? mtf.getUMFilter() : "");
								}
							}
						}
					}
					writer.println();
					writer.flush();
				}
			}

			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/MessagingTriggersInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * JMS Trigger Configuration Information
	 */
	private static void getJmsTriggerInfo(boolean zip, OutputStream out)
			throws IOException {

		// Writes config/JMSTriggersInfo.txt, with triggers in the order getSortedJMSTriggerNames
		// returns them; if there are none, no entry is written.
		String [] triggers = JMSTriggerFacade.getSortedJMSTriggerNames();

		// nothing to do
		if ((triggers == null) || triggers.length == 0) {
			return;
		}

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// triggers header
			DiagUtil.printHeader(writer, "JMS Triggers Configuration Information");

			JMSTriggerFacade facade;
			for (String triggerName : triggers) {

				writer.print("  Trigger Name: ");
				writer.println(triggerName);

				try {
					// As with messaging triggers, a trigger that fails to load gets an error line
					// and is skipped.
					facade = new JMSTriggerFacade(triggerName);
				} catch (JMSSubsystemException jmse) {
					writer.println("  Error getting JMS trigger properties. The exception is : " + jmse.getMessage());
					continue;
				}

				if (facade != null) {
					writer.print("  Alias Name: ");
					writer.println(facade.getAliasName());

					writer.print("  Trigger Type: ");
					// Type 0 is Standard; any other value prints as SOAP Over JMS.
					writer.println(facade.getJmsTriggerType() == 0 ?
							"Standard" : "SOAP Over JMS");

					writer.println("  General: ");

					writer.print("    Enabled: ");
					writer.println(facade.isEnabled());

					writer.print("    Execution User: ");
					writer.println(facade.getExecuteUser());

					writer.print("    Acknowledgment Mode: ");
					writer.println(facade.getAcknowledgeMode());

					writer.print("    Join Type: ");
					writer.println(facade.getJoinType());

					writer.print("    Join Timeout: ");
					writer.println(facade.getJoinTimeout());

					writer.print("    Prefetch Size: ");
					writer.println(facade.getPrefetchSize());

					writer.println("  Message Processing: ");

					// Processing Mode
					writer.print("    Processing Mode: ");
					writer.println(facade.isConcurrent()
							? "Concurrent" : "Serial");

					// Max Concurrent Threads
					writer.print("    Max Concurrent Threads: ");
					writer.println(facade.getMaxConcurrentThreads());

					// Connection Count
					writer.print("    Connection Count: ");
					writer.println(facade.getConnectionCount());

					// Batch Size
					writer.print("    Batch Size: ");
					writer.println(facade.getBatchSize());

					writer.println("  Fatal Error Handling: ");

					// suspend on error
					writer.print("    Suspend On Error: ");
					writer.println(facade.getSuspendOnError());

					writer.println("  Transient Error Handling: ");

					// Max Retry Attempts
					writer.print("    Max Retry Attempts: ");
					writer.println(facade.getMaxDeliveryAttempts());

					// Retry Interval"
					writer.print("    Retry Interval: ");
					writer.println(facade.getRedeliveryDelay());

					// On Retry Failure
					writer.print("    On Retry Failure: ");
					writer.println(facade.getRedeliveryFailureAction());

					// Resource Monitoring Service
					writer.print("    Resource Monitoring Service: ");
					writer.println(facade.getResourceMonitoringSvcName() == null
							? "" : facade.getResourceMonitoringSvcName());

					writer.println("  Exactly Once: ");

					writer.print("    Detect Duplicates: ");
					writer.println(facade.getInDoubtDetection());

					writer.print("    Use History: ");
					writer.println(facade.getResolveWithHistory());

					writer.print("    History TTL: ");
					writer.println(facade.getResolutionHistoryTTL());

					writer.print("    Document Resolver Service: ");
					writer.println(facade.getResolverServiceName() == null
							? "" : facade.getResolverServiceName());

					writer.println("  JMS Destinations and Message Selectors: ");

					ArrayList<JMSDestinationFilterPair> destFilterArray =
							facade.getDestinationFilterPairs();

					// Destinations and routing rules each fall back to "---none---" when null or
					// empty.
					if (destFilterArray == null || destFilterArray.isEmpty()) {
						writer.println("  ---none---");
					} else {
						for (JMSDestinationFilterPair pair : destFilterArray) {
							// Destination Name
							writer.print("    Destination Name: ");
							writer.println(pair.getDestinationName());

							// Destination type
							writer.print("    Destination Type: ");
							writer.println(pair.getDestinationType());

							// Durable Subscriber Name
							writer.print("    Durable Subscriber Name: ");
							// A null durable subscriber name or selector prints empty; No Local
							// prints as returned.
							writer.println(pair.getDurableSubscriberName() == null
									? "" : pair.getDurableSubscriberName());

							// No Local
							writer.print("    No Local: ");
							writer.println(pair.getDurableSubscriberNoLocal());

							// Message Selector
							writer.print("    Message Selector: ");
							writer.println(pair.getMesageSelector() == null
									? "" : pair.getMesageSelector());
						}
					}

					writer.println("  Message Routing: ");

					ArrayList<JMSRoutingRule> routingRuleArray =
							facade.getRoutingRules();

					if (routingRuleArray == null || routingRuleArray.isEmpty()) {
						writer.println("  ---none---");
					} else {
						for (JMSRoutingRule rule : routingRuleArray) {
							// Name
							writer.print("    Name: ");
							writer.println(rule.getName());

							// Service
							writer.print("    Service: ");
							writer.println(rule.getServiceName() == null
									? "" : rule.getServiceName());

							// Filter
							writer.print("    Local Filter: ");
							writer.println(rule.getFilter() == null
									? "" : rule.getFilter().getSource());
						}
					}

					writer.println();
					writer.flush();
				}
			}

			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/JMSTriggersInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Event Processing Trigger Configuration Information
	 */
	private static void getEventProcessingTriggerInfo(boolean zip, OutputStream out)
			throws IOException {
		// Trigger names come from the streaming subsystem's trigger configuration; if it is null
		// or holds no triggers, no entry is written. A name whose Trigger lookup returns null
		// still gets its name line but no details.
		TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
		String [] triggers = null;
		if (tc != null) {
			triggers = tc.getSortedTriggerNames();
		}

		// nothing to do
		if ((triggers == null) || triggers.length == 0) {
			return;
		}

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// triggers header
			DiagUtil.printHeader(writer, "Event Processing Triggers Configuration Information");

			for (String triggerName : triggers) {
				writer.print("  Trigger Name: ");
				writer.println(triggerName);

				// Triggers are fetched again from the same configuration by name.
				Trigger t = tc.getTrigger(triggerName);
				if (t != null) {
					writer.print("  Alias Name: ");
					writer.println(t.getAliasName());

					writer.print("  Enabled: ");
					writer.println(t.isEnabled());

					writer.print("  Execution User: ");
					writer.println(t.getExecuteUser());

					writer.print("  Client ID Value: ");
					writer.println(t.getClientIdValue());

					writer.print("  Polling Request Size: ");
					writer.println(t.getPollingRequestSize());

					writer.print("  Polling Interval: ");
					writer.println(t.getPollingIntervalMillis());

					writer.print("  Commit Mode: ");
					writer.println(t.getCommitMode().toString());

					writer.print("  Min Consumers: ");
					writer.println(t.getMinConsumers());

					writer.print("  Max Consumers: ");
					writer.println(t.getMaxConsumers());

					writer.print("  Consumer Cleanup Delay in MS: ");
					writer.println(t.getConsumerCleanupDelayMillis());

					writer.print("  Consumer Expansion Delay in MS: ");
					writer.println(t.getConsumerExpansionDelayMillis());

					writer.print("  Use parallel streams: ");
					writer.println(t.useParallelStreams());

					writer.print("  Parallel streams pool size: ");
					writer.println(t.getParallelStreamsPoolSize());

					writer.print("  Before disconnect: ");
					writer.println(t.getOnDisconnect());

					writer.print("  Transient Failure Action: ");
					writer.println(t.getTransientFailureAction());

					writer.print("  Fatal Failure Action: ");
					writer.println(t.getFailureAction());

					writer.print("  Resource Monitoring Service: ");
					writer.println(t.getStreamingResourceMonitoringSvc());

					writer.print("  Event Specification Name: ");
					writer.println(t.getFirstSourceReferenceId());

					writer.print("  Window Config Data: ");
					// Window, process and target settings are printed as the IData returned by
					// getAsData, through String.valueOf; a missing window or target prints "none".
					writer.println(t.getWindowConfig() == null ? "none" : t.getWindowConfig().getAsData());

					writer.print("  Processing Data: ");
					Map<String, ProcessDefinition> processDefinitionMap = t.getProcessDefinitionMap();
					// Each process definition goes on its own line after the label; with no map,
					// nothing is printed after the label.
					if (processDefinitionMap != null) {
						for (ProcessDefinition processDefinition : processDefinitionMap.values()) {
							writer.println(processDefinition.getAsData());
						}
					}

					writer.print("  Target Data: ");
					writer.println(t.getTarget() == null ? "none" : t.getTarget().getAsData());

					writer.println();
					writer.flush();
				}
			}
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/EventProcessingTriggersInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Messaging Connection Alias Configuration Information
	 */
	private static void getMessagingConnectionAliasInfo(boolean zip, OutputStream out)
			throws IOException {

		// Writes config/MessagingConnectionAliasInfo.txt from the runtime configuration's
		// getAsData report, reading its aliasDataList array of per-alias records. The header is
		// always written, so a missing configuration or an empty list still yields an entry that
		// holds only the header.
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "webMethods Messaging Connection Alias Configuration Information");
			RuntimeConfiguration rc = DispatchFacade.getRuntimeConfiguration();

			if (rc != null) {
				IData	aliasReport = rc.getAsData();

				if (aliasReport != null) {

					IDataCursor ic = aliasReport.getCursor();
					IData[] aliasDataList = IDataUtil.getIDataArray(ic, "aliasDataList");

					if (aliasDataList != null && aliasDataList.length > 0) {
						for (IData aliasData : aliasDataList) {
							if (aliasData != null) {
								ic = aliasData.getCursor();

								String aliasName = IDataUtil.getString(ic, "aliasName");
								String aliasTypeDisplay = IDataUtil.getString(ic, "aliasTypeDisplay");
								String type = IDataUtil.getString(ic, "type");
								String clientPrefix = IDataUtil.getString(ic, "CLIENTPREFIX");
								String enabled = IDataUtil.getString(ic, "enabled");

								String useCSQ = IDataUtil.getString(ic, "useCSQ");
								String csqSize = IDataUtil.getString(ic, "csqSize");
								String csqDrainInOrder = IDataUtil.getString(ic, "csqDrainInOrder");

								String isClientPrefixShared = IDataUtil.getString(ic, "isClientPrefixShared");

								// UM specific
								String um_rname = IDataUtil.getString(ic, "um_rname");
								String um_tryAgainMaxAttempts = IDataUtil.getString(ic, "um_tryAgainMaxAttempts");
								String um_publishWaitTime = IDataUtil.getString(ic, "um_publishWaitTime");
								String um_followTheMasterForPublish = IDataUtil.getString(ic, "um_followTheMasterForPublish");
								String um_followTheMasterForSubscribe = IDataUtil.getString(ic, "um_followTheMasterForSubscribe");
								String enableRequestReply = IDataUtil.getString(ic, "enableRequestReply");
								String clientAuthType = IDataUtil.getString(ic, "clientAuthType");
								String trustStoreAlias = IDataUtil.getString(ic, "trustStoreAlias");
								String keyStoreAlias = IDataUtil.getString(ic, "keyStoreAlias");
								String ks_keyAlias = IDataUtil.getString(ic, "keyAlias");
								// Two different keys: "keyAlias" feeds KS Key Alias, and "alias"
								// feeds Key Alias.
								String keyAlias = IDataUtil.getString(ic, "alias");
								String umUser = IDataUtil.getString(ic, "umUser");

								// Broker specific
								String brokerHost = IDataUtil.getString(ic, "brokerHost");
								String brokerName = IDataUtil.getString(ic, "brokerName");
								String brokerClientAuth = IDataUtil.getString(ic, "clientAuth");
								String brokerUser = IDataUtil.getString(ic, "brokerUser");

								writer.print("  Connection Alias Name: ");
								writer.println(aliasName);
								writer.print("  Type: ");
								writer.println(aliasTypeDisplay);
								// The shared settings are printed for every type except LOCAL,
								// compared ignoring case; a null type prints only the name and the
								// display type.
								if (type != null && !type.equalsIgnoreCase("LOCAL")) {
									writer.print("  Client Prefix: ");
									writer.println(clientPrefix);
									writer.print("  Enabled: ");
									writer.println(enabled);
									writer.print("  Use CSQ: ");
									writer.println(useCSQ);
									writer.print("  CSQ Size: ");
									writer.println(csqSize);
									writer.print("  CSQ Drain In Order: ");
									writer.println(csqDrainInOrder);
									writer.print("  Is Client Prefix Shared: ");
									writer.println(isClientPrefixShared);
								}

								// UM aliases then add their UM settings and BROKER aliases their
								// broker settings; the two are exclusive, and other types add
								// nothing.
								if (type != null && type.equalsIgnoreCase("UM")) {
									writer.print("  Rname: ");
									writer.println(um_rname);
									writer.print("  Try Again Max Attempts: ");
									writer.println(um_tryAgainMaxAttempts);
									writer.print("  Publish Wait Time: ");
									writer.println(um_publishWaitTime);
									writer.print("  Follow the Master For Publish: ");
									writer.println(um_followTheMasterForPublish);
									writer.print("  Follow the Master For Subscribe: ");
									writer.println(um_followTheMasterForSubscribe);
									writer.print("  Enable Request Reply: ");
									writer.println(enableRequestReply);
									writer.print("  Client Auth Type: ");
									writer.println(clientAuthType);
									writer.print("  Trust Store Alias: ");
									writer.println(trustStoreAlias);
									writer.print("  Key Store Alias: ");
									writer.println(keyStoreAlias);
									writer.print("  KS Key Alias: ");
									writer.println(ks_keyAlias);
									writer.print("  Key Alias: ");
									writer.println(keyAlias);
									writer.print("  UM User: ");
									writer.println(umUser);
								} else if (type != null && type.equalsIgnoreCase("BROKER")) {
									writer.print("  Broker Host: ");
									writer.println(brokerHost);
									writer.print("  Broker Name: ");
									writer.println(brokerName);
									writer.print("  Broker Client Auth: ");
									writer.println(brokerClientAuth);
									writer.print("  Broker User: ");
									writer.println(brokerUser);
								}

								writer.println();
								writer.flush();
							}
						}
					}
				}
			}

			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/MessagingConnectionAliasInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				// Non-zip output is written to out directly, with no cast.
				out.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * JMS Connection Alias Configuration Information
	 */
	private static void getJmsConnectionAliasInfo(boolean zip, OutputStream out)
			throws IOException {

		// Writes config/JMSConnectionAliasInfo.txt from the same aliasDataList report shape used
		// for messaging aliases, one block per alias, plus the JNDI properties of the alias named
		// by jndi_jndiAliasName when that name resolves. A missing subsystem, configuration or
		// report leaves only the header.
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "JMS Connection Alias Configuration Information");
			JMSSubsystem jmsSubsystem = JMSSubsystem.getInstance();

			if (jmsSubsystem != null) {
				com.wm.app.b2b.server.jms.RuntimeConfiguration rc = jmsSubsystem.getRuntimeConfiguration();

				if (rc != null) {
					IData	aliasReport = rc.getAsData();

					if (aliasReport != null) {
						IDataCursor ic = aliasReport.getCursor();
						IData[] aliasDataList = IDataUtil.getIDataArray(ic, "aliasDataList");

						if (aliasDataList != null && aliasDataList.length > 0) {
							for (IData aliasData : aliasDataList) {
								if (aliasData != null) {
									ic = aliasData.getCursor();

									String aliasName = IDataUtil.getString(ic, "aliasName");
									String providerName = IDataUtil.getString(ic, "providerName");
									String providerVersion = IDataUtil.getString(ic, "providerVersion");
									String clientID = IDataUtil.getString(ic, "clientID");
									String user = IDataUtil.getString(ic, "user");
									String classLoader = IDataUtil.getString(ic, "classLoader");
									String enabled = IDataUtil.getString(ic, "enabled");
									String csqSize = IDataUtil.getString(ic, "csqSize");
									String csqDrainInOrder = IDataUtil.getString(ic, "csqDrainInOrder");
									String optTempQueueCreate = IDataUtil.getString(ic, "optTempQueueCreate");
									String transactionType = IDataUtil.getString(ic, "transactionType");
									String manageDestinations = IDataUtil.getString(ic, "manageDestinations");
									String allowNewConnectionPerTrigger = IDataUtil.getString(ic, "allowNewConnectionPerTrigger");

									String producerCachingMode = IDataUtil.getString(ic, "producerCachingMode");
									String producerSessionPoolSize = IDataUtil.getString(ic, "producerSessionPoolSize");
									String producerSessionPoolMinSize = IDataUtil.getString(ic, "producerSessionPoolMinSize");
									String cacheProducersPoolSize = IDataUtil.getString(ic, "cacheProducersPoolSize");
									String cacheProducersPoolMinSize = IDataUtil.getString(ic, "cacheProducersPoolMinSize");
									String cacheProducersQueueList = IDataUtil.getString(ic, "cacheProducersQueueList");
									String cacheProducersTopicList = IDataUtil.getString(ic, "cacheProducersTopicList");

									String poolTimeout = IDataUtil.getString(ic, "poolTimeout");
									String producerMaxRetryAttempts = IDataUtil.getString(ic, "producerMaxRetryAttempts");
									String producerRetryInterval = IDataUtil.getString(ic, "producerRetryInterval");
									String allowReplyToConsumer = IDataUtil.getString(ic, "allowReplyToConsumer");

									String enableFollowTheMaster = IDataUtil.getString(ic, "jndi_enableFollowTheMaster");
									String jndiAliasName = IDataUtil.getString(ic, "jndi_jndiAliasName");

									writer.print("  Connection Alias Name: ");
									writer.println(aliasName);
									writer.print("  Provider Name: ");
									writer.println(providerName);
									writer.print("  Provider Version: ");
									// A missing provider version prints empty; other missing
									// string values print as "null".
									writer.println(providerVersion == null ? "" : providerVersion);
									writer.print("  Client ID: ");
									writer.println(clientID);
									writer.print("  Enabled: ");
									writer.println(enabled);
									writer.print("  Execution User: ");
									writer.println(user);
									writer.print("  Class Loader: ");
									writer.println(classLoader);
									writer.print("  Transaction Type: ");
									writer.println(transactionType);
									writer.print("  Enable Follow the Master: ");
									writer.println(enableFollowTheMaster);
									writer.print("  CSQ Size: ");
									writer.println(csqSize);
									writer.print("  CSQ Drain In Order: ");
									writer.println(csqDrainInOrder);
									writer.print("  Create Temp Queue: ");
									writer.println(optTempQueueCreate);
									writer.print("  Enable Request-Reply Listener for Temporary Queue: ");
									writer.println(allowReplyToConsumer);
									writer.print("  Enable Destination Management with Designer: ");
									writer.println(manageDestinations);
									writer.print("  Create New Connection Per Trigger: ");
									writer.println(allowNewConnectionPerTrigger);
									writer.print("  Producer Caching Mode: ");
									writer.println(producerCachingMode);
									writer.print("  Producer Session Pool Max: ");
									writer.println(producerSessionPoolSize);
									writer.print("  Producer Session Pool Min: ");
									writer.println(producerSessionPoolMinSize);
									writer.print("  Producer Session Pool Per Destination Max: ");
									writer.println(cacheProducersPoolSize);
									writer.print("  Producer Session Pool Per Destination Min: ");
									writer.println(cacheProducersPoolMinSize);
									writer.print("  Producer Cache Queue List: ");
									writer.println(cacheProducersQueueList);
									writer.print("  Producer Cache Topic List: ");
									writer.println(cacheProducersTopicList);
									writer.print("  Pool Timeout: ");
									writer.println(poolTimeout);
									writer.print("  Producer Retry Max Attempts: ");
									writer.println(producerMaxRetryAttempts);
									writer.print("  Producer Retry Interval: ");
									writer.println(producerRetryInterval);
									writer.print("  JNDI Alias Name: ");
									writer.println(jndiAliasName);

									// The JNDI block is printed only when a JNDI alias is named; a
									// missing manager or configuration skips it.
									if (jndiAliasName != null) {
										JNDIConfigurationManager jcm = JNDIConfigurationManager.getInstance();
										if (jcm != null) {
											Properties p = jcm.getJNDIConfiguration(jndiAliasName);
											if (p != null) {
												writer.println("  JNDI Properties: ");
												// stringPropertyNames returns a Set with no defined
												// order, so properties can appear in any order.
												Set<String> keys = p.stringPropertyNames();
												for (String key : keys) {
													if (key != null && key.length() > 0) {
														String value = p.getProperty(key);
														// A property whose key starts with
														// java.naming.security, in any case, has a non-empty
														// value replaced by "***"; for example,
														// java.naming.security.credentials=abc prints as
														// "***". Empty values print as they are.
														if (key.toLowerCase().startsWith("java.naming.security")) {
															if (value != null && value.length() > 0) {
																value = "***";
															}
														}

														writer.print("    " + key + ": ");
														writer.println(value);
													}
												}
											}
										}
									}

									writer.println();
									writer.flush();
								}
							}
						}
					}
				}
			}
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/JMSConnectionAliasInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				out.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Java Modules
	 */
    private static void getJavaModules(boolean zip, OutputStream out) throws ZipException, IOException {

		// Lists each module resolved in the boot layer, with its exports, opens, requires,
		// provides, uses and packages. try-with-resources closes the writer and the buffer. Any
		// Throwable, including a failure writing to out, is caught, so the later sections still
		// run.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 PrintWriter writer = new PrintWriter(baos))
		{
			try {
				DiagUtil.printHeader(writer, "Java Modules Data");

				for (ResolvedModule rm : ModuleLayer.boot().configuration().modules()) {
					ModuleDescriptor md = rm.reference().descriptor();
					// rawVersion() returns an Optional, so its toString prints "Optional[...]" or
					// "Optional.empty".
					writer.format("Module: %s \t %s %n ", md.name(), md.rawVersion().toString());
					// Targets print as a set, so an unqualified export prints "[]".
					md.exports().forEach(export -> writer.format("\tExports %s to %s %n", export.source(), export.targets()));
					md.opens().forEach(open -> writer.format("\tOpens %s to %s %n", open.source(), open.targets()));
					writer.format("\tRequires: %s %n", md.requires());
					writer.format("\tProvides: %s %n", md.provides());
					writer.format("\tUses: %s %n", md.uses());
					writer.format("\tPackages: %s %n", md.packages());
				}
				writer.flush();

				// add to zip file
				if (zip) {
					ZipOutputStream zipout = (ZipOutputStream) out;
					zipout.putNextEntry(new ZipEntry("config/JavaModules.txt"));
					zipout.write(baos.toByteArray());
					zipout.closeEntry();
				} else {
					out.write(baos.toByteArray());
				}
			} catch (Throwable t) {
				try {
					writer.println("Exception: " + t.getMessage());
				} catch (Exception e) {}
			}
		}

    }

	/**
	 * Event Processing Connection Alias Configuration Information
	 */
	private static void getEventProcessingConnectionAliasInfo(boolean zip, OutputStream out)
			throws IOException {

		// Writes config/EventProcessingConnectionAliasInfo.txt: one block per alias from the
		// streaming runtime report, followed by each of that alias's event specifications with its
		// key and value coder settings. A failure while reading an alias's specifications is
		// logged, and that alias's block still ends with a blank line.
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "Event Processing Connection Alias Configuration Information");
			StreamingSubsystem streamingSubsystem = StreamingSubsystem.getInstance();

			if (streamingSubsystem != null) {
				com.wm.app.b2b.server.streaming.RuntimeConfiguration rc
						= streamingSubsystem.getRuntimeConfiguration();

				if (rc != null) {
					IData	aliasReport = rc.getAsData();

					if (aliasReport != null) {
						IDataCursor ic = aliasReport.getCursor();
						IData[] aliasDataList = IDataUtil.getIDataArray(ic, "aliasDataList");

						if (aliasDataList != null && aliasDataList.length > 0) {
							for (IData aliasData : aliasDataList) {
								if (aliasData != null) {
									ic = aliasData.getCursor();

									String aliasName = IDataUtil.getString(ic, "name");
									String description = IDataUtil.getString(ic, "description");
									String packageName = IDataUtil.getString(ic, "package");
									String type = IDataUtil.getString(ic, "type");
									String uri = IDataUtil.getString(ic, "host");
									String clientID = IDataUtil.getString(ic, "clientId");
									String otherProperties = IDataUtil.getString(ic, "other_properties");
									String enabled = IDataUtil.getString(ic, "enabled");

									writer.print("  Connection Alias Name: ");
									writer.println(aliasName);
									writer.print("  Description: ");
									writer.println(description);
									writer.print("  Package: ");
									writer.println(packageName);
									writer.print("  Type: ");
									writer.println(type);
									writer.print("  URI: ");
									writer.println(uri);
									writer.print("  Client ID: ");
									writer.println(clientID);
									writer.print("  Other Properties: ");
									writer.println(otherProperties);
									writer.print("  Enabled: ");
									writer.println(enabled);

									writer.println("  Event Specifications: ");

									// Specifications are looked up only for aliases with a
									// non-empty name.
									if (aliasName != null && aliasName.length() > 0) {
										try {
											ConnectionAlias alias = rc.getConnectionAlias(aliasName);
											if (alias != null) {
												EventSource[] sourceObjects = alias.getSortedSubjects();
												if (sourceObjects != null) {
													for (EventSource sourceObject : sourceObjects) {
														writer.print("    Name: ");
														writer.println(sourceObject.getReferenceId());

														writer.print("      Topic: ");
														writer.println(sourceObject.getTopicName());

														if (sourceObject.getKeyCoder() != null) {
															writer.print("      Key: ");
															// A coder's getAsData gives a type label under
															// type_display and, optionally, a parameters record
															// holding a nameValue array; each name and value
															// pair is printed indented below the type. A null
															// data record prints "undefined".
															IData keyData = sourceObject.getKeyCoder().getAsData();
															if (keyData != null) {
																ic = keyData.getCursor();

																String coderType = IDataUtil.getString(ic, "type_display");
																writer.println(coderType);

																IData parameters = IDataUtil.getIData(ic, "parameters");
																if (parameters != null) {
																	ic = parameters.getCursor();
																	IData[] nameValues = IDataUtil.getIDataArray(ic, "nameValue");
																	if (nameValues != null) {
																		for (IData nameValue : nameValues) {
																			if (nameValue != null) {
																				ic = nameValue.getCursor();

																				String name = IDataUtil.getString(ic, "name");
																				String value = IDataUtil.getString(ic, "value");
																				writer.println("        " + name + ": " + value);
																			}
																		}
																	}
																}
															} else {
																writer.println("undefined");
															}
														}
														// The value coder uses the same layout. A missing
														// coder prints no Key or Value line at all.
														if (sourceObject.getValueCoder() != null) {
															writer.print("      Value: ");
															IData valueData = sourceObject.getValueCoder().getAsData();
															if (valueData != null) {
																ic = valueData.getCursor();

																String coderType = IDataUtil.getString(ic, "type_display");
																writer.println(coderType);

																IData parameters = IDataUtil.getIData(ic, "parameters");
																if (parameters != null) {
																	ic = parameters.getCursor();
																	IData[] nameValues = IDataUtil.getIDataArray(ic, "nameValue");
																	if (nameValues != null) {
																		for (IData nameValue : nameValues) {
																			if (nameValue != null) {
																				ic = nameValue.getCursor();

																				String name = IDataUtil.getString(ic, "name");
																				String value = IDataUtil.getString(ic, "value");
																				writer.println("        " + name + ": " + value);
																			}
																		}
																	}
																}
															} else {
																writer.println("undefined");
															}
														}
													}
												}
											}
										} catch (Exception e) {
											Server.logError(e);
										}
									}
									writer.println("");
									writer.flush();
								}
							}
						}
					}
				}
			}
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/EventProcessingConnectionAliasInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				out.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Services Information
	 */
	private static void getServiceInfo(boolean zip, OutputStream out)
			throws ZipException, IOException {
		// Writes config/ServicesInfo.txt: every package in the current namespace except WmRoot and
		// disabled packages, and for each of them its loaded services with their caching, prefetch
		// and audit settings.
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// print header
			DiagUtil.printHeader(writer, "Services Configuration Information");
			Namespace ns = Namespace.current();

			String fmt = SVC_COL1_FMT + SVC_COL2_FMT + SVC_COL3_FMT + SVC_COL4_FMT + SVC_COL4a_FMT
					+ SVC_COL5_FMT + SVC_COL5a_FMT + SVC_COL6_FMT + SVC_COL7_FMT + SVC_COL8_FMT;

			// Determine if output should be table or stacked data
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));

			if (tabular) {
				// The 110-space pad places "Prefetch" at column 110: the widths before the Level
				// column add up to 108 (25+42+11+9+11+10), and Level's two-space gap brings it to
				// 110, so "Prefetch" sits above "Level". %55s only pads, so longer text is printed
				// in full.
				writer.format("%110s%55s", "", "Prefetch  ---------------------- Auditing -----------------------");
				writer.println();
				writer.format(fmt, "Package", "Service Name", "Stateless", "Caching", "Cache TTL", "Prefetch",
						"Level", "Enable", "Log On", "Include Pipeline");
				writer.println();
				writer.format(fmt, "-------", "------------", "---------", "-------", "---------", "--------",
						"-----", "------", "------", "----------------");
				writer.println();
			}

			// get package list
			NSPackage[] pkgs = ns.getAllPackages();

			com.wm.app.b2b.server.Package pkg;

			// get each package
			for (int i=0; i < pkgs.length; i++) {
				// Each namespace package entry is mapped back to a server package by name, to
				// reach isEnabled and getLoaded.
				pkg = (com.wm.app.b2b.server.Package)
						PackageManager.getPackage(pkgs[i].getName());

				// filter pkgs
				if (!"WmRoot".equals(pkg.getName()) && pkg.isEnabled()) {
					if (tabular) {
						getPackageSvcInfo_Tabular(pkg, writer, fmt);
					} else {
						getPackageSvcInfo(pkg, writer);
					}
					writer.flush();
				}
			}

			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream) out;
				zipout.putNextEntry(new ZipEntry("config/ServicesInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}

		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Stacked listing for one package; a package with no loaded services prints nothing, not even
	 * its heading.
	 */
	private static void getPackageSvcInfo(com.wm.app.b2b.server.Package pkg, PrintWriter writer) {

		// services
		Enumeration loaded = pkg.getLoaded();
		if (!loaded.hasMoreElements()) {
			return;
		}

		writer.println("---------------------------------");
		writer.print("Package: ");
		writer.println(pkg.getName());
		writer.println("---------------------------------");
		writer.println();

		String svcname = null;
		String tempSvcname = null;
		String ifcname = null;
		BaseService service = null;

		while (loaded.hasMoreElements()) {
			svcname = (String)loaded.nextElement();

			ifcname = null;
			// A loaded name of the form "iface:svc" is split at the first colon into an interface
			// part and a service part; "a.b:c" gives "a.b" and "c", and the NSName is built from
			// both.
			int idx = svcname.indexOf(":");

			if (idx >= 0) {
				ifcname = svcname.substring(0, idx);
				tempSvcname = svcname.substring(idx + 1);
			}

			NSName name = (ifcname == null)
					? NSName.create(tempSvcname) :
						NSName.create(ifcname, tempSvcname);

			service = Namespace.getService(name);

			// Names that resolve to no service are skipped silently.
			if (service != null) {
				writer.print("  Service Name: ");
				writer.println(svcname);

				writer.print("  Stateless: ");
				writer.println(Boolean.toString(service.isStateless()));

				writer.print("  Caching: ");
				writer.println(Boolean.toString(service.isCacheEnabled()));
				// Cache expiry and prefetch level are shown only when that feature is enabled.
				if (service.isCacheEnabled()) {
					writer.print("  Cache Expire: ");
					writer.println(service.getCacheTTL());
				}

				writer.print("  Prefetch: ");
				writer.println(Boolean.toString(service.isPrefetchEnabled()));
				if (service.isPrefetchEnabled()) {
					writer.print("  Prefetch activation: ");
					writer.println(service.getPrefetchLevel());
				}

				writer.println("  Audit Settings");

				writer.print("   Enable auditing: ");
				writer.println(getAuditOptionString(
						service.getAuditOption()));

				AuditSettings auditsettings = service.getAuditSettings();
				writer.print("   Log on: ");
				writer.println(getWhenToLog(auditsettings));

				writer.print("   Include pipeline: ");
				writer.println(getWhenToIncludeInput(auditsettings));
				writer.println();
			}
		}
	}

	/**
	 * One row per resolved service. Package and service names are shortened from the left to 25
	 * and 40 characters, and a disabled cache or prefetch shows "N/A" in its value column.
	 */
	private static void getPackageSvcInfo_Tabular(com.wm.app.b2b.server.Package pkg, PrintWriter writer, String fmt) {

		// services
		Enumeration loaded = pkg.getLoaded();
		if (!loaded.hasMoreElements()) {
			return;
		}

		String svcname = null;
		String tempSvcname = null;
		String ifcname = null;
		BaseService service = null;

		while (loaded.hasMoreElements()) {
			svcname = (String)loaded.nextElement();

			ifcname = null;
			int idx = svcname.indexOf(":");

			if (idx >= 0) {
				ifcname = svcname.substring(0, idx);
				tempSvcname = svcname.substring(idx + 1);
			}

			NSName name = (ifcname == null)
					? NSName.create(tempSvcname) :
						NSName.create(ifcname, tempSvcname);

			service = Namespace.getService(name);

			if (service != null) {
				AuditSettings auditsettings = service.getAuditSettings();

				String cacheTTL = service.isCacheEnabled()
						? Integer.toString(service.getCacheTTL()) : "N/A";

				String prefetchLevel = service.isPrefetchEnabled()
						? Integer.toString(service.getPrefetchLevel()) : "N/A";

				writer.format(fmt,
						leftTruncate(pkg.getName(), 25),
						leftTruncate(svcname, 40),
						Boolean.toString(service.isStateless()),
						Boolean.toString(service.isCacheEnabled()),
						cacheTTL,
						Boolean.toString(service.isPrefetchEnabled()),
						prefetchLevel,
						getAuditOptionString(service.getAuditOption()),
						getWhenToLog(auditsettings),
						getWhenToIncludeInput(auditsettings));
				writer.println();
			}
		}
	}

	/**
	 * Keeps the end of the text, so the result is exactly maxLength characters. For "abcdefghij"
	 * with 8: start = 10 - 8 + 3 = 5, giving "..." + "fghij" = "...fghij". Null and short values
	 * are returned unchanged. maxLength must be at least 3, or start falls past the end of the
	 * text.
	 */
	private static String leftTruncate(String text, int maxLength) {
		String result = text;
		if (text != null && text.length() > maxLength) {
			int start = text.length() - maxLength + 3;
			result = "..." + text.substring(start);
		}
		return result;
	}

	/**
	 * Mirror of leftTruncate that keeps the start instead: "abcdefghij" with 8 gives end = 5 and
	 * "abcde...".
	 */
	private static String rightTruncate(String text, int maxLength) {
		String result = text;
		if (text != null && text.length() > maxLength) {
			int end = maxLength - 3;
			result = text.substring(0, end) + "...";
		}
		return result;
	}

	/**
	 * server.cnf
	 */
	private static void getServerConfig(boolean zip, OutputStream out) 
			throws ZipException, IOException {
		// Copies server.cnf with its ".password=" lines masked. The file is read and masked in
		// full before the entry opens; a missing file gives an empty entry in zip mode and appends
		// nothing otherwise.
		BufferedInputStream bis = null;

		// get file
		File folder = DataCollector.RESOURCES.getConfigDir();
		bis = new BufferedInputStream(
				getMaskedWrapperStream(new File(folder.getPath(), "server.cnf"), PASSWORD_3));

		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/Server.cnf"));
			DiagUtil.pipeStreams(bis, zipout, 40000);
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
			DiagUtil.pipeStreams(bis, baos, 40000);
		}
		bis.close();
	}

	/**
	 * License details
	 */
	private static void getLicenseDetails(boolean zip, OutputStream out)
			throws ZipException, IOException {

		// License details are written in zip mode only, formatted by IDataFormatter and encoded in
		// the platform default charset.
		if (!zip) {
			return;
		}

		IData keyinfo = KeyInfo.getLicenseDetails();

		ZipOutputStream zipout = (ZipOutputStream)out;
		zipout.putNextEntry(new ZipEntry("config/LicenseInfo.txt"));

		IDataFormatter formatter = new IDataFormatter();
		String lic = formatter.format(keyinfo);
		zipout.write(lic.getBytes());
		zipout.closeEntry();
	}

	/**
	 * System Properties
	 */
	static void getSysProperties(boolean zip, OutputStream out)
			throws ZipException, IOException {

		// Zip mode only: Config.getSysPropsWithMaskedPwd supplies the properties, and
		// SortedPropertiesWriter stores them into the entry under the given comment.
		if (!zip) {
			return;
		}

		ZipOutputStream zipout = (ZipOutputStream)out;
		zipout.putNextEntry(new ZipEntry("config/SysProps.txt"));

		SortedPropertiesWriter writer = new SortedPropertiesWriter(Config.getSysPropsWithMaskedPwd());
		writer.store(zipout, "System Properties");

		zipout.closeEntry();
	}

	/**
	 * Updates information
	 */
	private static void getUpdates(boolean zip, OutputStream out)
			throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// header
			DiagUtil.printHeader(writer, "Packages and Updates");
			String fmt = PKG_COL1_FMT + PKG_COL2_FMT + PKG_COL3_FMT;
			// The newline is part of the last argument: "Enabled" fills %-7s exactly, so the row
			// ends right after it.
			writer.format(fmt, "Package", "Version", "Enabled\n");
			writer.format(fmt, "-------", "-------", "-------\n");

			// build package info list
			writePackagesInfo(writer, fmt);
			writer.close();

			// add to zip file
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/PackagesAndUpdates.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
				baos2.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) writer.close();
			if (baos != null) baos.close();
		}
	}

	/**
	 * Visits packages in sorted name order and reads each manifest with XMLCoder to write the
	 * package's name, version and Y/N, followed by its patch rows. A missing or zero-length
	 * manifest is logged and skipped; File.length() returns 0 for a missing file, so one test
	 * covers both cases.
	 */
	private static void writePackagesInfo(PrintWriter writer, String fmt) throws IOException {
		String[] pkgNames = getSortedPackageNames();
		for (String pkgName : pkgNames) {
			File manFile = DataCollector.RESOURCES.getPackageManifest(pkgName);
			if (manFile != null && manFile.length() != 0) {
				XMLCoder coder = new XMLCoder();
				Values manVals = coder.readFromFile(manFile);
				String version = (String) manVals.get("version");
				// Y only when the manifest's enabled value equals "yes" exactly; anything else,
				// including a missing value, gives N.
				String enabled = "yes".equals(manVals.get("enabled")) ? "Y" : "N";
				writer.format(fmt, pkgName, version, enabled);
				writer.append('\n');
				String publisher = (String) manVals.get("publisher");
				// Patch history is listed only for publishers starting with one of the two
				// accepted prefixes; a null publisher lists none.
				if (publisher != null && (publisher.startsWith("webMethods") ||
						publisher.startsWith("IBM"))) {
					Values[] patches = (Values[]) manVals.get("patch_history");
					if (patches != null) {
						String patchFmt = PATCH_COL1_FMT + PATCH_COL2_FMT;
						for (int i = 0; i < patches.length; i++) {
							String patchName = (String) patches[i].get("name");
							String patchVer = (String) patches[i].get("version");
							writer.format(patchFmt, patchName, patchVer);
							writer.append('\n');
						}
					}
				}
			} else {
				JournalLogger.logDebugPlus(3, 9999, 0, "Package " + pkgName
						+ " does not have a correct manifest.v3 file. Skipping it.");
			}
		}
	}

	/**
	 * A TreeSet sorts the names in natural String order, which is case-sensitive (all upper-case
	 * letters before lower-case), and drops duplicates.
	 */
	private static String[] getSortedPackageNames() {
		com.wm.app.b2b.server.Package[] pkgs = PackageManager.getAllPackages();
		TreeSet<String> sorted = new TreeSet<String>();
		for (com.wm.app.b2b.server.Package pkg: pkgs) {
			sorted.add(pkg.getName());
		}
		return sorted.toArray(new String[0]);
	}

	/**
	 * The caching directory's .xml and .cnf files go under config/Caching/, in zip mode only.
	 */
	private static void getCacheConfigFiles(boolean zip, OutputStream out)
			throws ZipException, IOException {
		File srcFolder = DataCollector.RESOURCES.getCachingDir();
		String zipFolder = "config/Caching/";
		getConfigFiles(zip, out, srcFolder, new String[] {"xml", "cnf"}, zipFolder);
	}

	/**
	 * The TCDB cache and store directories each contribute their xml files to their own folder.
	 */
	private static void getTCDBConfigFiles(boolean zip, OutputStream out)
			throws ZipException, IOException {
		File srcFolder = DataCollector.RESOURCES.getTCDBCacheDir();
		String zipFolder = "config/TCDB/cache/";
		getConfigFiles(zip, out, srcFolder, new String[] {"xml"}, zipFolder);

		srcFolder = DataCollector.RESOURCES.getTCDBStoreDir();
		zipFolder = "config/TCDB/store/";
		getConfigFiles(zip, out, srcFolder, new String[] {"xml"}, zipFolder);
	}

	private static void getAuditConfigFiles(boolean zip, OutputStream out)
			throws ZipException, IOException {
		File srcFolder = DataCollector.RESOURCES.getAuditingDir();
		String zipFolder = "config/Auditing/";
		getConfigFiles(zip, out, srcFolder, new String[] {"xml", "cnf"}, zipFolder);
	}

	/**
	 * Any exception is logged and swallowed, so a missing or unreadable integrationlive directory
	 * does not stop the remaining steps.
	 */
	private static void getILiveConfigFiles(boolean zip, OutputStream out) {
	    try {
			File srcFolder = DataCollector.RESOURCES.getIntegrationLiveDir();
			String zipFolder = "config/integrationlive/";
			getConfigFiles(zip, out, srcFolder, new String[] {"cnf"}, zipFolder);
        } catch (Exception ex) {
	        Server.logError(ex);
        }
	}

	/**
	 * Zip mode only. Lists the regular files in dir whose names end in one of the extensions,
	 * ignoring case (so "Cache.XML" matches "xml"), and adds each one under outputFolder with its
	 * own name.
	 */
	private static void getConfigFiles(final boolean zip, OutputStream out, File dir,
			final String[] extensions, String outputFolder) throws ZipException, IOException {

		if (!zip) {
			return;
		}

		// get list files from the provided directory with the
		// specified extensions
		if (dir == null || !dir.isDirectory()) {
			return;
		}

		// dir.list returns null on an I/O error; that case is handled below.
		String[] configFiles = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File tempFile = new File(dir, name);
				if (tempFile.isFile()) {
					for (String ext : extensions) {
						if (name.toLowerCase().endsWith(ext.toLowerCase())) {
							return true;
						}
					}
				}
				return false;
			}
		});

		// A null list writes nothing; a missing directory or a non-directory has already returned
		// above.
		if (configFiles == null) {
			return;
		}

		// add the config files to the zip file
		ZipOutputStream zipout = (ZipOutputStream)out;
		String zipFolderName = outputFolder;

		for (String file : configFiles) {
			addFile(zipout, dir.getPath(), file, zipFolderName);
		}
	}

	/**
	 * Zip mode only. Adds wrapper.conf as it is, and custom_wrapper.conf with its password lines
	 * masked, both under instances/configuration/; either file is skipped if absent.
	 */
	private static void getProfileConfigFiles(boolean zip, OutputStream out)
			throws ZipException, IOException {
		if (!zip) {
			return;
		}

		File folder = new File(DataCollector.RESOURCES.getRootDir(), "configuration");
		if (folder == null || !folder.isDirectory()) {
			return;
		}

		ZipOutputStream zipout = (ZipOutputStream)out;
		addFile(zipout, folder.getPath(), "wrapper.conf",
				"instances/configuration/");
		addFile(zipout, folder.getPath(), "custom_wrapper.conf",
				getMaskedWrapperStream(new File(folder.getPath(), "custom_wrapper.conf")),
				"instances/configuration/");
	}

	/**
	 * True when any key occurs anywhere in the line as a substring; the caller removes spaces
	 * first.
	 */
	private static boolean isPasswordProperty(String line,  String... keys) {
		for (String key : keys) {
			if (line.contains(key)) {
				return true;
			}
	    }
	    return false;
	}

	private static InputStream getMaskedWrapperStream(File propertyFile) throws IOException {
		return getMaskedWrapperStream(propertyFile, PASSWORD_1, PASSWORD_2);
	}

	/**
	 * Reads propertyFile as UTF-8 line by line and returns an in-memory copy. Each non-empty line
	 * that contains '=' and whose space-free form contains a key keeps everything up to its last
	 * '=', followed by PASSWORD_MASK. For example, "wrapper.app.parameter.3=-Dpassword = x"
	 * compacts to text containing "password=" and becomes "wrapper.app.parameter.3=-Dpassword
	 * =********". A missing file yields an empty stream.
	 */
	private static InputStream getMaskedWrapperStream(File propertyFile, String... keys) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (propertyFile.exists()) {
			BufferedReader br = null;
			try {

				FileInputStream fis=new FileInputStream(propertyFile);
			    br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
			    for (String line = br.readLine(); line != null; line = br.readLine()) {
			    	if (line.length() > 0) {
			    		int index = line.indexOf('=');
			    		if(index >= 0) {
			    			// match keys regardless of spaces around '='
			    			String compactLine = line.replace(" ", "");
							if (isPasswordProperty(compactLine,  keys)) {
								StringBuilder lb = new StringBuilder(line);
								// The cut is made on the original line, not the compact one, so
								// any spacing before the last '=' is kept.
								lb.setLength(line.lastIndexOf('=') + 1);
								lb.append(PASSWORD_MASK);
								line = lb.toString();
							}
			    		}
			    	}
			        // Every line, masked or not, is appended once and ends with the platform line
			        // separator.
			        sb.append(line).append(System.getProperty("line.separator"));
			    }
			} finally {
				// Closing the reader also closes fis; a close error is ignored because the content
				// has already been read.
				try {
	    			if (br != null) {
	    			    br.close();
	    			}
	    		} catch (IOException ioe) {

	    		}
			}
		}
		// The collected text is encoded with the platform default charset.
		return new ByteArrayInputStream(sb.toString().getBytes());
	}

	/**
	 * Opens the file only if it exists, so a missing file creates neither an entry nor an open
	 * stream.
	 */
	private static void addFile(ZipOutputStream zipout, String folder, String filename,
			String zipFolderName) throws ZipException, IOException {

		File file = new File (folder, filename);
		if (!file.exists()) {
			return;
		}

		addFile(zipout, folder, filename, new FileInputStream(file), zipFolderName);
	}

	/**
	 * Puts the stream's content in the entry zipFolderName + filename, for example
	 * "config/Caching/" + "cache.xml". The existence check is repeated here because
	 * getProfileConfigFiles passes a stream without checking first.
	 */
	private static void addFile(ZipOutputStream zipout, String folder, String filename, InputStream stream,
			String zipFolderName) throws ZipException, IOException {

		File file = new File (folder, filename);
		if (!file.exists()) {
			return;
		}

		StringBuffer entryName = new StringBuffer(zipFolderName);
		entryName.append(filename);
		zipout.putNextEntry(new ZipEntry(entryName.toString()));

		// get the file
		BufferedInputStream bis = new BufferedInputStream(stream, 40000);
		DiagUtil.pipeStreams(bis, zipout, 40000);
		zipout.closeEntry();
		bis.close();
	}

	/**
	 *  Trading Networks data collector routines.
	 */
	private static void getTradingNetworksData(boolean zip, OutputStream out)
			throws ZipException, IOException {

		// check if TN is enabled
		if (!PackageManager.isEnabled("WmTN")) {
			// Nothing is collected unless the WmTN package is enabled.
			return;
		}

		// load collector routines
		IDiagnosticData tnCollector = null;
		try {
			// The collector class is loaded by name, so this class has no compile-time dependency
			// on it; it must implement IDiagnosticData and have an accessible no-argument
			// constructor.
			Class tnClass = Class.forName("com.wm.app.tn.util.diagnostic.TNDataCollector");
			tnCollector = (IDiagnosticData)tnClass.newInstance();
		} catch (Exception e) {
			System.out.println("*** error reading TN information");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);
		// The collector writes its report and returns the file name for the entry, which is placed
		// under config/.
		String filename = tnCollector.getConfigData(writer);
		writer.flush();

		// add to zip file
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/" + filename));
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
			baos2.write(baos.toByteArray());
		}

		writer.close();
		baos.close();

		// TN configuration file
		baos = new ByteArrayOutputStream();
		// A second entry holds the configuration file that the collector writes into a fresh
		// buffer, again named by the collector.
		filename = tnCollector.getConfigFile(baos);
		baos.flush();

		// add to zip file
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/" + filename));
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baos2 = (ByteArrayOutputStream) out;
			baos2.write(baos.toByteArray());
		}
	}

	// Audit setting display helpers
	private static String getAuditOptionString(int enableAuditing) {
		// Maps the audit option codes 0, 1 and 2; any other value prints "Bad setting".
		switch(enableAuditing) {
		case 0:
			return "Never";
		case 1:
			return "Always";
		case 2:
			return "Top-level only";
		default:
			return "Bad setting";
		}
	}

	/**
	 * Recognises only three combinations: error alone, error with success, and all three. Anything
	 * else, such as start auditing without error auditing, prints "Invalid setting".
	 */
	private static String getWhenToLog(AuditSettings settings) {

		boolean start = settings.isStartAuditEnabled();
		boolean error = settings.isErrorAuditEnabled();
		boolean success = settings.isCompleteAuditEnabled();

		if (error && !success && !start) {
			return "Error";
		} else if (error && success && !start) {
			return "Error, success";
		} else if (error && success && start) {
			return "Error, success, start";
		} else {
			return "Invalid setting";
		}
	}

	private static String getWhenToIncludeInput(AuditSettings anAuditSettings) {
		// The int code maps 0 to never, 1 to errors only and 2 to always; any other code prints
		// "Invalid setting".
		switch (anAuditSettings.isDocumentAuditEnabled()) {
		case 0:
			return "Never";
		case 1:
			return "On errors only";
		case 2:
			return "Always";
		default:
			return "Invalid setting";
		}
	}
}
