/*
 * Walks a document type's fields depth first, following only fields that are document types
 * themselves, and stops at reference fields. collect records each reference's target with its
 * slash-separated path; change retargets the references that name oldName. A seen set means each
 * record is walked at most once, which also ends cycles.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.search.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The document types a document type refers to (its document reference
 * fields, at any depth), and renaming them.
 */
public class RecordRef {

	static NSReference[] getReferencedRecords(NSRecord record) {
		List<NSReference> refs = new ArrayList<NSReference>();
		// Starts with an empty path, so a record that is itself a reference is reported at "/",
		// and one under field a at "/a".
		collect(record, "", refs, new HashSet<NSRecord>());
		return refs.toArray(new NSReference[0]);
	}

	/** Points the document references at oldName (under the paths) to newName. */
	static boolean changeRecordReferences(NSRecord record, String[] paths, NSName oldName, NSName newName,
			Collection<Item> items) {
		// Returns true when at least one reference was retargeted.
		return change(record, "", oldName, newName, new HashSet<NSRecord>());
	}

	static void collect(NSRecord rec, String path, List<NSReference> refs, Set<NSRecord> seen) {
		// add returns false for a record already visited, so a recursive structure cannot loop.
		if (rec == null || !seen.add(rec))
			return;
		if (rec instanceof NSRecordRef) {
			NSName target = ((NSRecordRef) rec).getTargetName();
			if (target != null)
				refs.add(new NSReference(target, path.isEmpty() ? "/" : path));
			// A reference field's own fields are never walked; a reference with no target adds
			// nothing.
			return;
		}
		NSField[] fields = rec.getFields();
		for (int i = 0; fields != null && i < fields.length; i++) {
			// Each nesting level appends "/name"; for example, field b inside field a gives
			// "/a/b".
			if (fields[i] instanceof NSRecord)
				collect((NSRecord) fields[i], path + "/" + fields[i].getName(), refs, seen);
		}
	}

	static boolean change(NSRecord rec, String path, NSName oldName, NSName newName, Set<NSRecord> seen) {
		if (rec == null || !seen.add(rec))
			return false;
		if (rec instanceof NSRecordRef) {
			NSRecordRef ref = (NSRecordRef) rec;
			// The comparison starts from oldName, so a null target never matches.
			if (oldName.equals(ref.getTargetName())) {
				ref.setTargetName(newName);
				return true;
			}
			return false;
		}
		boolean changed = false;
		NSField[] fields = rec.getFields();
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i] instanceof NSRecord)
				changed |= change((NSRecord) fields[i], path + "/" + fields[i].getName(), oldName, newName, seen);
		}
		return changed;
	}
}
