/*
 * Turns OpenAPI path templates into regular expressions that APIDescriptor matches against whole
 * request paths.
 */
package com.wm.lang.ns.openapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path templates of an API ("/pets/{id}").
 */
public final class TemplateTree {

    /**
     * A parameter is a pair of braces with no "}" or "/" between them, so "{a/b}" stays literal
     * text.
     */
    private static final Pattern PARAM = Pattern.compile("\\{[^}/]*\\}");

    private TemplateTree() {
    }

    /**
     * The template as a regular expression: each "{name}" segment part becomes a group matching
     * one path segment's text, the rest matches literally with its regular expression characters
     * escaped one by one, so the pattern starts as the template does: "/pets/{id}" gives
     * "/pets/([^/]+)".
     */
    public static String getRegularizedTemplate(String template) {
        StringBuilder sb = new StringBuilder();
        Matcher m = PARAM.matcher(template);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                sb.append(literal(template.substring(last, m.start())));
            }
            sb.append("([^/]+)");
            last = m.end();
        }
        if (last < template.length()) {
            sb.append(literal(template.substring(last)));
        }
        return sb.toString();
    }

    private static String literal(String text) {
        // Each listed metacharacter gets a backslash in front of it, with $0 standing for the
        // matched character, so "/v1.0" becomes "/v1\.0". The "/" and "-" characters are left as
        // they are.
        return text.replaceAll("[\\\\.\\[\\]{}()*+?^$|]", "\\\\$0");
    }
}
