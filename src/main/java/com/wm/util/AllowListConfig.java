/*
 * Decides whether a URI is permitted, using a configuration built once from a server property by
 * populateFromWattProperty. Each item in the property, given inline or read from a file, goes
 * either into an exact-match set or into a list of compiled patterns, and a wildcard item turns on
 * allow-any instead. isAllowedUri then checks allow-any, then the set, then each pattern in list
 * order.
 */
package com.wm.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allow list configuration support, with a {@link Set}-based lookup for "regular" URIs,
 * plus a more expensive fall-back for "r:"-prefixed regular-expression URIs.
 */
public class AllowListConfig {
   private final Set<String> allowedUris;
   private final List<Pattern> allowedRegexUris;
   private final boolean allowAnyUri;

   public AllowListConfig(Set<String> allowedUris, List<Pattern> allowedRegexUris, boolean allowAnyUri) {
      this.allowedUris = allowedUris;
      this.allowedRegexUris = allowedRegexUris;
      this.allowAnyUri = allowAnyUri;
   }

   public Set<String> getAllowedUris() {
      return allowedUris;
   }

   public List<Pattern> allowedRegexUris() {
      return allowedRegexUris;
   }

   public boolean isAllowAnyUri() {
      return allowAnyUri;
   }

   /**
    * @return <code>true</code> if any URI is allowed, the given {@code uri} is in the allowed set,
    * or one of the allowed patterns {@link java.util.regex.Matcher#matches() matches()} it;
    * <code>false</code> otherwise
    */
   public boolean isAllowedUri(String uri) {
      // The set lookup is cheap, so it runs first. The patterns are tried in list order, and each
      // one must match the entire uri, not just part of it.
      if (allowAnyUri || allowedUris.contains(uri)) return true;
      for (Pattern allowed: allowedRegexUris) {
         Matcher matcher = allowed.matcher(uri);
         if (matcher.matches()) return true;
      }
      return false;
   }

   /**
    * Builds the configuration from the Watt param <code>wattPropertyName</code>.
    * The string in the param can be:
    * <ul>
    * <li>The wildcard string "*" (single-star), meaning accept any origin;</li>
    * <li>A file:-prefixed file name, one item per line (lines are trimmed);</li>
    * <li>A literal list of allowed URIs, separated by commas and/or whitespace</li>
    * </ul>
    * An item with a leading "r:" has it stripped and the remainder is treated as a regular expression.
    * <p>
    * If the file contains a line that is exactly <code>*</code>, <code>r:.*</code> or
    * <code>r:.+</code>, any URI is allowed; the same holds if the param itself is one of these.
    */
   public static AllowListConfig populateFromWattProperty(String wattPropertyName, Consumer<IOException> ifFileIsUnreadable) {
      // Trimming keeps leading or trailing spaces from hiding the wildcard or the file: prefix.
      String originConfig = Config.getProperty("", wattPropertyName).trim();
      Set<String> allowedOrigins = new HashSet<>();
      List<Pattern> allowedRegexOrigins = new ArrayList<>();
      boolean allowAnyOrigin = false;
      if (isAnyAllowed(originConfig)) {
         allowAnyOrigin = true;
      }
      else {
         String[] urls = null;
         String filename;
         // The prefix check ignores case, so FILE: works too. Cutting five characters leaves the
         // path: for example, file:allow.txt gives allow.txt.
         if (originConfig.toLowerCase().startsWith("file:")) {
            filename = originConfig.substring(5);
            urls = parseFile(filename, ifFileIsUnreadable);
            for (String s: urls) {
               // Only file items are checked for the wildcard here. An inline value was checked as
               // a whole above, so a '*' inside a longer inline list such as "a, *" is kept as a
               // literal entry.
               if (isAnyAllowed(s)) {
                  allowAnyOrigin = true;
                  break;
               }
            }
         }
         else {
            urls = parseString(originConfig);
         }

         // When allow-any is on, the set and the list stay empty, because isAllowedUri returns
         // before it reads them.
         if (!allowAnyOrigin) {
            for (String url: urls) {
               if (url.startsWith("r:")) {
                  // A bare "r:" with no expression is ignored.
                  if (url.length() > 2) {
                     // Pattern.compile throws PatternSyntaxException on a malformed expression.
                     // Nothing here catches it, so one bad item stops the whole configuration from
                     // being built.
                     Pattern pattern = Pattern.compile(url.substring(2));
                     allowedRegexOrigins.add(pattern);
                  }
               }
               else {
                  allowedOrigins.add(url);
               }
            }
         }
      }
      return new AllowListConfig(
            Collections.unmodifiableSet(allowedOrigins),
            Collections.unmodifiableList(allowedRegexOrigins),
            allowAnyOrigin);
   }

   private static boolean isAnyAllowed(String parm) {
      return "*".equals(parm) || "r:.*".equals(parm) || "r:.+".equals(parm);
   }

   /**
    * Splits a string on commas and/or whitespace into a String[]; an empty string gives an empty array.
    */
   private static String[] parseString(String value) {
      String trimmed = value.trim();
      if (trimmed.isEmpty()) return new String[0];
      // A comma with optional spaces around it, or a run of whitespace, each counts as one
      // separator. For example, "a , b c" gives a, b and c.
      return trimmed.split("\\s*,\\s*|\\s+");
   }

   /**
    * <p>
    * If the file <code>fname</code> does not exist or cannot be read, we pass
    * the raw exception to the callback (if any) but also continue onward,
    * conveying an empty list.
    * </p>
    * <p>
    * Items in the file are newline-delimited.
    * </p>
    */
   private static String[] parseFile(String fname, Consumer<IOException> errorHandler) {
      try {
         String line;
         ArrayList<String> urls = new ArrayList<>();
         RandomAccessFile urlsFile = new RandomAccessFile(fname, "r");
         // RandomAccessFile.readLine maps each byte to one char and drops the line terminator.
         // Trimming then removes surrounding spaces from each item.
         while (null != (line = urlsFile.readLine())) {
        	 urls.add(line.trim());
         }
         urlsFile.close();
         return urls.toArray(new String[0]);
      }
      catch (IOException e) {
         // If the handler is null, the read failure goes unreported. Either way an unreadable file
         // yields no items, so nothing is allowed.
         if (errorHandler != null) errorHandler.accept(e);
         return new String[0];
      }
   }
}
