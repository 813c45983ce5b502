/*
 * Parses command-line arguments into fields that describe a Docker image build. The first argument
 * picks a Command, and the remaining arguments are read as key/value option pairs by parseOptions.
 * After the loop, flags for the base-image flavour are derived from the --from image name. Default
 * ports can come from a server.cnf located beside the packages.dir directory.
 */
package com.talrero.is.docker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Params {
	/**
	 * Commands are matched case-insensitively: "base"/"baseIS" give BASE, "baseMSR" gives BASEMSR,
	 * "pkg"/"package"/"packageIS" give PKG, "packageMSR" gives PKGMSR, and "help" gives HELP.
	 */
	enum Command {
		BASE,
		PKG,
		HELP,
		BASEMSR,
		PKGMSR
	}
	enum JDKOptions {
		TRUE,
		FALSE,
		NONE
	}
	/**
	 * Stays null when the first argument matches no command.
	 */
	Command cmd;
	String instance;
	String[] packages;
	String filename;
	String targetEnv;
	String targetOS;
	/**
	 * Options that are never given keep these defaults: createUser true, rootFolder
	 * "/opt/webmethods", healthCheckRetry 0, and null for the other references.
	 */
	boolean createUser = true;
	boolean alpineBase = false;
	boolean ubiBase = false;
	boolean alpineIbitBase = false;
	boolean ubiIbitBase = false;
	String[] ports;
	String[] excludeComponents;
	JDKOptions includeJDK;
	String baseImage;
	String logDestination;
	String logFormat;
	String rootFolder = "/opt/webmethods";
	boolean healthCheckRequired;
	String healthCheckInterval;
	String healthCheckTimeout;
	String healthCheckStartPeriod;
	int healthCheckRetry;
	boolean restrictFilePermission;

	/**
	 * Leaves every field at its default and skips argument parsing.
	 */
	protected Params() {
	}

	/**
	 * Any text other than "none" or "false" (in any case), including "true" and unknown words,
	 * maps to TRUE.
	 */
	protected JDKOptions getJDKOption(String option) {
		if ("none".equalsIgnoreCase(option)) {
			return JDKOptions.NONE;
		} else if ("false".equalsIgnoreCase(option)) {
			return JDKOptions.FALSE;
		}
		return JDKOptions.TRUE;
	}
	public Params(String[] args) {
		// With fewer than two arguments, usage is printed and the process exits with status 1, so
		// a lone "help" never reaches the help branch.
		if (args.length < 2) {
			DockerfileMaker.showUsage(System.out);
			System.exit(1);
		}
		if (args[0].equalsIgnoreCase("base")
				|| args[0].equalsIgnoreCase("baseIS")) {
			cmd = Command.BASE;
		} else if (args[0].equalsIgnoreCase("baseMSR")) {
			cmd = Command.BASEMSR;
		} else if (args[0].equalsIgnoreCase("pkg")
				|| args[0].equalsIgnoreCase("package")
				|| args[0].equalsIgnoreCase("packageIS")) {
			cmd = Command.PKG;
		} else if (args[0].equalsIgnoreCase("packageMSR")) {
			cmd = Command.PKGMSR;
		} else if (args[0].equalsIgnoreCase("help")) {
			cmd = Command.HELP;
			DockerfileMaker.showUsage(System.out);
			// Help and unknown commands return before parseOptions, so no option field is set; an
			// unknown command prints usage to stderr.
			return;
		} else {
			DockerfileMaker.showUsage(System.err);
			return;
		}
		parseOptions(args);
	}

	/**
	 * Looks for config/server.cnf under the parent of packages.dir, so packages.dir=/x/IS/packages
	 * reads /x/IS/config/server.cnf. Each missing key falls back to its own default, while a
	 * missing file or an IOException keeps the order primary, diagnostic, secure as
	 * {"5555","9999","5543"}.
	 */
	private String[] getPortList() {
		// default port list if the system property is invalid
		String[] portList = {"5555", "9999", "5543"};
		String sysPkgsDir = System.getProperty("packages.dir");
		if (sysPkgsDir != null) {
			File f = new File(sysPkgsDir);
			File isHomeDir = f.getParentFile();
			File configDir = new File(isHomeDir, "config");
			File serverCnf = new File(configDir, "server.cnf");
			if (serverCnf.exists()) {
				Properties props = new Properties();
				try {
					props.load(new FileInputStream(serverCnf));
					String primaryPort = props.getProperty("watt.server.port", "5555");
					String diagnosticPort = props.getProperty("watt.server.diagnostic.port", "9999");
					String securePort = props.getProperty("watt.server.securePort", "5543");
					portList = new String[] {primaryPort, diagnosticPort, securePort};
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return portList;
	}

	void parseOptions(String args[]) {
		for (int i = 1; i < args.length; i++) {
			String key = args[i];
			String value = null;
			// A key takes a value only when a next argument exists and does not start with "-";
			// otherwise the key is skipped. For example, "--ports -i x" leaves ports null and
			// reads "-i" as the next key, and unknown keys silently consume their value.
			if (i < args.length-1 && !args[i + 1].startsWith("-")) {
				value = args[++i];

				if ("-i".equals(key) || "--instance".equals(key)) {
					instance = value;
				} else if ("-pkg".equals(key) || "--packages".equals(key)) {
					// The value is split on commas without trimming, so "a, b" gives "a" and " b".
					packages = value.split(",");
				} else if ("--excludeComponents".equals(key)) {
					excludeComponents = value.split(",");
				} else if ("-f".equals(key) || "--file".equals(key)) {
					filename = value;
				} else if ("-p".equals(key) || "--ports".equals(key)) {
					// The value is never null here, so only a blank argument such as "" or " "
					// falls back to getPortList.
					if (value == null || value.trim().length() == 0) {
						ports = getPortList(); // default ports
					} else {
						ports = value.split(",");
					}
				} else if ("-m".equals(key) || "--from".equals(key)) {
					baseImage = value;
				} else if ("-jdk".equals(key)) {
					includeJDK = getJDKOption(value);
				} else if ("--target".equals(key)) {
					targetEnv = value;
				} else if ("--targetOS".equals(key)) {
					targetOS = value;
				} else if ("--rootDir".equals(key)) {
					rootFolder = value;
				} else if ("--createUser".equals(key)) {
					// Boolean.valueOf is true only for "true" in any case, so "yes" gives false.
					createUser = Boolean.valueOf(value);
				} else if ("--healthCheckInterval".equals(key)) {
					healthCheckInterval = value;
				} else if ("--healthCheckTimeout".equals(key)) {
					healthCheckTimeout = value;
				} else if ("--healthCheckStartPeriod".equals(key)) {
					healthCheckStartPeriod = value;
				} else if ("--healthCheckRetry".equals(key)) {
					// Non-numeric text throws NumberFormatException out of the constructor.
					healthCheckRetry = Integer.valueOf(value);
				} else if ("--healthCheckRequired".equals(key)) {
					healthCheckRequired = Boolean.valueOf(value);
				} else if ("--restrictFilePermission".equals(key)) {
					restrictFilePermission = Boolean.valueOf(value);
				} else if ("--log".equals(key)) {
					logDestination = value.trim();
				} else if (("--logformat".equals(key)) && (value != null)
						&& (value.trim().equalsIgnoreCase("json"))) {
					logFormat = value.trim();
				}
			}
		}
		// Tracing the flags: "…ubi8-ibit" gives isUbi and isIbit true with isUbi7 false, so
		// ubiIbitBase is true and ubiBase false, while "…ubi7-ibit" gives ubiBase true and
		// ubiIbitBase false.
		if (baseImage != null) {
			String lcBaseImage = baseImage.toLowerCase();
			boolean isIbit = lcBaseImage.contains("ibit");
			boolean isAlpine = lcBaseImage.contains("alpine");
			boolean isUbi = lcBaseImage.contains("ubi");
			boolean isUbi7 = lcBaseImage.contains("ubi7");
			alpineBase = isAlpine && !isIbit;
			alpineIbitBase = isAlpine && isIbit;
			// set isUbiIbit when ubi8 and ibit base image
			ubiIbitBase = ((isUbi7 == false) && (isUbi == true) && (isIbit == true));
			// set isUbi when ubi8, but not an ibit image, or it's an ubi7 image AND an
			// ibit image
			ubiBase = ((isUbi == true) && (isIbit == false)) || ((isUbi7 == true) && (isIbit == true));
		}
	}
}
