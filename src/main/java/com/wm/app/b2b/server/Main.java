/*
 * Starts the server from the command line. main copies recognised flag-value pairs into Config
 * properties before Server.start reads them, and the full argument array is still passed through.
 * After start returns, the process exits with 42 when a restart was requested, or with 0 when
 * exit-on-shutdown is enabled.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

public class Main {

    /**
     * Set only when -diagnosticport is given. Otherwise it stays null.
     */
    protected static String diagnosticPort = null;

    public static String getDiagnosticPort() {
        return diagnosticPort;
    }

    private static void handleStart(String[] argv, String serviceName, boolean isExit) {
        Server.start(argv);
        // Exit code 42 is returned exactly when Server.restart() reports true, and it takes
        // priority over the isExit setting.
        if (Server.restart()) {
            System.exit(42);
        } else if (isExit) {
            System.exit(0);
        }
    }

    public static void main(String argv[]) {
        int port = 0;
        int securePort = 0;

        String serviceName = null;
        boolean isExit = true;
        // The loop stops one element early so argv[++i] always has a value. A flag given as the
        // last argument is ignored.
        for(int i = 0; i < argv.length - 1; i++) {
            String arg = argv[i];
            if (arg.equals("-port")) {
                // A value that is not numeric throws NumberFormatException here, which is not
                // caught, so startup ends before the server starts.
                port = Integer.valueOf(argv[++i]).intValue();
            }
            else if (arg.equals("-secureport")) {
                securePort = Integer.valueOf(argv[++i]).intValue();
            }
            else if (arg.equals("-configvarsencryptionkey")) {
                Config.setProperty("configvarsencryptionkey", argv[++i]);
            }
            else if (arg.equalsIgnoreCase("-diagnosticport")) {
                // This flag is the only one matched case-insensitively. Its value is kept as a
                // string, with no numeric check.
                diagnosticPort = argv[++i];
                Config.setProperty("watt.server.diagnostic.port", diagnosticPort);
            }
            else if (arg.equals("-home")) {
                Config.setProperty("watt.server.homeDir", argv[++i]);
            }
            else if (arg.equals("-service")) {
                serviceName = argv[++i];
            }
        }

        // A missing or blank property keeps exit-on-shutdown on. Otherwise only a case-insensitive
        // "true" enables it.
        String isShutdownOnExit = System.getProperty("watt.server.exitOnShutdown");
        if (isShutdownOnExit == null || isShutdownOnExit.trim().length() == 0) {
            isExit = true;
        } else {
            isExit = Boolean.valueOf(isShutdownOnExit);
        }

        // A port of 0, which is also the result when no flag is given, leaves the configured port
        // untouched.
        if (port != 0) {
            Config.setProperty("watt.server.port", Integer.toString(port));
        }

        if (securePort != 0) {
            Config.setProperty("watt.server.securePort", Integer.toString(securePort));
        }

        handleStart(argv, serviceName, isExit);

    }
}
