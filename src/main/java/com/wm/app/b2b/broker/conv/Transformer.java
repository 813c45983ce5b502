/*
 * Turns a namespace name into a provider event type name.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.util.Name;

/**
 * Names of provider event types made from document type names.
 */
public final class Transformer {

    private Transformer() {
    }

    /**
     * The event type name of a document type: a.b:Doc gives a::b::Doc, under wm::is:: when
     * qualified, with characters other than letters, digits and _ replaced by _ when scrubbed.
     */
    public static Name genEventTypeName(String recName, boolean qualified, boolean scrubbed) {
        // Colons become dots before splitting, so "a.b:Doc" splits into a, b and Doc.
        String[] parts = recName.replace(':', '.').split("\\.");
        StringBuilder sb = new StringBuilder(qualified ? "wm::is::" : "");
        for (int i = 0; i < parts.length; i++) {
            // Parts are joined with "::"; when scrubbed, "my-doc" becomes "my_doc".
            sb.append(i == 0 ? "" : "::").append(scrubbed ? parts[i].replaceAll("[^A-Za-z0-9_]", "_") : parts[i]);
        }
        return Name.create(sb.toString());
    }
}
