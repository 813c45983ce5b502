/*
 * Looks up options and flags in the raw argument array, ignoring case, and returns the first
 * match.
 */
package com.wm.app.b2b.server.migrate.cmd;

/**
 * The arguments of the migration command line: options of the form -name value and flags.
 */
public class CmdLineProcessor {

    private final String[] args;

    public CmdLineProcessor(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * The value after the option (name compared ignoring case), or null.
     */
    public String getValue(String option) {
        // The loop stops one short of the end, so an option given last without a value yields
        // null. The next word is taken as it is, so "-srcDir -silent" yields "-silent".
        for (int i = 0; args != null && i < args.length - 1; i++) {
            if (option.equalsIgnoreCase(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    public boolean hasFlag(String flag) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (flag.equalsIgnoreCase(args[i])) {
                return true;
            }
        }
        return false;
    }
}
