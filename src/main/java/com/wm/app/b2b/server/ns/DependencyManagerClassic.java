/*
 * Keeps a per-workspace graph of namespace references. For each registered node (an NSNode or a
 * DSP file path) it stores the NSReference array that the parent manager extracts. In
 * bidirectional mode it also keeps a reverse index from each referenced name to the names of its
 * referrers. Forward queries (resolve) walk outgoing references to find unresolved or invalid
 * targets, and backward queries (dependent) walk referrers. Both build nested ReferenceData or
 * DependentData trees and turn them into IData. Refactoring and delete methods rewrite references
 * inside each referrer, persist it to node.ndf and re-register it. Enablement, the bidirectional
 * choice and all name or type lookups are delegated to parentInstance. Queries hold the read lock
 * and map changes hold the write lock. Lookups that miss this workspace fall back to the manager
 * registered under "_ROOT".
 */
package com.wm.app.b2b.server.ns;

import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.graphql.NSGraphQLRef;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.ResultBuilder;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.ns.search.SearchScope;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One instance backs one workspace in NSDependencyManager.workspaceDependencyManagers; it only
 * stores and walks the graph, while parentInstance decides what a node references and how it is
 * named.
 */
public class DependencyManagerClassic extends DependencyManager {

	/**
	 * Source of the enabled and bidirectional flags, reference extraction, node lookup by name,
	 * and the name, type and record-kind flags used in every result entry.
	 */
	private final NSDependencyManager parentInstance;

	/**
	 * Forward map: key is the node object itself (an NSNode or a DSP path string), value is its
	 * NSReference[] as last registered or appended. It is typed Object so every read casts the
	 * value back to NSReference[].
	 */
	private Map<Object, Object> nodes = new HashMap<Object, Object>();
	/**
	 * Key under which unregister removes this manager from the static workspace registry once its
	 * map is empty; it stays null until setWorkspaceId is called.
	 */
	protected String workspaceId;

	/**
	 * Reverse index, filled only in bidirectional mode: full name of a referenced node mapped to
	 * the set of referrer names (full NS names or DSP paths). removeDependant drops sets that
	 * become empty, so a null lookup means no known referrers.
	 */
	private Map<String, Collection<String>> nodesDependents = new HashMap<String, Collection<String>>();

	/**
	 * One read/write lock guards both maps: queries share the read side, while register,
	 * unregister and appendReferences take the write side.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();
	
	/**
	 * Supplies the NOT_REFACTORED message text that refactor attaches to results for nodes it
	 * cannot find.
	 */
	static final ResourceBundle bundle = ResourceBundle.getBundle("com.wm.lang.ns.resources.RefactorMessageBundle");

	public DependencyManagerClassic(NSDependencyManager parentInstance) {
		this.parentInstance = parentInstance;
	}

	@Override
	public boolean isEnabled() {
		return this.parentInstance.isEnabled();
	}

	/**
	 * Disabling also empties the forward map through clearNodes, so a later enable starts from
	 * fresh registrations.
	 */
	public void setEnabled(boolean enabled) {
		this.parentInstance.setEnabled(enabled);
		if (!enabled) {
			this.clearNodes();
		}
	}

	@Override
	public final boolean register(Object node) {

		// Checks run in a fixed order: enablement, a null node, null references from the parent
		// manager, and finally folders (NSInterface), which are never stored. Any one of them
		// returns false without touching the maps.
		if (!this.parentInstance.isEnabled()) {
			return false;
		}

		if (node == null) {
			return false;
		} // end of if

		// Reference extraction runs before the write lock is taken, so the potentially slow walk
		// of the node does not block readers.
		NSReference[] refs = this.parentInstance.getReferenceInfo(node);
		if (refs == null) {
			return false;
		} //end of if
		
		if (node instanceof NSInterface) {
			return false;
		}

		try {
			writeLock.lock();

			// A second register of the same key replaces its earlier array outright;
			// appendReferences is the call that adds to it instead.
			this.nodes.put(node, refs);

			// The reverse index is only kept in bidirectional mode; the dependent walk falls back
			// to scanning every key when it is off.
			if (this.parentInstance.isBidirectional()) {
				this.addUpdateDependentsForRefs(node, refs);
			} // end of if
			return true;
		} finally {
			writeLock.unlock();
		} // end of try
	}

	/**
	 * Method to add a reference to the dependents list
	 * 
	 * @param node
	 * @param refs
	 */
	public void addUpdateDependentsForRefs(Object node, NSReference[] refs) {

		// The referrer's name is its full NS name, or the string itself for DSP paths. A key of
		// any other type would fail the String cast. The caller is expected to hold the write
		// lock, as register does.
		String name = null;

		if (node instanceof NSNode) {
			name = ((NSNode) node).getNSName().getFullName();
		} else {
			name = ((String) node);
		} // end of if

		for (NSReference ref : refs) {

			NSName depName = ref.getReference();
			// References without a target name are skipped. Because the value is a HashSet, a
			// referrer that points at the same target from several paths is stored once. Example:
			// service a:b referencing record c:d at two paths leaves "c:d" mapped to {"a:b"}.
			if (depName != null) {

				Collection<String> parents = this.nodesDependents.get(depName.getFullName());

				if (parents == null) {
					parents = new HashSet<String>();
					this.nodesDependents.put(depName.getFullName(), parents);
				} // end of if

				parents.add(name);

			} // end of if

		} // end of for

	}

	@Override
	public final boolean unregister(Object node) {

		if (!this.parentInstance.isEnabled()) {
			return false;
		}

		if (node == null) {
			return false;
		}

		try {
			writeLock.lock();

			// The reverse entries must be removed before the forward entry, because
			// removeDependant reads the node's references from the forward map to know which sets
			// to edit.
			if (this.parentInstance.isBidirectional()) {
				this.removeDependant(node);
			} // end of if

			this.nodes.remove(node);

			// When the last node leaves, this manager takes itself out of the static workspace
			// registry under workspaceId.
			if (this.nodes.isEmpty()) {
				NSDependencyManager.workspaceDependencyManagers.remove(workspaceId);
			} // end of if

			return true;
		} finally {
			writeLock.unlock();
		} // end of try

	}

	/**
	 * Takes no lock of its own, so the caller decides how this runs against concurrent readers.
	 */
	public void clearNodes() {

		this.nodes.clear();

	}

	/**
	 * Undoes addUpdateDependentsForRefs for one node, using the reference array still stored in
	 * the forward map. Referrer names are derived the same way, so a DSP path removes itself by
	 * its string.
	 */
	private void removeDependant(Object node) {

		String name = null;

		if (node instanceof NSNode) {
			name = ((NSNode) node).getNSName().getFullName();
		} else {
			name = ((String) node);
		} // end of if

		// Remove association back from current node
		NSReference[] refs = (NSReference[]) this.nodes.get(node);

		if (refs != null) {
			for (NSReference ref : refs) {
				NSName refName = ref.getReference();

				if (refName != null) {
					Collection<String> parents = this.nodesDependents.get(refName.getFullName());

					if (parents != null) {

						parents.remove(name);

						// Empty sets are dropped so the reverse index keeps its rule that a
						// present key always has at least one referrer.
						if (parents.isEmpty()) {
							this.nodesDependents.remove(refName.getFullName());
						} // end of if

					} // end of if
				} // end of if

			} // end of for
		} // end of if

	}

	/**
	 * A node counts as present if either this workspace or the "_ROOT" manager holds it. Only this
	 * instance's read lock is held during both lookups.
	 */
	public final boolean hasNode(Object node) {

		if (this.parentInstance.isEnabled()) {
			try {
				readLock.lock();
				boolean hasNode = nodes.containsKey(node);
				if (hasNode == false) {
					hasNode = NSDependencyManager.workspaceDependencyManagers.get("_ROOT").nodes.containsKey(node);
				} // end of if
				return (hasNode);
			} finally {
				readLock.unlock();
			} // end of try
		} else {
			return (false);
		} // end of if

	}

	@Override
	public void registerDSP(File pubFile) {

		if (!this.parentInstance.isEnabled()) {
			return;
		}

		if (pubFile == null || pubFile.isDirectory() == false) {
			return;
		}

		String[] list = null;
		try {
			list = pubFile.list();
		} catch (SecurityException e) {
			return;
		}

		if (list == null || list.length == 0) {
			return;
		}

		String parentDir = pubFile.getPath();
		for (int i = 0; i < list.length; i++) {
			if (DSPRef.isDSP(list[i])) {
				// Each DSP is keyed by its path string, for example directory "pub" and entry
				// "index.dsp" give "pub" + file.separator + "index.dsp". Individual register
				// results are ignored.
				register(parentDir + System.getProperty("file.separator") + list[i]);
			}
		}
	}

	@Override
	public NSReference[] getReferenceInfo(Object node) {
		return this.parentInstance.getReferenceInfo(node);
	}

	/**
	 * Reports only the branches of the forward tree that end in an unresolved target. It returns
	 * null when everything resolves, or when the root itself is unknown, since the root entry then
	 * carries no child references.
	 */
	public final IData getUnResolved(Object node, Filter filter) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		// The root is wrapped in a synthetic reference with a null path, so the walk treats it
		// like any other target.
		NSReference refInfo = new NSReference((NSName) this.parentInstance.getReference(node), null);

		List parent = new List();
		List stack = new List();

		// reportAll false makes resolve keep a subtree only if something below it failed to
		// resolve; a fully resolved walk leaves the list empty.
		this.resolveAndLock(refInfo, parent, false, filter, stack);

		if (parent.isEmpty()) {
			return (null);
		} // end of if

