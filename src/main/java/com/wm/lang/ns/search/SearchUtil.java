/*
 * Runs one condition across a set of nodes, and finds or renames %path% references in flow text.
 * All the expression helpers share one pattern, so finding a reference and renaming one agree on
 * what a reference is.
 */
package com.wm.lang.ns.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSignature;

/**
 * Searches over nodes, and the %variable% references in flow values and expressions.
 */
public final class SearchUtil {

    /**
     * A reference is text between two percent signs with no percent sign or whitespace inside.
     * "%a/b%" matches, while "%%" and "50% and 60%" do not.
     */
    private static final Pattern VARIABLE = Pattern.compile("%([^%\\s]+)%");

    private SearchUtil() {
    }

    /** The results of the nodes in scope that have hits. */
    public static Collection<SearchResult> search(Set<Object> nodes, SearchScope scope, SearchCondition condition) {
        List<SearchResult> results = new ArrayList<>();
        // Looping over a toArray snapshot keeps this loop apart from set changes made by a node's
        // search. Elements that are not NSNode are skipped, and a null scope lets every node in.
        for (Object o : nodes.toArray()) {
            if (o instanceof NSNode && (scope == null || scope.contains((NSNode) o))) {
                SearchResult r = ((NSNode) o).search(condition);
                // Both a null result and an empty one are dropped.
                if (r != null && !r.getItems().isEmpty()) {
                    results.add(r);
                }
            }
        }
        return results;
    }

    /** Whether the text refers to pipeline variables (%path%). */
    public static boolean isExpression(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /** The paths of the variables the text refers to, without their array indexes unless kept. */
    public static List<String> getPathFromExpression(String text, boolean keepIndexes) {
        List<String> paths = new ArrayList<>();
        Matcher m = VARIABLE.matcher(text == null ? "" : text);
        while (m.find()) {
            // Without indexes, "%a/b[2]/c%" gives "a/b/c". With them, it gives "a/b[2]/c".
            paths.add(keepIndexes ? m.group(1) : m.group(1).replaceAll("\\[[^\\]]*\\]", ""));
        }
        return paths;
    }

    /**
     * Renames the field oldName to newName in the variable references of a set value; only a
     * reference whose path to the field is varSubPath's folder path ("/a/b" for the field b in a)
     * changes.
     *
     * @return the changed text, or "" when no reference changed
     */
    public static String replaceStringInExpressionUsingSimple(String text, String oldName, String newName,
            String varSubPath, NSSignature sig) {
        return replace(text, oldName, newName, varSubPath);
    }

    /** As replaceStringInExpressionUsingSimple, for the expressions of branch labels. */
    public static String replaceStringInExpressionUsingEE(String text, String oldName, String newName,
            String varSubPath, NSSignature sig) {
        return replace(text, oldName, newName, varSubPath);
    }

    private static String replace(String text, String oldName, String newName, String varSubPath) {
        if (text == null) {
            return "";
        }
        // The target drops empty segments and anything from a semicolon on, so "/a/b;1" gives [a,
        // b]. Its last segment is where oldName must sit, and the earlier segments must equal the
        // reference's leading ones.
        String[] target = parts(varSubPath);
        StringBuffer sb = new StringBuffer();
        boolean changed = false;
        Matcher m = VARIABLE.matcher(text);
        while (m.find()) {
            // A limit of -1 keeps empty segments, so a reference that does not match is written
            // back exactly as it was.
            String[] ref = m.group(1).split("/", -1);
            // With no target path, at is 0, and only the reference's first segment is compared
            // with oldName.
            int at = target.length == 0 ? 0 : target.length - 1;
            // A trailing array index is ignored in the comparison, so b[0] matches the field b.
            boolean match = ref.length > at && oldName.equals(ref[at].replaceAll("\\[[^\\]]*\\]$", ""));
            for (int i = 0; match && i < at; i++) {
                match = target[i].equals(ref[i].replaceAll("\\[[^\\]]*\\]$", ""));
            }
            if (match) {
                // Keeping what follows oldName preserves the index. With target [a, b], oldName b
                // and newName x, "%a/b[0]/c%" becomes "%a/x[0]/c%".
                ref[at] = newName + ref[at].substring(oldName.length());
                changed = true;
            }
            // quoteReplacement stops a $ or a backslash in the path from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("%" + String.join("/", ref) + "%"));
        }
        m.appendTail(sb);
        // Text whose references were all left alone gives "" too.
        return changed ? sb.toString() : "";
    }

    private static String[] parts(String path) {
        if (path == null) {
            return new String[0];
        }
        List<String> p = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.length() > 0) {
                int semi = s.indexOf(';');
                p.add(semi < 0 ? s : s.substring(0, semi));
            }
        }
        return p.toArray(new String[0]);
    }
}
