/*
 * Tells whether a request's content type falls under a filter's list of content-type patterns; a
 * null on either side gives false.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection;

import java.util.regex.Pattern;

/**
 * Matches a request's content type against a filter's list of content types (separated by
 * commas or new lines, '*' matching any text, case ignored); parameters such as charset are
 * not compared.
 */
public class ContentTypeMatcher
{
    public static boolean matches(String contentType, String applicableContentTypes)
    {
        if (contentType == null || applicableContentTypes == null)
            return false;
        // Only the part before ';' is compared, so "application/xml; charset=UTF-8" is tested as
        // "application/xml".
        String type = contentType.split(";")[0].trim();
        for (String candidate : applicableContentTypes.split("[,\\r\\n]+"))
        {
            candidate = candidate.trim();
            if (candidate.length() == 0)
                continue;
            String regex = Pattern.quote(candidate).replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(type).matches())
                return true;
        }
        return false;
    }
}
