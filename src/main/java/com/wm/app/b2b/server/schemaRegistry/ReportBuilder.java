/*
 * Builds a consistency report of schema-registry ids against the document types that use them.
 * generateReport takes a snapshot of the id index and makes one row per (id, document) pair,
 * holding the document's subject and version. It then marks the rows that share an id, sorts all
 * rows, and returns them as IData under one key. getSchemaDescription supplies each row's subject
 * and version, and it throws when a document is not an Avro document type linked to a registry.
 */
package com.wm.app.b2b.server.schemaRegistry;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSIdIndex;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.SchemaRegistryDescription;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportBuilder {

    public enum ReportStatus {
        OK("OK"),
        REDUNDANT("Warning: Redundant Duplicate"),
        MISMATCHED("Error: Mismatched Duplicate"),
        MISSING_CONFIG("Error: Missing Configuration");

        private final String description;

        ReportStatus(String d) {
            this.description = d;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum ReportSort {
        BY_ID,
        BY_FEATURE_NAME;
    }

    private final ReportSort sortMode;

    public ReportBuilder( ReportSort sortMode ) {
        // A null mode falls back to BY_ID.
        this.sortMode = (sortMode == null) ? ReportSort.BY_ID : sortMode;
    }

    /** One row per document (feature) using the ID. */
    static final class Row {
        final String id;                  // schema/registry id (unique identity)
        final String subject;             // subject for that id (immutable identity)
        final int version;                // version for that subject (identity)
        final String recordName;          // document NSName (string)
        /**
         * Rows start as OK, and step 2 or 3 of generateReport may change the status.
         */
        ReportStatus status = ReportStatus.OK; // initialize as valid    

        Row(String id, String subject, int version, String recordName) {
            this.id = id;
            this.subject = subject;
            this.version = version;
            this.recordName = recordName;
        }
    }

    /** Composite key for (subject, version). */
    static final class SVKey {
        final String subject;
        final int version;

        SVKey(String subject, int version) {
            this.subject = subject;
            this.version = version;
        }

        /**
         * Equality on subject and version, matched by hashCode, lets a set count the distinct
         * pairs within one id.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SVKey k)) return false;
            return version == k.version && Objects.equals(subject, k.subject);
        }

        @Override public int hashCode() {
            return Objects.hash(subject, version);
        }
    }    

    public IData generateReport() {
        // 1) List every known ID and all documents that use it (mapped values)
        List<java.util.Map.Entry<String, java.util.Set<NSName>>> snapshot = NSIdIndex.current().snapshotEntries();

        // 2) Build document rows
        List<Row> rows = new ArrayList<>();
        for (var e : snapshot) {
            String id = e.getKey();
            java.util.Set<NSName> names = e.getValue();
            // An id with no documents produces no rows at all.
            if (names == null || names.isEmpty()) continue;
            
            for (NSName n : names) {
                try {
                    SchemaRegistryDescription d = getSchemaDescription(n);
                    rows.add(new Row(id, d.getSubject(), d.getVersion(), n.toString()));
                } catch (Exception ex) {
                    // A document whose description cannot be read still gets a row, with subject
                    // "(error)" and version -1, so it shows in the report.
                    rows.add(new Row(id, "(error)", -1, n.toString()));
                    rows.get(rows.size()-1).status = ReportStatus.MISSING_CONFIG;
                }
            }
        }
        
        // 3) Per id: mismatch if multiple (subject,version); otherwise duplicates are redundant
        Map<String, List<Row>> byId = rows.stream().collect(Collectors.groupingBy(row -> row.id));
        // An id used by only one document keeps its status, OK or MISSING_CONFIG. Changes apply
        // only to shared ids, and they overwrite an earlier MISSING_CONFIG.
        for( List<Row> group : byId.values() ) {
            if( group.size() <= 1 ) {
                continue;
            }
            Set<SVKey> svSet = group.stream().map(row -> new SVKey(row.subject, row.version)).collect(Collectors.toSet());
            // Example: id "5" used by one document with subject s, version 1 and another with s,
            // version 2 gives two keys, so both rows become MISMATCHED. An "(error)" row beside a
            // good row also counts as a second key.
            if( svSet.size() > 1 ) {
                // mismatched subject/versions
                group.forEach(row -> row.status = ReportStatus.MISMATCHED);
            } else {
                Set<String> distinctNames = group.stream().map(row -> row.recordName).collect(Collectors.toSet());
                if( distinctNames.size() == 1 ) {
                    // redundant identical entries
                    group.forEach(row -> row.status = ReportStatus.REDUNDANT);
                } else {
                    // compatible multi-references
                    ReportStatus s = ReportStatus.REDUNDANT;
                    // Whether the documents in a one-key group share a name or not, every row in
                    // the group ends up REDUNDANT.
                    group.forEach(row -> row.status = s);
                }
            }
        }

        // 4) Sort rows
        // primary: id (numeric; non-numeric ids last)
        // secondary: subject (nulls first)
        // tertiary: version
        // quaternary: recordName
        final Comparator<Row> cmp =
                Comparator.comparing((Row row) -> safeParseInt(row.id))
                          .thenComparing(row -> row.subject, Comparator.nullsFirst(String::compareTo))
                          .thenComparingInt(row -> row.version)
                          .thenComparing(row -> row.recordName);
        // Ids compare as numbers, so "9" sorts before "10". A non-numeric id such as "abc" maps to
        // Integer.MAX_VALUE and sorts after them.
        List<Row> sorted = rows.stream().sorted(cmp).collect(Collectors.toList());

        // 5) Build response IData
        List<IData> dataRows = new ArrayList<>();
        for( Row r : sorted ) {
            // id, subject, version, recordName, status
            IData dataRow = IDataFactory.create();
            IDataCursor ic = dataRow.getCursor();
            IDataUtil.put(ic, "id", r.id);
            IDataUtil.put(ic, "subject", r.subject);
            // version is stored as a boxed Integer, and it is -1 for rows that failed to load.
            IDataUtil.put(ic, "version", r.version);
            IDataUtil.put(ic, "recordName", r.recordName);
            IDataUtil.put(ic, "status", r.status.getDescription());
            dataRows.add(dataRow);
        }
        IData dataHeader = IDataFactory.create();
        IDataCursor ic = dataHeader.getCursor();
        // The header holds only reportData, in sorted order; with no rows it is an empty array,
        // not null.
        IDataUtil.put(ic, "reportData", dataRows.toArray(new IData[0]));
        ic.destroy();
        return dataHeader;
    }

    /** Parse numeric id if possible; non-numeric ids sort last. */
    private static int safeParseInt(String s) {
        // Catching Exception covers both a null id and text that is not an int.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
    
    /**
     * Every failure path throws a RuntimeException, which generateReport catches for each document
     * and turns into a MISSING_CONFIG row.
     */
    SchemaRegistryDescription getSchemaDescription(NSName docTypeNSName) {
        Namespace ns = Namespace.current();
        NSNode node = ns.getNode(docTypeNSName);
        if( node instanceof NSRecord ) {
            NSRecord docType = (NSRecord) node;
            if( !docType.isAvro() ) {
                throw new RuntimeException("'" + docTypeNSName.getFullName() + "' is not linked to an Avro schema.");
            }
            if( !docType.isUsingSchemaRegistry() ) {
                throw new RuntimeException("'" + docTypeNSName.getFullName() + "' is not linked to a schema registry.");
            }
            SchemaRegistryDescription srDesc = docType.getSchemaRegistryDescription();
            return srDesc;
        }
        throw new RuntimeException("'" + docTypeNSName.getFullName() + "' does not correspond to a valid document type.");
    }
}
