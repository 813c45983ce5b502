/*
 * Keeps one process-wide map from schema registry ids to the names of the document types linked to
 * them, reached through the shared instance from current(). add indexes a record, remove drops a
 * name under every id, getNameById reads one name, and snapshotEntries copies the whole map. Every
 * method is synchronized on the instance, so no method sees another one's change half done.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The document types linked to schema registry schemas, by schema id.
 */
public class NSIdIndex {

    private static final NSIdIndex current = new NSIdIndex();

    /**
     * The TreeMap keeps ids sorted for snapshotEntries; each LinkedHashSet keeps names in the
     * order they were added, which decides the name getNameById returns.
     */
    private final Map<String, Set<NSName>> ids = new TreeMap<>();

    public static NSIdIndex current() {
        return current;
    }

    /** Indexes a document type linked to a registry schema. */
    public synchronized void add(NSRecord rec) {
        SchemaRegistryDescription d = rec.getSchemaRegistryDescription();
        if (d != null && d.getSchemaId() != null && rec.getNSName() != null) {
            // A record with no registry description, schema id or name is skipped; adding the same
            // name twice under one id keeps one entry.
            ids.computeIfAbsent(d.getSchemaId(), k -> new LinkedHashSet<>()).add(rec.getNSName());
        }
    }

    public synchronized void remove(NSName name) {
        ids.values().forEach(s -> s.remove(name));
        // Ids left with no names are dropped, so the map never holds an empty set.
        ids.values().removeIf(Set::isEmpty);
    }

    /** The (first) document type of the schema id, or null. */
    public synchronized NSName getNameById(String id) {
        Set<NSName> names = ids.get(id);
        return names == null || names.isEmpty() ? null : names.iterator().next();
    }

    /** A copy of the index: each schema id with its document types, by id. */
    public synchronized List<Map.Entry<String, Set<NSName>>> snapshotEntries() {
        List<Map.Entry<String, Set<NSName>>> list = new ArrayList<>();
        for (Map.Entry<String, Set<NSName>> e : ids.entrySet()) {
            // Each set is copied into a new LinkedHashSet and wrapped read-only, so later changes
            // to the index do not show in the returned list.
            list.add(Map.entry(e.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(e.getValue()))));
        }
        return list;
    }
}
