/*
 * Shared helpers of the migration tool: message lookup, and printing to a replaceable stream. It
 * also has console prompts read line by line from standard input, the All/None/Individual choice
 * tests, and file copy and path helpers. Every prompt reads through the synchronized readLine, so
 * each input line goes to one caller only.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.util.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Messages, console prompts and file helpers of the migration tool. Message keys are looked up in
 * the migration bundle; a key that is not there is written as it is.
 */
public class MigrationUtil {

    public static final String ALL = "All";
    public static final String NONE = "None";
    public static final String INDIVIDUAL = "Individual";

    private static final ResourceBundle messages =
            ResourceBundle.getBundle("com.wm.app.b2b.server.migrate.resources.MigrationMsgBundle");
    /**
     * Where every message, error and prompt is printed; setOutput replaces it.
     */
    private static PrintStream out = System.out;
    /**
     * Created on first read, so a run that never prompts never wraps System.in.
     */
    private static BufferedReader in;

    public static void setOutput(PrintStream stream) {
        out = stream;
    }

    public static String formatMessage(String key, Object... args) {
        String text;
        try {
            text = messages.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            // A key missing from the bundle is used as the text itself; a null key gives null.
            text = key;
        }
        // Without arguments the text is returned untouched, so braces and quotes in it are not
        // treated as MessageFormat patterns. With arguments, {0}, {1} and so on are filled in
        // order.
        return (args == null || args.length == 0 || text == null) ? text : MessageFormat.format(text, args);
    }

    public static void recordMessage(String key, Object... args) {
        out.println(formatMessage(key, args));
    }

    public static void recordDebugMessage(String key, Object... args) {
        // Printed only when the system property watt.migrate.debug is true.
        if (Boolean.getBoolean("watt.migrate.debug")) {
            out.println("[DEBUG] " + formatMessage(key, args));
        }
    }

    public static void recordError(String key, Object... args) {
        out.println("[ERROR] " + formatMessage(key, args));
    }

    public static void recordError(String key, Object[] args, Throwable t) {
        // The throwable's toString follows a colon, giving its class and message.
        out.println("[ERROR] " + formatMessage(key, args) + (t == null ? "" : ": " + t));
    }

    /**
     * After an error: in a silent run the migration goes on; otherwise the user is asked.
     */
    public static boolean continueOnError(String message) {
        UserFeedbackProvider provider = MigrationApp.getUserFeedbackProvider();
        // With no provider set the run goes on, the same as in a silent run.
        if (provider == null || provider.isSilent()) {
            return true;
        }
        try {
            return promptForYesOrNo(formatMessage("migrationContinueOnErrorPrompt", message));
        } catch (IOException e) {
            // Input that has ended counts as no.
            return false;
        }
    }

    public static boolean isAll(String choice) {
        return ALL.equalsIgnoreCase(choice);
    }

    public static boolean isNone(String choice) {
        return NONE.equalsIgnoreCase(choice);
    }

    public static boolean isIndividual(String choice) {
        return INDIVIDUAL.equalsIgnoreCase(choice);
    }

    /**
     * Reads the watt properties of a server.cnf; a missing file gives none.
     */
    public static Properties loadWattProperties(File serverCnf) throws IOException {
        Properties props = new Properties();
        // A path that is missing or is a directory yields empty properties rather than an error.
        if (serverCnf.isFile()) {
            try (InputStream is = new FileInputStream(serverCnf)) {
                props.load(is);
            }
        }
        return props;
    }

    /**
     * Copies a file or a whole directory to the destination, keeping what the destination holds
     * beside it.
     */
    public static void backup(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            // Files in the destination that the source lacks are never removed. A directory that
            // cannot be listed copies nothing.
            dest.mkdirs();
            String[] names = src.list();
            for (String name : names == null ? new String[0] : names) {
                backup(new File(src, name), new File(dest, name));
            }
        } else {
            dest.getParentFile().mkdirs();
            Files.copy(src, dest);
        }
    }

    /**
     * Keeps a copy of the file, resolved to its canonical path, beside it as <name>.bak.
     */
    public static void backupUsingCanonicalFilePath(File file) throws IOException {
        // Resolving links first puts the .bak beside the real file. For example, a link to
        // /data/server.cnf is saved as /data/server.cnf.bak.
        File canonical = file.getCanonicalFile();
        if (canonical.isFile()) {
            backup(canonical, new File(canonical.getParentFile(), canonical.getName() + ".bak"));
        }
    }

    /**
     * The path of the file below the directory, with forward slashes.
     */
    public static String getRelativeFileName(File dir, File file) throws IOException {
        // Both paths are made canonical first. For example, dir /is and file /is/config/x.cnf give
        // config/x.cnf, and a file outside dir yields a path starting with ..
        return dir.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString()
                .replace(File.separatorChar, '/');
    }

    public static String promptForAllOrNoneOrIndividual(String prompt) throws IOException {
        return prompt(prompt, ALL, NONE, INDIVIDUAL);
    }

    public static String promptForNewOrExistingOrChoose(String prompt) throws IOException {
        return prompt(prompt, "New", "Existing", "Choose");
    }

    public static boolean promptForYesOrNo(String prompt) throws IOException {
        // Any answer that abbreviates Yes, such as y, gives true; an abbreviation of No gives
        // false.
        return "Yes".equals(prompt(prompt, "Yes", "No"));
    }

    /**
     * Asks for a property value; an empty answer takes the new default.
     */
    public static String promptForPropertySetting(String name, boolean newProp, String[] values,
            String oldDefault, String newDefault) throws IOException {
        out.println(formatMessage("migrationPropertyPrompt", formatMessage(name), Arrays.toString(values),
                oldDefault, newDefault));
        String answer = readLine();
        // An empty answer takes the new default. Anything else is returned as typed, without being
        // checked against values.
        return answer.isEmpty() ? newDefault : answer;
    }

    /**
     * Asks until the answer is one of the choices or the first letter of one (any case).
     */
    private static String prompt(String prompt, String... choices) throws IOException {
        while (true) {
            out.println(prompt + " " + Arrays.toString(choices));
            String answer = readLine();
            for (String choice : choices) {
                // The first choice in order whose start matches the answer wins. With All, None,
                // Individual, a gives All and ind gives Individual. An empty or unmatched answer
                // prompts again.
                if (!answer.isEmpty() && choice.toLowerCase().startsWith(answer.toLowerCase())) {
                    return choice;
                }
            }
        }
    }

    private static synchronized String readLine() throws IOException {
        if (in == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
        }
        String line = in.readLine();
        if (line == null) {
            // Ended input raises IOException, which also ends prompt's loop instead of letting it
            // repeat forever.
            throw new IOException(formatMessage("migrationNoMoreInput"));
        }
        return line.trim();
    }
}