		ReferenceData result = (ReferenceData) parent.elementAt(0);
		if (result.hasReferences()) {
			return (result.getIData());
		} else {
			return (null);
		} // end of if	

	}

	@Override
	public final IData getReferenced(Object node, Filter filter) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		NSReference refInfo = new NSReference((NSName) this.parentInstance.getReference(node), null);

		List parent = new List();
		List stack = new List();

		// With reportAll true, every branch of resolve adds exactly one entry for the root, so the
		// first element is always present after this call.
		this.resolveAndLock(refInfo, parent, true, filter, stack);

		ReferenceData result = (ReferenceData) parent.elementAt(0);
		if (result.hasReferences()) {
			return (result.getIData());
		} else { 
			return (null);
		} // end of if	

	}

	/**
	 * Method to return all the referrers to this node
	 * @param node
	 * @param filter
	 * @param shallow
	 * @return
	 */
	public final IData getDependent(Object node, Filter filter, boolean shallow) {
		// Delegates with no exclusions; shallow stops expansion at Java services, flow services
		// and schemas.
		return this.getDependent(node, filter, null, shallow);
	}

	@Override
	public final IData getDependent(Object node, Filter filter) {
		// Full, non-shallow referrer tree with nothing excluded.
		return this.getDependent(node, filter, null, false);
	}

	/**
	 * Same as getDependent(Object node, Filter filter), except that dependents
	 * identical to one of the excluded nodes are left out and not searched any
	 * further for their own referrers.
	 * 
	 * @param node     node is the node for which dependents have to be found
	 * @param filter   filter applied to each dependent node
	 * @param excluded nodes to leave out of the result
	 * @return IData for the node
	 */
	public final IData getDependent(Object node, Filter filter, Object[] excluded) {
		// Exclusion is by object identity, so callers must pass the same instances the namespace
		// returns.
		return this.getDependent(node, filter, excluded, false);
	}

	public final IData getDependent(Object node, Filter filter, Object[] excluded, boolean shallow) {

		// Returns null for a null node, when disabled, or when nothing refers to the node.
		if (node == null) {
			return null;
		}

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		List parent = new List();
		List stack = new List();

		// Seeding the stack with the root stops a referrer cycle from expanding the root again.
		stack.addElement(node);
		if (dependentAndLock(node, parent, filter, stack, excluded, shallow)) {
			Object ref = this.parentInstance.getReference(node);
			String name = this.parentInstance.getName(ref);
			NSType type = this.parentInstance.getType(ref);
			// The root entry has no paths of its own; its direct referrers, each carrying its own
			// nested referrers, go under referencedBy.
			DependentData result = new DependentData(ref.toString(), name, type, null, this.parentInstance.isPublishable(name, type), this.parentInstance.isNotification(name, type), this.parentInstance.isXmlRecord(name, type), this.parentInstance.isJsonSchemaRecord(name, type));
			result.setReferencedBy(parent);
			return (result.getIData());
		} else {
			return (null);
		} // end of if
	}

	@Override
	public String[] getDependentNodes(Object node, Filter filter, Object[] excluded) {
		return getDependentNodes(node, filter, excluded, false);
	}

	@Override	
	public String[] getDependentNodes(Object node, Filter filter, Object[] excluded, boolean shallow) {

		if (node == null) {
			return null;
		}

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		List parent = new List();
		List stack = new List();

		stack.addElement(node);
		if (dependentAndLock(node, parent, filter, stack, excluded, shallow)) {

			int size = parent.size();
			String dependents[] = new String[size];
			for (int i = 0; i < size; i++) {
				DependentData dependentData = (DependentData) parent.elementAt(i);
				dependents[i] = dependentData.ref;
			} // end of for
			return dependents;
		} else {
			return (null);
		} // end of if
	}

	/**
	 * Keeps only the direct referrers whose paths to the node are reported invalid, and within
	 * each one only the invalid paths. Returns null when none remain.
	 */
	public final IData getDependentWithInvalidPaths(Object node, Filter filter) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		} // end of if

		List parent = new List();
		List stack = new List();

		stack.addElement(node);
		if (this.dependentAndLock(node, parent, filter, stack, null, false)) {

			Object ref = this.parentInstance.getReference(node);
			String name = this.parentInstance.getName(ref);
			NSType type = this.parentInstance.getType(ref);
			DependentData result = new DependentData(ref.toString(), name, type, null, this.parentInstance.isPublishable(name, type), this.parentInstance.isNotification(name, type), this.parentInstance.isXmlRecord(name, type), this.parentInstance.isJsonSchemaRecord(name, type));
			result.setReferencedBy(parent);

			// The loop reads the array built by the first setReferencedBy, so removing entries
			// from parent inside it does not disturb the iteration.
			for (int i = 0; i < result.refs.length; i++) {

				DependentData data = (DependentData) result.refs[i];
				data.invalid = this.parentInstance.getInvalidPaths(data.ref.toString(), data.paths, node);

				if (data.invalid == null) {
					parent.removeElement(data);
				} else {
					// Two passes compact the parallel arrays: the first counts non-null entries
					// and the second copies them. Example: paths [p1,p2,p3] with invalid
					// [null,"x",null] become paths [p2] and invalid ["x"].
					int num = 0;
					for (int j = 0; j < data.invalid.length; j++) {
						if (data.invalid[j] != null) {
							num++;
						} // end of if
					} // end of for

					String[] paths = new String[num];
					String[] invalid = new String[num];
					num = 0;

					for (int j = 0; j < data.invalid.length; j++) {
						if (data.invalid[j] != null) {
							paths[num] = data.paths[j];
							invalid[num] = data.invalid[j];
							num++;
						} // end of if
					} // end of for

					data.paths = paths;
					data.invalid = invalid;

				} // end of if

			} // end of for

			if (parent.isEmpty()) {
				return (null);
			} else {
				// Rebuilds the referrer array from the trimmed list, so referrers without invalid
				// paths vanish from the output.
				result.setReferencedBy(parent);
				return (result.getIData());
			} // end of if

		} else {
			return (null);
		} // end of if

	}

	/**
	 * Forward check of the node's own references: each target that cannot be found has its whole
	 * path counted as invalid, and for each target that exists parentInstance decides which paths
	 * are invalid. Returns null when the node is unregistered or nothing is invalid.
	 */
	public IData getInvalidPaths(Object node) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		try {
			readLock.lock();

			NSReference[] refs = (NSReference[]) this.nodes.get(node);

			if (refs == null) {
				return null;
			} // end of if

			List invalids = new List();
			Object ref = this.parentInstance.getReference(node);
			String nsname = ref.toString();

			for (int i = 0; i < refs.length; i++) {

				Object record = this.parentInstance.getNode((NSName) refs[i].getReference());
				// Each reference is checked on its own as a one-element path array, so invalid[0]
				// lines up with that reference's path.
				String[] paths = new String[1];
				paths[0] = refs[i].getPath();
				String[] invalid = null;

				if (record == null) {
					invalid = new String[1];
					invalid[0] = refs[i].getPath();
				} else {
					invalid = this.parentInstance.getInvalidPaths(nsname, paths, record);
				} // end of if

				if (invalid != null) {

					String name = this.parentInstance.getName(refs[i].getReference());
					NSType type = this.parentInstance.getType(refs[i].getReference());
					Object aNode = this.parentInstance.getNode(refs[i].getReference());
					boolean isPublishable = this.parentInstance.isPublishable(name, type);
					boolean isNotification = this.parentInstance.isNotification(name, type);
					boolean isXmlRecord = this.parentInstance.isXmlRecord(name, type);
					boolean isJsonSchemaRecord = this.parentInstance.isJsonSchemaRecord(name, type);
					// The status is "resolved" only when the target is registered in this
					// workspace's own map; the "_ROOT" fallback is not consulted here.
					String resolved = "unresolved";

					if (aNode != null && this.nodes.get(aNode) != null) {
						resolved = "resolved";
					} // end of if

					ReferenceData refData = new ReferenceData(name, type, paths[0], resolved, isPublishable, isNotification, false, isXmlRecord, isJsonSchemaRecord);
					refData.invalid = invalid[0];
					invalids.addElement(refData);

				} // end of if

			} // end of for

			if (invalids.isEmpty()) {
				return null;
			} else {
				String name = this.parentInstance.getName(ref);
				NSType type = this.parentInstance.getType(ref);
				ReferenceData result = new ReferenceData(name, type, null, "resolved", this.parentInstance.isPublishable(name, type), this.parentInstance.isNotification(name, type), false, this.parentInstance.isXmlRecord(name, type), this.parentInstance.isJsonSchemaRecord(name, type));
				result.setReference(invalids);

				return result.getIData();
			} // end of if
		} finally {
			readLock.unlock();

		} // end of try
	}

	/**
	 * Rewrites every registered node that references oldRef so that it points to newRef. The
	 * filter can drop a node (null) or swap it for another object before the rewrite.
	 */
	public final void changeReference(Object oldRef, Object newRef, Filter filter, boolean excludeDSP) throws Exception {

		if (!this.parentInstance.isEnabled()) {
			return;
		}

		Object[] keys = null;
		Object[] values = null;

		// Keys and values are copied under the read lock and the rewrite runs after it is
		// released. The rewrite calls register, which needs the write lock, and a
		// ReentrantReadWriteLock cannot upgrade a held read lock, so keeping it would block.
		try {
			readLock.lock();

			int sz = this.nodes.size();
			keys = new Object[sz];
			values = new Object[sz];

			int i = 0;
			for (Map.Entry<Object, Object> entry : this.nodes.entrySet()) {
				keys[i] = entry.getKey();
				values[i] = entry.getValue();
				i++;
			} // end of for

		} finally {
			readLock.unlock();
		} // end of try

		for (int i = 0; i < keys.length; i++) {
			Object node = keys[i];
			if (filter != null) {
				node = filter.filter(node);
			} // end of if
			if (node != null) {
				NSReference[] refs = (NSReference[]) values[i];
				// Nodes with no references are skipped; a node whose references never name oldRef
				// leaves the inner changeReference with an empty result.
				if (refs != null && refs.length > 0) {
					this.changeReference(node, refs, oldRef, newRef, excludeDSP);
				} // end of if
			} // end of if

		} // end of for

	}

	public final void changeReference(Object oldRef, Object newRef, Filter filter) throws Exception {
		this.changeReference(oldRef, newRef, filter, false);
	}

	/**
	 * Redeploys changed web service descriptors by default.
	 */
	public final void changeReference(Object oldRef, Object newRef, Object[] filteredNodes, boolean excludeDSP) throws Exception {
		this.changeReference(oldRef, newRef, filteredNodes, excludeDSP, true);
	}

	/**
	 * Rewrites only the listed nodes, looked up in this workspace's map; unregistered or
	 * reference-free nodes are skipped. redeployWSD controls whether a changed web service
	 * descriptor is pushed again through putNode.
	 */
	public final void changeReference(Object oldRef, Object newRef, Object[] filteredNodes, boolean excludeDSP, boolean redeployWSD) throws Exception {
		for (Object node : filteredNodes) {
			NSReference[] refs = (NSReference[]) this.nodes.get(node);
			if (refs != null && refs.length > 0) {
				this.changeReference(node, refs, oldRef, newRef, excludeDSP, false, null, redeployWSD);
			} // end of if
		} // end of for
	}

	/**
	 * Returns the names of registered nodes that pass both filter stages, with the security filter
	 * first and the content filter only on what survives. It gives null rather than an empty array
	 * when nothing matches.
	 */
	public final String[] search(Filter filter) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		try {
			readLock.lock();

			java.util.List<String> list = new ArrayList<String>();

			for (Object node : this.nodes.keySet()) {
				if (filter != null) {
					node = filter.securityFilter(node);
					if (node != null) {
						node = filter.filter(node);
					} // end of if
				} // end of if
				if (node != null) {
					list.add(this.parentInstance.getName(this.parentInstance.getReference(node)));
				} // end of if

			} // end of for

			if (list.isEmpty()) {
				return null;
			} else {
				return (list.toArray(new String[list.size()]));
			}
		} finally {
			readLock.unlock();
		} // end of try

	}

	/**
	 * Same filtering as search, but returns the filtered node objects themselves, which may be the
	 * replacements the filter returned.
	 */
	public final Object[] searchNodes(Filter filter) {

		if (!this.parentInstance.isEnabled()) {
			return null;
		}

		try {
			readLock.lock();

			java.util.List list = new ArrayList();

			for (Object node : this.nodes.keySet()) {
				if (filter != null) {
					node = filter.securityFilter(node);
					if (node != null) {
						node = filter.filter(node);
					} // end of if
				} // end of if
				if (node != null) {
					list.add(node);
				} // end of if
			} // end of for

			if (list.isEmpty()) {
				return null;
			} else {
				return (list.toArray(new Object[list.size()]));
			}
		} finally {
			readLock.unlock();
		} // end of try
	}

	/**
	 * Delegates the scan of all registered nodes to SearchUtil; when disabled the result is an
	 * empty collection, not null.
	 */
	public final Collection<SearchResult> search(SearchScope scope, SearchCondition condition) {
		Collection<SearchResult> results = new LinkedList<SearchResult>();

		if (this.parentInstance.isEnabled()) {
			results.addAll(SearchUtil.search(this.nodes.keySet(), scope, condition));
		} // end of if

		return (results);
	}
	
	/**
	 * This method returns Collection of SearchResults based on updated Node and its Info.
	 * @param namescpe namespace used to look up the dependent nodes.
	 * @param updatedNode updated Node which is being used to find the dependents of it.
	 * @param absolutePath refers to absolute path of the service.
	 * @return searchResults collection of SearchResults.
	 */
	public final Collection<SearchResult> getDependents(com.wm.lang.ns.Namespace namescpe, NSNode updatedNode, String absolutePath) {
		// A LinkedHashSet drops duplicate results while keeping the order in which nodes searched
		// themselves.
		Collection<SearchResult> searchResults = new LinkedHashSet<SearchResult>();

		if (this.parentInstance.isEnabled()) {
			
			if(null == updatedNode) {
				return searchResults;
			} 
			// The empty exclusion array excludes nothing; the walk gathers every transitive
			// referrer of the updated node.
			IData dependentData = this.getDependent((Object) updatedNode, null, new Object[] {});
			java.util.List<String> dependentNodeNames = new ArrayList<String>();
			// The updated node is searched too, so a renamed field is also found inside the node
			// that declares it.
			dependentNodeNames.add(updatedNode.getNSName().getFullName());
			if(null != dependentData) {
				this.extractDependents(dependentData, dependentNodeNames);
			}

			// The condition matches the field's sub-path, while the original absolute path is kept
			// on it. Services also get the signature type of that path, presumably so that input
			// and output occurrences can be told apart.
			String subPath = updatedNode.createSubPath(absolutePath);
			SearchCondition condition = new SearchCondition(subPath, SearchCondition.SearchStringType.FIELD,updatedNode);
			condition.setOriginalPath(absolutePath);
			if (updatedNode instanceof NSService) {
				condition.setSignatureType(ServicePathInfo.current().getSignatureType(absolutePath));
			}
			// Blank names and names the namespace cannot find are dropped before each remaining
			// node searches itself for the path.
			searchResults.addAll(dependentNodeNames.stream().filter(s -> null != s && s.length() > 0)
					.map(nodeName -> NSName.create(nodeName)).map(nsName -> namescpe.getNode(nsName))
					.filter(nsNode -> null != nsNode)
					.map(nsNode -> nsNode.searchForPath(condition, namescpe)).collect(Collectors.toSet()));
		} // end of if

		return (searchResults);
	}

	public void extractDependents(IData dependentData, java.util.List<String> dependentsList) {

		// Keeps the part of the entry's name after the first '/'. With no '/', indexOf gives -1
		// and the whole name is kept. Example: "x/a:b" becomes "a:b".
		String name = IDataUtil.getString((IDataCursor) dependentData.getCursor(), "name");
		String nodeName = name.substring(name.indexOf('/') + 1);
		if (!dependentsList.contains(nodeName)) {
			dependentsList.add(nodeName);
		}

		// Recurses depth-first through referencedBy; the contains check keeps each name once even
		// when a referrer is reached by several routes.
		IData[] referencedBy = IDataUtil.getIDataArray((IDataCursor) dependentData.getCursor(), "referencedBy");
		if (referencedBy != null && referencedBy.length > 0) {
			for (IData refBy : referencedBy) {
				
				if (refBy != null) {
					extractDependents(refBy, dependentsList);
				}
			}
		}

	}

	/**
	 * Applies a rename to the nodes named in search results. Each output result mirrors one input
	 * result, whether or not the change succeeded.
	 */
	public Collection<SearchResult> refactor(String oldName, String newName, Collection<SearchResult> results,
			com.wm.lang.ns.Namespace ns, String subPath) {
		Collection<SearchResult> outputResults = new LinkedList<SearchResult>();

		if (this.parentInstance.isEnabled()) {

			for (SearchResult result : results) {
				NSNode nsNode = ns.getNode(result.getNSName());
				// A node that no longer exists is reported as NOT_REFACTORED both on the result
				// and on each of its items, and its items are carried over unchanged.
				if (nsNode == null) {
					SearchResult retResult = ResultBuilder.searchResult().setNsName(result.getNSName())
							.setNodePackage(result.getNodePackage()).setType(result.getType()).build();

					retResult.addInfo(new Info(Info.InfoCode.NOT_REFACTORED,bundle.getString("160.2")));

					retResult.addResult(result.getItems());
					retResult.getItems().forEach(item -> item
							.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED,bundle.getString("160.2"))));
					outputResults.add(retResult);
					continue;
				} // end of null node check
				SearchResult retResult = nsNode.buildSearchResult();
				Collection<Item> items = result.getItems();
				NSReference[] refs = new NSReference[items.size()];
				int i = 0;
				// One synthetic reference to oldName is built per found item path, so only the
				// locations the search found are rewritten, not every reference the node holds.
				for (Item item : items) {
					refs[i] = new NSReference(NSName.create(oldName), item.getPath());
					i++;
				}
				try {
					// excludeDSP is true and isRefactor is true here. A failure becomes a
					// NOT_REFACTORED info on that result and a journal entry, and the loop
					// continues with the next node.
					retResult.addResult(this.changeReference(nsNode, refs, NSName.create(oldName), NSName.create(newName),
							true, true, subPath));
				} catch (Exception e) {
					e.printStackTrace();
					retResult.addInfo(new Info(Info.InfoCode.NOT_REFACTORED, "Exception:" + e.getMessage()));
					JournalLogger.logError(8, 160, nsNode.getNSName().getFullName(), e.getMessage());
				}
				outputResults.add(retResult);

			} // end of for
		} // end of if

		return outputResults;
	}

	/**
	 * Holds the read lock for the whole recursive walk; resolve itself takes no lock, so direct
	 * callers of resolve must hold one.
	 */
	public boolean resolveAndLock(NSReference refInfo, List parent, boolean reportAll, Filter filter, List stack) {

		if (this.parentInstance.isEnabled()) {
			try {
				readLock.lock();
				return (this.resolve(refInfo, parent, reportAll, filter, stack));
			} finally {
				readLock.unlock();
			} // end of try
		} else {
			return false;
		} // end of if

	}

	/**
	 * Adds one entry for refInfo's target to parent and returns whether everything beneath it
	 * resolves. There are three cases: an unknown target, a known target with no references, and a
	 * target with references, which is expanded recursively.
	 */
	public boolean resolve(NSReference refInfo, List parent, boolean reportAll, Filter filter, List stack) {

		NSReference[] refs = null;
		Object node = this.parentInstance.getNode(refInfo.getReference());

		// The filter may drop the target, which then takes the unresolved path below even if it is
		// registered.
		if (node != null && filter != null) {
			node = filter.filter(node);
		}
		if (node != null) {
			refs = (NSReference[]) this.nodes.get(node);

			// Check if reference is available in the root workspace
			if (refs == null) {
				// A target registered only in the "_ROOT" workspace still resolves, so workspaces
				// can rely on nodes they do not hold themselves.
				refs = (NSReference[]) NSDependencyManager.workspaceDependencyManagers.get("_ROOT").nodes.get(node);

			} // end of if

		} // end of if

		if (refs == null) {

			String name = this.parentInstance.getName(refInfo.getReference());
			NSType type = this.parentInstance.getType(refInfo.getReference());
			boolean isPublishable = this.parentInstance.isPublishable(name, type);
			boolean isNotification = this.parentInstance.isNotification(name, type);
			boolean isXmlRecord = this.parentInstance.isXmlRecord(name, type);
			boolean isJsonSchemaRecord = this.parentInstance.isJsonSchemaRecord(name, type);
			boolean isFlowServiceDisabled = this.parentInstance.isFlowServiceDisabled(refInfo, stack);
			String path = refInfo.getPath();
			String status = "unresolved";

			// A folder that is a REST resource has no references of its own but is reported as
			// resolved rather than unresolved.
			if (node instanceof NSInterface && ((NSInterface) node).isRESTResource()) {
				status = "resolved";
			} // end of if

			parent.addElement(new ReferenceData(name, type, path, status, isPublishable, isNotification, isFlowServiceDisabled, isXmlRecord, isJsonSchemaRecord));

			return (false);

		} else if (refs.length == 0) {

			// A leaf target always counts as resolved; it is listed only when the full tree is
			// asked for.
			if (reportAll) {

				String name = this.parentInstance.getName(refInfo.getReference());
				NSType type = this.parentInstance.getType(refInfo.getReference());
				boolean isPublishable = this.parentInstance.isPublishable(name, type);
				boolean isNotification = this.parentInstance.isNotification(name, type);
				boolean isXmlRecord = this.parentInstance.isXmlRecord(name, type);
				boolean isJsonSchemaRecord = this.parentInstance.isJsonSchemaRecord(name, type);
				boolean isFlowServiceDisabled = this.parentInstance.isFlowServiceDisabled(refInfo, stack);
				String path = refInfo.getPath();
				String status = "resolved";

				parent.addElement(new ReferenceData(name, type, path, status, isPublishable, isNotification, isFlowServiceDisabled, isXmlRecord, isJsonSchemaRecord));

			} // end of if
			return (true);

		} else {

			// The stack is never popped, so it acts as a visited set for the whole walk: a node
			// already expanded anywhere earlier is reported as "recursive" and not expanded again.
			// This also ends cycles.
			boolean isRecursive = stack.contains(node);
			String name = this.parentInstance.getName(refInfo.getReference());
			NSType type = this.parentInstance.getType(refInfo.getReference());
			boolean isPublishable = this.parentInstance.isPublishable(name, type);
			boolean isNotification = this.parentInstance.isNotification(name, type);
			boolean isXmlRecord = this.parentInstance.isXmlRecord(name, type);
			boolean isJsonSchemaRecord = this.parentInstance.isJsonSchemaRecord(name, type);
			boolean isFlowServiceDisabled = this.parentInstance.isFlowServiceDisabled(refInfo, stack);
			String path = refInfo.getPath();
			String status = isRecursive ? "recursive" : "reference";
			ReferenceData item = new ReferenceData(name, type, path, status, isPublishable, isNotification, isFlowServiceDisabled, isXmlRecord, isJsonSchemaRecord);
			boolean resolved = true;

			if (isRecursive) {

				parent.addElement(item);

			} else {

				stack.addElement(node);
				List newParent = new List();

				for (int i = 0; i < refs.length; i++) {
					if (this.resolve(refs[i], newParent, reportAll, filter, stack) == false) {
						resolved = false;
					} // end of if
				} // end of for

				// A subtree is kept when something inside it failed or the full tree was asked
				// for. setReference then changes the status to "reference" if children were found.
				if (!resolved || reportAll) {
					item.setReference(newParent);
					parent.addElement(item);
				} // end of if
			} // end of if

			return (resolved);
		} // end of if

	}

	/**
	 * Holds the read lock across the whole recursive referrer walk, which itself takes no lock.
	 */
	public boolean dependentAndLock(Object dependent, List parent, Filter filter, List stack, Object[] excluded, boolean shallow) {
		try {
			readLock.lock();
			return (this.dependent(dependent, parent, filter, stack, excluded, shallow));
		} finally {
			readLock.unlock();
		} // end of try
	}

	/**
	 * Adds one DependentData entry per referrer of dependent to parent and returns true if there
	 * was at least one. Referrers come from the reverse index in bidirectional mode, or otherwise
	 * from a scan of every registered node.
	 */
	public boolean dependent(Object dependent, List parent, Filter filter, List stack, Object[] excluded, boolean shallow) {

		boolean find = false;
		boolean recurse = true; // A shallow search stops at Java/flow services and schemas
		// In a shallow walk, a Java service, flow service or schema is still listed as a referrer,
		// but its own referrers are not explored.
		if (shallow && dependent instanceof NSNode) {
			if (((NSNode) dependent).getNodeTypeObj().equals(NSService.TYPE)) {
				if (((NSService) dependent).getServiceType().isJavaService()
						|| ((NSService) dependent).getServiceType().isFlowService()) {
					recurse = false;
				} // end of if
			} else if (((NSNode) dependent).getNodeTypeObj().equals(NSSchema.TYPE)) {
				recurse = false;
			} // end of if
		}

		if (this.parentInstance.isBidirectional()) {

			String nodeName = null;
			if (dependent instanceof NSNode) {
				NSName nodeNsName = ((NSNode) dependent).getNSName();
				nodeName = nodeNsName.getFullName();
			} else {
				nodeName = ((String) dependent);
			} // end of if

			Collection<String> parents = this.nodesDependents.get(nodeName);

			if (parents != null) {

				for (String parentName : parents) {

					Object parentNode = null;
					// Names ending in ".dsp" are DSP paths and are already the forward-map key;
					// any other name is looked up as a namespace node.
					if (parentName.endsWith(".dsp")) {
						parentNode = parentName;
					} else {
						parentNode = this.parentInstance.getNode(NSName.create(parentName));
					} // end of if

					if (parentNode != null) {

						if (filter != null) {
							parentNode = filter.filter(parentNode);
						} // end of if

						if (excluded != null) {
							for (int i = 0; i < excluded.length; i++) {
								// Exclusion compares references, not equals, so only the exact
								// excluded instances are removed.
								if (parentNode == excluded[i]) {
									parentNode = null;
									break;
								} // end of if
							} // end of for	
						} // end of if

						if (parentNode != null) {

							NSReference[] refs = (NSReference[]) this.nodes.get(parentNode);

							List paths = new List();
							// Collects the paths at which this referrer points to the exact
							// dependent instance, comparing the node the namespace returns with
							// ==. A referrer with no such path is not listed.
							for (int i = 0; i < refs.length; i++) {
								if (dependent == this.parentInstance.getNode((NSName) refs[i].getReference())) {
									paths.addElement(refs[i].getPath());
								} // end of if
							} // end of for

							if (!paths.isEmpty()) {

								String[] pathArray = new String[paths.size()];
								paths.copyInto(pathArray);

								Object ref = this.parentInstance.getReference(parentNode);
								String name = this.parentInstance.getName(ref);
								NSType type = this.parentInstance.getType(ref);
								DependentData item = new DependentData(ref.toString(), name, type, pathArray,
								this.parentInstance.isPublishable(name, type), this.parentInstance.isNotification(name, type),
								this.parentInstance.isXmlRecord(name, type), this.parentInstance.isJsonSchemaRecord(name, type));
								parent.addElement(item);

								// An already visited referrer is still listed, with its paths, but
								// is not expanded again, which ends cycles and repeated branches.
								if (!stack.contains(parentNode)) {

									stack.addElement(parentNode);
									List newParent = new List();

									// REST resources are always expanded, even in shallow mode, so
									// descriptors reached through a resource still show up beneath
									// it.
									if ((recurse || parentNode instanceof NSRESTResource) && this.dependent(parentNode, newParent, filter, stack, excluded, shallow)) {
										item.setReferencedBy(newParent);
									} // end of if

								} // end of if

								if (find == false) {
									find = true;
								} // end of if

							} // end of if
						} // end of if

					} // end of if

				} // end of for

			} // end of if

		} else {

			// Without a reverse index every registered node is tested, so cost grows with the
			// workspace size at every level of the walk.
			for (Object node : nodes.keySet()) {

				if (filter != null) {
					node = filter.filter(node);
				} // end of if

				if (excluded != null) {
					for (int i = 0; i < excluded.length; i++) {
						if (node == excluded[i]) {
							node = null;
							break;
						} // end of if
					} // end of for	
				} // end of if

				if (node != null) {

					NSReference[] refs = (NSReference[]) this.nodes.get(node);

					List paths = new List();
					for (int i = 0; i < refs.length; i++) {
						if (dependent == this.parentInstance.getNode((NSName) refs[i].getReference())) {
							paths.addElement(refs[i].getPath());
						} // end of if
					} // end of for

					if (!paths.isEmpty()) {

						String[] pathArray = new String[paths.size()];
						paths.copyInto(pathArray);

						Object ref = this.parentInstance.getReference(node);
						String name = this.parentInstance.getName(ref);
						NSType type = this.parentInstance.getType(ref);
						DependentData item = new DependentData(ref.toString(), name, type, pathArray,
						this.parentInstance.isPublishable(name, type), this.parentInstance.isNotification(name, type),
						this.parentInstance.isXmlRecord(name, type), this.parentInstance.isJsonSchemaRecord(name, type));
						parent.addElement(item);

						if (!stack.contains(node)) {
							stack.addElement(node);
							List newParent = new List();
							if ((recurse || node instanceof NSRESTResource) && this.dependent(node, newParent, filter, stack, excluded, shallow)) {
								item.setReferencedBy(newParent);
							} // end of if
						} // end of if

						if (find == false) {
							find = true;
						} // end of if
					} // end of if
				} // end of if

			} // end of for
		} // end of if

		return (find);
	}

	@Override
	public boolean appendReferences(Object node, NSReference[] refs) {
		if (!this.parentInstance.isEnabled()) {
			return false;
		}

		if (node == null) {
			return false;
		}
		if (refs == null || refs.length == 0) {
			return false;
		} // end of if
		
		if (node instanceof NSInterface) {
			return false;
		}

		try {
			writeLock.lock();
			NSReference[] oldRefs = (NSReference[]) this.nodes.get(node);

			if (oldRefs == null) {
				this.nodes.put(node, refs);
			} else {
				// Old references come first, then the new ones. Example: [r1] plus [r2,r3] gives
				// [r1,r2,r3].
				NSReference[] updatedRefs = Stream.concat(Arrays.stream(oldRefs), Arrays.stream(refs))
						.toArray(NSReference[]::new);
				this.nodes.put(node, updatedRefs);
			} // end of if
			return true;
		} finally {
			writeLock.unlock();
		} // end of try
	}

	/**
	 * One node of the forward reference tree; the constants are the IData keys and status strings
	 * that getIData writes.
	 */
	private static class ReferenceData {

		public static final String REF_NAME = "name";
		public static final String REF_TYPE = "type";
		public static final String REF_PATH = "path";
		public static final String REF_STATUS = "status";
		public static final String REF_REFERENCE = "reference";
		public static final String REF_INVALID = "invalidPath";
		public static final String REF_ISPUBLISHABLE = "isPub";
		public static final String REF_ISXMLRECORD = "isXmlRecord";
		public static final String REF_ISJSONSCHEMARECORD = "isJsonSchemaRecord";
		public static final String REF_ISNOTIFICATION = "isNotification";
		public static final String REF_ISFLOWSERVICEDISABLED = "isFlowServiceDisabled";

		public static final String STATUS_UNRESOLVED = "unresolved";
		public static final String STATUS_RESOLVED = "resolved";
		public static final String STATUS_REFERENCE = "reference";
		public static final String STATUS_RECURSIVE = "recursive";

		String name;
		NSType type;
		/**
		 * A single path is set at construction; paths and invalids are filled later by sortPaths
		 * when equal children are merged.
		 */
		String path;
		String invalid;
		boolean isPublishable;
		boolean isNotification;
		boolean isXmlRecord;
		boolean isJsonSchemaRecord;
		boolean isFlowServiceDisabled;
		String status;

		ReferenceData[] refs;
		String[] paths;
		String[] invalids;

		public ReferenceData(String name, NSType type, String path, String status, boolean isPublishable, boolean isNotification, boolean isFlowServiceDisabled, boolean isXmlRecord) {

			this.name = name;
			this.type = type;
			this.path = path;
			this.status = status;
			this.isPublishable = isPublishable;
			this.isNotification = isNotification;
			this.isXmlRecord = isXmlRecord;
			this.isFlowServiceDisabled = isFlowServiceDisabled;
		}

		public ReferenceData(String name, NSType type, String path, String status, boolean isPublishable, boolean isNotification, boolean isFlowServiceDisabled, boolean isXmlRecord, boolean isJsonSchemaRecord) {
			this(name, type, path, status, isPublishable, isNotification, isFlowServiceDisabled, isXmlRecord);
			this.isJsonSchemaRecord = isJsonSchemaRecord;
		}
		
		/**
		 * An empty list leaves refs null, so hasReferences stays false. A non-empty one switches
		 * the status to "reference", whatever it was before.
		 */
		public void setReference(List list) {
			if (!list.isEmpty()) {
				this.refs = new ReferenceData[list.size()];
				list.copyInto(this.refs);
				this.status = STATUS_REFERENCE;
			} // end of if
		}

		public IData getIData() {

			// sortPaths must run first: it fills paths and invalids from the single values even
			// when there are no children, and those arrays are what get written below.
			ReferenceData[] sortedRefs = sortPaths();

			IData data = IDataFactory.create();
			IDataCursor c = data.getCursor();
			c.first();
			c.insertAfter(REF_NAME, this.name);
			c.insertAfter(REF_TYPE, this.type);
			// The single path is written under the "path" key as an array, because merged children
			// may carry several paths.
			c.insertAfter(REF_PATH, this.paths);
			c.insertAfter(REF_ISPUBLISHABLE, String.valueOf(this.isPublishable));
			c.insertAfter(REF_ISNOTIFICATION, String.valueOf(this.isNotification));
			c.insertAfter(REF_ISFLOWSERVICEDISABLED, String.valueOf(this.isFlowServiceDisabled));
			c.insertAfter(REF_ISXMLRECORD, String.valueOf(this.isXmlRecord));
			c.insertAfter(REF_ISJSONSCHEMARECORD, String.valueOf(this.isJsonSchemaRecord));

			if (this.invalids != null) {
				c.insertAfter(REF_INVALID, this.invalids);
			} // end of if

			c.insertAfter(REF_STATUS, this.status);

			// Children are written in status order: unresolved first, then resolved, then
			// everything else.
			if (sortedRefs != null) {
				IData[] sortedStats = sortStatus(sortedRefs);
				c.insertAfter(REF_REFERENCE, sortedStats);
			} // end of if

			c.destroy();
			return (data);

		}

		/**
		 * Merges children that refer to the same target, by name and disabled flag, into their
		 * first occurrence, gathering all their paths. It mutates this.refs by nulling the merged
		 * copies. Example: [A@p1, B@p2, A@p3] gives A with [p1,p3] and B with [p2], and returns
		 * [A,B].
		 */
		private ReferenceData[] sortPaths() {

			if (this.paths == null) {
				this.paths = new String[1];
				this.paths[0] = this.path;
			} // end of if

			if (this.invalids == null && this.invalid != null) {
				this.invalids = new String[1];
				this.invalids[0] = this.invalid;
			} // end of if

			if (this.refs == null) {
				return null;
			} // end of if

			int num = 0;
			for (int i = 0; i < this.refs.length; i++) {

				ReferenceData refi = this.refs[i];
				if (refi == null) {
					continue;
				} // end of if

				List pathList = new List();
				// The invalid list exists only when the first occurrence has an invalid path;
				// later matches then add theirs, null or not, to keep it parallel with the paths.
				List invalidList = refi.invalid == null ? null : new List();
				pathList.addElement(refi.path);

				if (invalidList != null) {
					invalidList.addElement(refi.invalid);
				} // end of if

				num++;

				for (int j = i + 1; j < this.refs.length; j++) {

					ReferenceData refj = this.refs[j];
					if (refj == null) {
						continue;
					} // end of if

					if (refi.isSameAs(refj)) {

						pathList.addElement(refj.path);

						if (invalidList != null) {
							invalidList.addElement(refj.invalid);
						} // end of if

						this.refs[j] = null;

					} // end of if

				} // end of for

				refi.paths = new String[pathList.size()];
				pathList.copyInto(refi.paths);

				if (invalidList != null) {
					refi.invalids = new String[invalidList.size()];
					invalidList.copyInto(refi.invalids);
				} // end of if

			} // end of for

			ReferenceData[] sortedRefs = new ReferenceData[num];

			num = 0;
			for (int i = 0; i < this.refs.length; i++) {
				if (this.refs[i] != null) {
					sortedRefs[num++] = this.refs[i];
				} // end of if
			} // end of for

			return (sortedRefs);

		}

		/**
		 * A stable three-way partition. Example statuses [reference, unresolved, resolved,
		 * unresolved] come out as unresolved, unresolved, resolved, reference. "recursive" falls
		 * into the last group with "reference".
		 */
		private IData[] sortStatus(ReferenceData[] sortedRefs) {

			if (sortedRefs == null) {
				return null;
			} // end of if

			int num_unres = 0;
			int num_res = 0;
			int num_ref = 0;

			for (int i = 0; i < sortedRefs.length; i++) {
				ReferenceData ref = sortedRefs[i];
				if (STATUS_RESOLVED.equals(ref.status)) {
					num_res++;
				} else if (STATUS_UNRESOLVED.equals(ref.status)) {
					num_unres++;
				} else {
					num_ref++;
				} // end of if
			} // end of for

			ReferenceData[] unres = new ReferenceData[num_unres];
			ReferenceData[] res = new ReferenceData[num_res];
			ReferenceData[] reference = new ReferenceData[num_ref];

			num_res = 0;
			num_unres = 0;
			num_ref = 0;

			for (int i = 0; i < sortedRefs.length; i++) {
				ReferenceData ref = sortedRefs[i];
				if (STATUS_RESOLVED.equals(ref.status)) {
					res[num_res++] = ref;
				} else if (STATUS_UNRESOLVED.equals(ref.status)) {
					unres[num_unres++] = ref;
				} else {
					reference[num_ref++] = ref;
				} // end of if
			} // end of for

			IData[] out = new IData[num_res + num_unres + num_ref];
			int outIndex = 0;

			if (num_unres > 0) {
				for (int i = 0; i < unres.length; i++) {
					out[outIndex++] = unres[i].getIData();
				} // end of for
			} // end of if

			if (num_res > 0) {
				for (int i = 0; i < res.length; i++) {
					out[outIndex++] = res[i].getIData();
				} // end of for
			} // end of if

			if (num_ref > 0) {
				for (int i = 0; i < reference.length; i++) {
					out[outIndex++] = reference[i].getIData();
				} // end of for
			} // end of if

			return (out);
		}

		boolean hasReferences() {
			return (this.refs != null);
		}

		/**
		 * Type and path are ignored; two entries match on name and the flow-service-disabled flag
		 * alone.
		 */
		boolean isSameAs(ReferenceData refData) {

			boolean retval = false;

			if (refData != null
					&& this.name.equals(refData.name)
					&& this.isFlowServiceDisabled == refData.isFlowServiceDisabled) {
				retval = true;
			}

			return (retval);

		}

	}

	/**
	 * One node of the referrer tree; ref holds the string form of the referrer's reference, which
	 * getDependentNodes returns.
	 */
	private static class DependentData {

		public static final String REF_NAME = "name";
		public static final String REF_TYPE = "type";
		public static final String REF_PATHS = "paths";
		public static final String REF_INVALID = "invalidPaths";
		public static final String REF_REFERENCEDBY = "referencedBy";
		public static final String REF_ISPUBLISHABLE = "isPub";
		public static final String REF_ISNOTIFICATION = "isNotification";
		public static final String REF_ISXMLRECORD = "isXmlRecord";
		public static final String REF_ISJSONSCHEMARECORD = "isJsonSchemaRecord";

		public static final String STATUS_DEPENDENT = "referencedBy";

		String ref;
		String name;
		NSType type;
		boolean isPublishable;
		boolean isNotification;
		boolean isXmlRecord;
		boolean isJsonSchemaRecord;
		String[] paths;
		/**
		 * Set only by getDependentWithInvalidPaths, as a parallel array to paths.
		 */
		String[] invalid;

		DependentData[] refs;

		public DependentData(String ref, String name, NSType type, String[] paths, boolean isPublishable, boolean isNotification, boolean isXmlRecord) {
			this.ref = ref;
			this.name = name;
			this.type = type;
			this.paths = paths;
			this.isPublishable = isPublishable;
			this.isNotification = isNotification;
			this.isXmlRecord = isXmlRecord;
		}

		public DependentData(String ref, String name, NSType type, String[] paths, boolean isPublishable, boolean isNotification, boolean isXmlRecord, boolean isJsonSchemaRecord) { 
			this(ref, name, type, paths, isPublishable, isNotification, isXmlRecord);
			this.isJsonSchemaRecord = isJsonSchemaRecord;
		}

		/**
		 * An empty list leaves refs null, which getIData of the parent entry treats as a leaf.
		 */
		public void setReferencedBy(List list) {

			if (!list.isEmpty()) {
				this.refs = new DependentData[list.size()];
				list.copyInto(this.refs);
			} // end of if

		}

		public IData getIData() {

			IData data = IDataFactory.create();
			IDataCursor c = data.getCursor();
			c.first();
			c.insertAfter(REF_NAME, this.name);
			c.insertAfter(REF_TYPE, this.type);
			c.insertAfter(REF_PATHS, this.paths);
			c.insertAfter(REF_ISPUBLISHABLE, String.valueOf(this.isPublishable));
			c.insertAfter(REF_ISNOTIFICATION, String.valueOf(this.isNotification));
			c.insertAfter(REF_ISXMLRECORD, String.valueOf(this.isXmlRecord));
			c.insertAfter(REF_ISJSONSCHEMARECORD, String.valueOf(this.isJsonSchemaRecord));

			if (this.invalid != null) {
				c.insertAfter(REF_INVALID, this.invalid);
			} // end of if

			// Referrers without referrers of their own are listed first, then those with nested
			// referrers, each group keeping its order. Example: [X(with children), Y, Z] comes out
			// as Y, Z, X.
			if (refs != null) {

				int num_res = 0;
				int num_ref = 0;

				for (int i = 0; i < refs.length; i++) {
					DependentData ref = refs[i];
					if (ref.refs == null) {
						num_res++;
					} else {
						num_ref++;
					} // end of if
				} // end of for

				DependentData[] res = new DependentData[num_res];
				DependentData[] reference = new DependentData[num_ref];

				num_res = 0;
				num_ref = 0;

				for (int i = 0; i < refs.length; i++) {
					DependentData ref = refs[i];
					if (ref.refs == null) {
						res[num_res++] = ref;
					} else {
						reference[num_ref++] = ref;
					} // end of if
				} // end of for

				IData[] out = new IData[num_res + num_ref];
				int outIndex = 0;

				if (num_res > 0) {
					for (int i = 0; i < res.length; i++) {
						out[outIndex++] = res[i].getIData();
					} // end of for
				} // end of if

				if (num_ref > 0) {
					for (int i = 0; i < reference.length; i++) {
						out[outIndex++] = reference[i].getIData();
					} // end of for
				} // end of if

				c.insertAfter(REF_REFERENCEDBY, out);

			} // end of if

			c.destroy();
			return (data);

		}

	}

	/**
	 * Convenience forms fill in excludeDSP false, no refactor flag, no sub-path and a web service
	 * descriptor redeploy.
	 */
	private void changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef) throws Exception {
		this.changeReference(node, refs, oldRef, newRef, false);
	}

	private Collection<Item> changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP, boolean isRefactor, String subPath) throws Exception {
		return (this.changeReference(node, refs, oldRef, newRef, excludeDSP, isRefactor, subPath, true));
	}

	/**
	 * Rewrites the references from one node to oldRef so they name newRef, then saves and
	 * re-registers the node by its kind. It returns the items changed in services, records and
	 * triggers; other kinds add none.
	 */
	private Collection<Item> changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP, boolean isRefactor, String subPath, boolean redeployWSD) throws Exception {
		Collection<Item> items = new LinkedList<Item>();

		if (!this.parentInstance.isEnabled()) {
			return items;
		} // end of if

		List found = new List();

		NSName oldName = (NSName) oldRef;
		NSName refName = null;
		// Only references whose target equals oldName take part; their paths form the list the
		// type-specific helpers rewrite.
		for (int i = 0; i < refs.length; i++) {
			refName = refs[i].getReference();
			if (refName != null && refName.equals(oldName)) {
				found.addElement(refs[i].getPath());
			} // end of if
		} // end of for

		if (found.size() == 0) {
			return items;
		} else {

			String[] paths = new String[found.size()];
			found.copyInto(paths);

			NSName newName = (NSName) newRef;

			// The branches are tested in order, and the final NSNode branch catches any node kind
			// not matched above, so a branch for a more specific node type has to sit before it.
			if (node instanceof BaseService) {

				BaseService svc = (BaseService) node;
				boolean sigChanged, bodyChanged;

				// The signature is rewritten first, for every service type; the body is handled
				// next according to the service type.
				sigChanged = ServiceRef.changeSigReferences(svc, paths, oldName, newName, items, isRefactor);

				if (svc.getServiceType().isJavaService()) {

					bodyChanged = false;

				} else if (svc.getServiceType().isFlowService()) {

					FlowRoot flow = ((FlowSvcImpl) svc).getFlowRoot();
					// The flow is saved once before the body rewrite and again afterwards only if
					// the body changed.
					FlowManager.saveFlow(svc);
					bodyChanged = FlowRef.changeFlowReferences(flow, paths, oldName, newName, items, subPath, isRefactor);

					if (((FlowSvcImpl) svc).getParentWSD() != null) {

						for (int i = 0; i < paths.length; i++) {
							String path = paths[i];

							// Check for dummy reference to parent WSD
							if (path != null && path.equals("PARENT_WSD")) {
								((FlowSvcImpl) svc).setParentWSD(newName.getFullName());
								paths[i] = null;
								bodyChanged = true;
								sigChanged = true;
								break;
							} // end of if

						} // end of for

					} // end of if

					// The same handling applies to the "PARENT_RAD" marker for a parent REST
					// descriptor.
					if (((FlowSvcImpl) svc).getParentRAD() != null) {

						for (int i = 0; i < paths.length; i++) {
							String path = paths[i];

							// Check for dummy reference to parent RAD
							if (path != null && path.equals("PARENT_RAD")) {
								((FlowSvcImpl) svc).setParentRAD(newName.getFullName());
								paths[i] = null;
								bodyChanged = true;
								sigChanged = true;
								break;
							} // end of if

						} // end of for

					} // end of if

					if (bodyChanged) {
						FlowManager.saveFlow(svc);
					} // end of if

				} else if (svc.getServiceType().isSpecService()) {
					bodyChanged = false;
				} else {
					// Other service types report their own change through nodeChanged; if it
					// changed, the service info is stored and the service re-registered at once.
					bodyChanged = svc.nodeChanged(oldName, newName);
					if (bodyChanged) {
						com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) svc.getPackage();
						pkg.setServiceInfo(svc.getNSName(), svc);
						this.register(svc);
					} // end of if
				} // end of if

				if (sigChanged) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) svc.getPackage();
					pkg.setServiceInfo(svc.getNSName(), svc);
					this.register(svc);
				} // end of if

				// Update the REST descriptors that depend on REST resources referencing this service
				String referencedRSD[] = getDependentNodes(node, null, null, true);
				if (referencedRSD != null) {
					for (String rad : referencedRSD) {
						NSNode rsdNode = Namespace.current().getNode(rad);
						if (rsdNode != null && rsdNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
							RESTResource resource = ((NSRESTResource) rsdNode).getResource();
							Map<RESTResource, Set<String>> resourceRSDMap2 = findReferencedRSDs(rsdNode);
							this.updateRSD(resourceRSDMap2.get(resource), resource);
						}
					}
				} // end of if

				return (items);

			} else if (node instanceof NSRecord) {

				boolean changed = false;
				NSRecord record = (NSRecord) node;
				Values recVal = new Values();
				recVal.put("record", record.getValues());
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) record.getPackage();
				NSName name = record.getNSName();
				// The record's current values are stored and re-registered before the rewrite, and
				// stored again only if the rewrite changed something.
				pkg.getStore().addToNode(name, "node.ndf", recVal);
				this.register(record);

				changed = RecordRef.changeRecordReferences(record, paths, oldName, newName, items);
				if (changed) {
					Values recVal2 = new Values();
					recVal2.put("record", record.getValues());
					pkg.getStore().addToNode(name, "node.ndf", recVal2);
					this.register(record);
				} // end of if

				return items;

			} else if (node instanceof String && DSPRef.isDSP((String) node) && !excludeDSP) {

				// DSP pages are rewritten in place when DSP files are not excluded; with
				// excludeDSP set, a DSP key falls through to the final empty return.
				DSPRef.changeSvcReferences((String) node, paths, oldName, newName);
				return items;

			} else if (node instanceof NSWSDescriptor) {

				NSWSDescriptor wsd = (NSWSDescriptor) node;

				WSDescriptorRef.changeReferences(wsd, paths, oldName, newName);
				IData wsdData = wsd.getAsData();
				NSNode wsdNode = Namespace.current().getNode(wsd.getNSName());
				// The descriptor is pushed through the putNode service only when it still exists
				// in the current namespace and redeploy is asked for; it is re-registered either
				// way.
				if (wsdNode != null && redeployWSD) {
					Service.doInvoke("wm.server.ns", "putNode", wsdData);
				} // end of if
				this.register(wsd);

				return items;

			} else if (node instanceof NSRESTDescriptor) {

				RESTDescriptorRef.changeReferences((NSRESTDescriptor) node, oldName, newName);
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) ((NSRESTDescriptor) node).getPackage();
				pkg.getStore().addToNode(((NSRESTDescriptor) node).getNSName(), "node.ndf", ((NSRESTDescriptor) node).getValues());
				this.register(node);

			} else if (node instanceof NSRESTConsumerDescriptor) {

				ConsumerRESTDescriptorRef.changeReferences((NSRESTConsumerDescriptor) node, oldName, newName);
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) ((NSRESTConsumerDescriptor) node).getPackage();
				pkg.getStore().addToNode(((NSRESTConsumerDescriptor) node).getNSName(), "node.ndf", ((NSRESTConsumerDescriptor) node).getValues());
				this.register(node);

			} else if (node instanceof NSProviderDescriptor) {

				NSProviderDescriptorRef.changeReferences((NSProviderDescriptor) node, oldName, newName);
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) ((NSProviderDescriptor) node).getPackage();
				pkg.getStore().addToNode(((NSProviderDescriptor) node).getNSName(), "node.ndf", ((NSProviderDescriptor) node).getValues());
				this.register(node);

			} else if (node instanceof NSConsumerDescriptor) {

				NSConsumerDescriptorRef.changeReferences((NSConsumerDescriptor) node, oldName, newName);
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) ((NSConsumerDescriptor) node).getPackage();
				pkg.getStore().addToNode(((NSConsumerDescriptor) node).getNSName(), "node.ndf", ((NSConsumerDescriptor) node).getValues());
				this.register(node);

			} else if (node instanceof NSBrokerLocalTrigger) {

				NSBrokerLocalTrigger nsBrokerLocalTrigger = (NSBrokerLocalTrigger) node;

				// Triggers, REST resources, WebSocket endpoints and GraphQL descriptors are stored
				// and re-registered only when their helper reports a change.
				if (TriggerRef.changeReferences(nsBrokerLocalTrigger, paths, oldName, newName, items, subPath)) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) nsBrokerLocalTrigger.getPackage();
					pkg.getStore().addToNode(nsBrokerLocalTrigger.getNSName(), "node.ndf", nsBrokerLocalTrigger.getValues());
					this.register(nsBrokerLocalTrigger);
				} // end of if

			} else if (node instanceof NSRESTResource) {

				NSRESTResource nsRestResource = (NSRESTResource) node;

				if (NSRESTResourcerRef.changeReferences(nsRestResource, oldName, newName)) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) nsRestResource.getPackage();
					pkg.getStore().addToNode(nsRestResource.getNSName(), "node.ndf", nsRestResource.getValues());
					this.register(nsRestResource);
				} // end of if

			} else if (node instanceof NSWebSocketEndpoint) {

				NSWebSocketEndpoint nsWebSocketEndpoint = (NSWebSocketEndpoint) node;

				if (NSWebSocketEndpointRef.changeReferences(nsWebSocketEndpoint, oldName, newName)) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) nsWebSocketEndpoint.getPackage();
					pkg.getStore().addToNode(nsWebSocketEndpoint.getNSName(), "node.ndf", nsWebSocketEndpoint.getValues());
					this.register(nsWebSocketEndpoint);
				} // end of if

			} else if (node instanceof NSGraphQLDescriptor) {
				NSGraphQLDescriptor nsGraphQLEndpoint = (NSGraphQLDescriptor) node;

				if (NSGraphQLRef.changeReferences(nsGraphQLEndpoint, oldName, newName)) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsGraphQLEndpoint.getPackage();
					Values values = nsGraphQLEndpoint.getValues();
					// The stored values leave out the graphQLSchema entry.
					values.remove("graphQLSchema");
					pkg.getStore().addToNode(nsGraphQLEndpoint.getNSName(), "node.ndf", values );
					this.register(nsGraphQLEndpoint);
				} // end of if

			} else if (node instanceof NSGRPCDescriptor) {
				
				NSGRPCDescriptor nsNode = (NSGRPCDescriptor)node;
				GRPCDescriptorRef.changeReferences(nsNode, paths, oldName, newName);
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsNode.getPackage();
				pkg.getStore().addToNode(nsNode.getNSName(), "node.ndf", nsNode.getValues() );
				this.register(nsNode);
				return items;

			} else if (node instanceof NSNode) {

				// A node kind with no branch of its own decides through nodeChanged whether the
				// rename touched it.
				NSNode plugin = (NSNode) node;
				if (plugin.nodeChanged(oldName, newName)) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) plugin.getPackage();
					pkg.getStore().addToNode(plugin.getNSName(), "node.ndf", plugin.getValues());
					this.register(plugin);
				} // end of if
				return items;

			} // end of if

			return items;
		} // end of if
	}

	/**
	 * Maps the resource of the given REST resource node to the names of the nodes that depend on it.
	 * @param referedNode
	 * @return
	 */
	private static Map<RESTResource, Set<String>> findReferencedRSDs(NSNode referedNode) {
		// The map has at most one entry: the node's resource mapped to its direct shallow
		// referrers. It is empty when there are none, so callers get null from get and do nothing.
		// Note that the lookup goes through NSDependencyManager.current(), not this instance.
		Map<RESTResource, Set<String>> resourceRSDMap = new HashMap<RESTResource, Set<String>>();
		String referencedRAD[] = NSDependencyManager.current().getDependentNodes((Object) referedNode, null, null, true);
		if (referencedRAD != null) {
			Set<String> set = new HashSet<>(Arrays.asList(referencedRAD));
			resourceRSDMap.put(((NSRESTResource) referedNode).getResource(), set);
		}
		return resourceRSDMap;
	}

	/**
	 * To update the references for the rsd provider.
	 * @param references
	 * @param resource
	 * @throws IOException
	 */
	private void updateRSD(Set<String> references, RESTResource resource) throws IOException {
		// Only referrers that are REST V2 descriptors are updated from the resource; other kinds
		// in the set are ignored.
		if (references != null) {
			for (String tmpReference : references) {
				NSNode rsdV2Node = Namespace.current().getNode(NSName.create(tmpReference));
				if (rsdV2Node instanceof NSRESTV2Descriptor) {
					NSRESTV2Descriptor rsd = (NSRESTV2Descriptor) rsdV2Node;
					RESTDescriptorRef.changeReferencesForRecord(rsd, resource);
					this.registerRSD(rsdV2Node);
				}
			}
		}
	}

	/**
	 * To register the rsd after updating it
	 * @param rsd
	 * @throws IOException
	 */
	private void registerRSD(NSNode rsd) throws IOException {
		// Persists the descriptor's values as node.ndf and re-registers it, so the forward map
		// picks up its changed references.
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
		pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
		this.register(rsd);
	}

	private void changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP) throws Exception {
		this.changeReference(node, refs, oldRef, newRef, excludeDSP, false, null);
	}

	public void deleteReference(NSNode node, IData dependentData) throws Exception {
		// Walks a referrer tree from getDependent (name and REFERENCED_BY keys). For each direct
		// referrer it refreshes the REST descriptors behind the REST resources reachable at the
		// next levels, then removes the deleted node from the referrer itself if that referrer is
		// a REST descriptor.
		if (parentInstance.isEnabled() && dependentData != null) {
			IData[] referencedByArr = IDataUtil.getIDataArray((IDataCursor) dependentData.getCursor(),
					REFERENCED_BY);
			if (referencedByArr != null && referencedByArr.length > 0) {
				for (IData referencedByData : referencedByArr) {
					String refName = IDataUtil.getString((IDataCursor) referencedByData.getCursor(), "name");
					// Names are cut after the first '/' before lookup, the same way as in
					// extractDependents.
					String dependentNode = refName.substring(refName.indexOf('/') + 1);
					NSNode nsNode = Namespace.current().getNode(dependentNode);
					IData[] referencedResourceArr = IDataUtil.getIDataArray((IDataCursor) referencedByData.getCursor(),
							REFERENCED_BY);

					NSNode referedNode = null;
					if (referencedResourceArr != null) {
						for (IData referenceData : referencedResourceArr) {
							String childRefName = IDataUtil.getString((IDataCursor) referenceData.getCursor(), "name");

							String referedNodeName = childRefName.substring(childRefName.indexOf('/') + 1);
							referedNode = Namespace.current().getNode(referedNodeName);

							if (null != referedNode) {
								IData[] referencedResource = IDataUtil.getIDataArray(
										(IDataCursor) referenceData.getCursor(), REFERENCED_BY);

								// A second-level referrer that is a REST resource is updated
								// directly. For a service, the REST resources among its own
								// referrers are updated. For a record, every REST resource
								// reachable through nested referrers is updated.
								if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {

									updateRAD(referedNode);
								} else if (referedNode.getNodeTypeObj().equals("service")) {
									if (referencedResource != null && referencedResource.length > 0) {
										for (IData reference2 : referencedResource) {

											String ref2 = IDataUtil.getString((IDataCursor) reference2.getCursor(),
													"name");

											String ref2Name = ref2.substring(ref2.indexOf('/') + 1);
											referedNode = Namespace.current().getNode(ref2Name);
											if (referedNode != null
													&& referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
												updateRAD(referedNode);
											}
										}
									}

								} else if (referedNode.getNodeTypeObj().equals("record")) {
									// A fresh visited set per record stops cycles in the nested
									// tree, without the shared static set.
									Set<String> visitedNodes = new HashSet<>();
									Set<String> referencedResources = findAllTheResources(referedNode,
											referencedResource, visitedNodes);
									for (String resource : referencedResources) {
										referedNode = Namespace.current().getNode(resource);
										if (null != referedNode
												&& referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE))
											updateRAD(referedNode);

									}

								}
							}
						}
					}

					if (nsNode instanceof NSRESTDescriptor) {
						NSRESTDescriptor rsd = (NSRESTDescriptor) nsNode;
						RESTDescriptorRef.deleteReference(rsd, node);
						com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
						pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
						this.register(rsd);
					}
				}
			}
		} // end of if
	}

	/**
	 * Same clean-up as the IData form, but the referrers are fetched live with shallow
	 * getDependentNodes calls instead of being read from a precomputed tree.
	 */
	public void deleteReference(NSNode node, String[] dependentNodes) throws Exception {
		if (parentInstance.isEnabled() && dependentNodes != null) {

			for (String dependentNode : dependentNodes) {
				NSNode nsNode = Namespace.current().getNode(dependentNode);
				String referencedResource[] = this.getDependentNodes((Object) nsNode, null, null, true);
				NSNode referedNode = null;
				if (referencedResource != null) {

					for (String reference : referencedResource) {
						referedNode = Namespace.current().getNode(reference);
						if (referedNode != null) {
							if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
								updateRAD(referedNode);
							} else if (referedNode.getNodeTypeObj().equals("service")) {
								// Reassigning the array here does not affect the enclosing loop,
								// because an enhanced for reads its array once when the loop
								// starts.
								referencedResource = this.getDependentNodes((Object) referedNode, null, null, true);
								if (referencedResource != null) {
									for (String reference2 : referencedResource) {
										referedNode = Namespace.current().getNode(reference2);
										if (referedNode != null
												&& referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
											updateRAD(referedNode);
										}
									}

								}
							} else if (referedNode.getNodeTypeObj().equals("record")) {
								// This overload tracks visited names in the static visitedNodeSet,
								// so both static sets are replaced afterwards to let the next
								// record start fresh.
								Set<String> referencedResources = findAllTheResources(referedNode);

								for (String resource : referencedResources) {
									referedNode = Namespace.current().getNode(resource);
									if (null != referedNode
											&& referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE))
										updateRAD(referedNode);

								}

								resourceSet = null;
								visitedNodeSet = null;
								resourceSet = new HashSet<>();
								visitedNodeSet = new HashSet<>();

							}
						}
					}
				}

				if (nsNode instanceof NSRESTDescriptor) {
					NSRESTDescriptor rsd = (NSRESTDescriptor) nsNode;
					RESTDescriptorRef.deleteReference(rsd, node);
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
					pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
					this.register(rsd);
				}
			}
		} // end of if

	}

	/**
	 * The node must be a REST resource, since it is cast without a check; callers test the type
	 * first. The descriptors that depend on the resource then drop their references to it.
	 */
	public void updateRAD(NSNode referedNode) throws IOException, ServiceException {
		if (!parentInstance.isEnabled()) {
			return;
		}
		RESTResource resource = ((NSRESTResource) referedNode).getResource();
		Map<RESTResource, Set<String>> resourceRSDMap2 = findReferencedRSDs(referedNode);
		this.deleteReferenceForRAD(resourceRSDMap2.get(resource), referedNode);

	}

	/**
	 * Removes the references to the node from the given REST descriptors.
	 */
	public void deleteReferenceForRAD(Set<String> references, NSNode node) throws IOException, ServiceException {
		// Each referrer that is a REST descriptor has the node's references removed, is stored as
		// node.ndf and is re-registered; other names are skipped.
		if (parentInstance.isEnabled() && references != null) {
			for (String tmpReference : references) {

				NSNode rsdNode = Namespace.current().getNode(NSName.create(tmpReference));

				if (rsdNode instanceof NSRESTDescriptor) {
					NSRESTDescriptor rsd = (NSRESTDescriptor) rsdNode;
					RESTDescriptorRef.deleteReference(rsd, node);
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
					pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
					this.register(rsd);
				}
			}
		}

	}

	/**
	 * Static, so shared by every instance and thread. visitedNodeSet is the visited set of
	 * findAllTheResources(NSNode); the local resourceSet inside each finder shadows the static
	 * field of the same name.
	 */
	public static Set<String> resourceSet = new HashSet<>();
	public static Set<String> visitedNodeSet = new HashSet<>();

	/**
	 * Collects the names of REST resources reachable through shallow referrers, recursing through
	 * services and records. Each service or record is expanded at most once, as tracked in the
	 * static visitedNodeSet, which this method never clears.
	 */
	public Set<String> findAllTheResources(NSNode nsNode) {
		Set<String> resourceSet = new HashSet<>();

		if (this.parentInstance.isEnabled()) {

			String[] references = this.getDependentNodes((Object) nsNode, null, null, true);
			if (references != null) {
				for (String reference4 : references) {
					NSNode referedNode = Namespace.current().getNode(reference4);
					if (referedNode != null) {
						if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
							resourceSet.add(referedNode.getNSName().toString());
						} else if (referedNode.getNodeTypeObj().equals(NSService.TYPE)
								|| referedNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
							// The reassignment leaves the running loop unchanged, since it already
							// holds the original array. Nodes with no referrers are neither
							// recorded as visited nor expanded.
							references = this.getDependentNodes((Object) referedNode, null, null, true);
							if (null != references && !visitedNodeSet.contains(referedNode.getNSName().toString())) {
								visitedNodeSet.add(referedNode.getNSName().toString());
								resourceSet.addAll(findAllTheResources(referedNode));
							}
						}
					}
				}
			}

		}
		return resourceSet;
	}

	/**
	 * Same search over a precomputed referrer tree. visitedNodes belongs to the caller and is
	 * shared across the recursion, so each service or record is expanded once per call tree.
	 */
	public Set<String> findAllTheResources(NSNode nsNode, IData[] referenceDataArr, Set<String> visitedNodes) {
		Set<String> resourceSet = new HashSet<>();

		if (parentInstance.isEnabled()) {
			if (referenceDataArr != null && referenceDataArr.length > 0) {

				for (IData referenceData : referenceDataArr) {
					String ref = IDataUtil.getString((IDataCursor) referenceData.getCursor(), "name");
					String refName = ref.substring(ref.indexOf('/') + 1);
					NSNode referedNode = Namespace.current().getNode(refName);
					if (referedNode != null) {
						if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
							resourceSet.add(referedNode.getNSName().toString());
						} else if (referedNode.getNodeTypeObj().equals(NSService.TYPE)
								|| referedNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
							IData serviceRefArr[] = IDataUtil.getIDataArray((IDataCursor) referenceData.getCursor(),
									REFERENCED_BY);
							if (null != serviceRefArr && serviceRefArr.length > 0
									&& !visitedNodes.contains(referedNode.getNSName().toString())) {
								visitedNodes.add(referedNode.getNSName().toString());
								resourceSet.addAll(findAllTheResources(referedNode, serviceRefArr, visitedNodes));
							}
						}
					}
				}
			}

		}

		return resourceSet;
	}

	public void deleteReference(NSNode nsNode) throws Exception {
		if (parentInstance.isEnabled()) {
			// Uses the full, non-shallow direct referrers, then runs the string-based clean-up on
			// them.
			String[] dependentNodes = this.getDependentNodes((Object) nsNode, null, null);
			this.deleteReference(nsNode, dependentNodes);
		} // end of if
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	/**
	 * Maps a path inside a node to the nodes along it: flow services through their flow root,
	 * records through ServicePathInfo. Any other node, a null input, or a disabled manager gives
	 * null.
	 */
	public Object[] getPathNodes(Object node, String path) {
		if (node == null || path == null || !this.parentInstance.isEnabled()) {
			return null;
		}
	
		if (node instanceof FlowSvcImpl) {
			FlowRoot root = ((FlowSvcImpl) node).getFlowRoot();

			return ((FlowPathInfo) FlowPathInfo.current()).getPathNodes(root, path);
		} else if (node instanceof NSRecord) {
			return ServicePathInfo.current().getPathNodes((NSRecord) node, path);
		}

		return null;
	}
	
}
