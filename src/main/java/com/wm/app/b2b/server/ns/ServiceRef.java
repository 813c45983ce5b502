/*
 * Lists and renames the document type references found in a service's signature, handing the walk
 * of the input and output records to RecordRef under the path prefixes /in and /out.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.search.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The document types a service's signature refers to, and renaming them.
 */
public class ServiceRef {

	static NSReference[] getReferencedRecords(NSService svc) {
		List<NSReference> refs = new ArrayList<NSReference>();
		NSSignature sig = svc.getSignature();
		if (sig != null) {
			// Each side gets its own new set, so nothing the input walk records carries into the
			// output walk.
			RecordRef.collect(sig.getInput(), "/in", refs, new HashSet<NSRecord>());
			RecordRef.collect(sig.getOutput(), "/out", refs, new HashSet<NSRecord>());
		}
		return refs.toArray(new NSReference[0]);
	}

	static boolean changeSigReferences(NSService svc, String[] paths, NSName oldName, NSName newName,
			Collection<Item> items, boolean isRefactor) {
		NSSignature sig = svc.getSignature();
		// A service with no signature has nothing to rename.
		if (sig == null)
			return false;
		// Both sides are changed before the results are combined, so a change to the input never
		// skips the output the way a short-circuit || would.
		boolean in = RecordRef.change(sig.getInput(), "/in", oldName, newName, new HashSet<NSRecord>());
		boolean out = RecordRef.change(sig.getOutput(), "/out", oldName, newName, new HashSet<NSRecord>());
		return in || out;
	}
}
