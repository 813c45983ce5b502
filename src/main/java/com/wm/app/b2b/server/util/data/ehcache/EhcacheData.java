/*
 * Stores an IData's ordered key/value pairs inside a shared Ehcache 2 cache, so every IData opened
 * on the same name sees one content. Every change to the order reads the index, copies it, changes
 * the copy and writes it back while synchronized on the cache object. Cursors keep only the id of
 * their current pair and recompute their position from the index on every move. This keeps them
 * usable while other holders insert or delete elsewhere.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.util.data.ehcache.resources.EhcacheDataMessageBundle;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * An IData kept in an Ehcache cache of the core cache manager, named by the IData's name: each
 * pair is one element (key and value under an id of its own), and the index element holds the ids
 * in order. Two IData of one name share their pairs.
 */
public class EhcacheData implements IData {

	/**
	 * Journal facility for this class's messages.
	 */
	private static final int FACILITY = 162;
	/**
	 * Key of the index element. UUID strings hold only hex digits and hyphens, so no pair id can
	 * equal it.
	 */
	static final String INDEX_KEY = "$$index$$";

	private final Cache cache;

	private EhcacheData(Cache cache) {
		this.cache = cache;
	}

	/** The IData kept in the cache of the name, made on first use. */
	public static IData create(String name) throws DataException {
		if (name == null || name.length() == 0) {
			throw new DataException(JournalLogger.getText(FACILITY, EhcacheDataMessageBundle.ELEMENT_NO_CACHE_NAME));
		}
		return new EhcacheData(CacheManagerUtil.getOrAddCache(CacheManagerUtil.generateCacheManagerName("Core"), name));
	}

	/** A copy of the ids in order; every IData of the cache's name changes the index under the cache's lock. */
	@SuppressWarnings("unchecked")
	ArrayList<String> index() {
		synchronized (cache) {
			Element e = cache.get(INDEX_KEY);
			// Copied so that callers can change the list and write it back with saveIndex without
			// altering the cached object in place. No index element yet means an empty IData.
			return e == null ? new ArrayList<String>() : new ArrayList<String>((ArrayList<String>) e.getObjectValue());
		}
	}

	private void saveIndex(ArrayList<String> ids) {
		// Callers must hold the cache lock and pass a list read under that same lock, or
		// concurrent order changes would be lost.
		cache.put(new Element(INDEX_KEY, ids));
	}

	Object[] pair(String id) {
		Element e = cache.get(id);
		// The id is in the index but its element is gone, for example removed through another
		// IData of the same name. Callers treat null as no pair.
		if (e == null) {
			JournalLogger.logError(EhcacheDataMessageBundle.ELEMENT_MISSING_INDEX, FACILITY, id, cache.getName());
			return null;
		}
		return (Object[]) e.getObjectValue();
	}

	void putPair(String id, String key, Object value) {
		cache.put(new Element(id, new Object[] { key, value }));
	}

	String insert(int at, String key, Object value) {
		String id = UUID.randomUUID().toString();
		// The pair element is written before its id joins the index, so a reader that finds the id
		// can load the pair.
		putPair(id, key, value);
		synchronized (cache) {
			ArrayList<String> ids = index();
			// Math.min clamps the position: inserting at 5 into three ids appends at index 3.
			ids.add(Math.min(at, ids.size()), id);
			saveIndex(ids);
		}
		return id;
	}

	void remove(String id) {
		synchronized (cache) {
			ArrayList<String> ids = index();
			// Removes only the first occurrence and does nothing when the id is absent. The index
			// is updated before the pair element is dropped.
			ids.remove(id);
			saveIndex(ids);
		}
		cache.remove(id);
	}

	@Override
	public IDataCursor getCursor() {
		return new Cursor();
	}

	@Override
	public IDataSharedCursor getSharedCursor() {
		return new Cursor();
	}

	/** A cursor over the pairs, in index order; it stands on a pair by the pair's id. */
	private class Cursor implements IDataSharedCursor {
		/**
		 * Id of the current pair. Null is the position before the first pair, where home, destroy
		 * and any move off either end leave the cursor.
		 */
		private String id;

		private int pos() {
			// Linear search over a fresh copy of the index. Gives -1 at home, or when the current
			// pair was removed through another cursor.
			return id == null ? -1 : index().indexOf(id);
		}

		private boolean moveTo(int pos) {
			ArrayList<String> ids = index();
			// Any out-of-range position, including -1 or the size, sends the cursor home and
			// returns false.
			id = pos >= 0 && pos < ids.size() ? ids.get(pos) : null;
			return id != null;
		}

		public String getKey() {
			Object[] p = id == null ? null : pair(id);
			return p == null ? null : (String) p[0];
		}

		public void setKey(String key) {
			Object[] p = id == null ? null : pair(id);
			if (p != null) {
				// Rewrites the whole pair element under the same id, so the pair keeps its place
				// in the index.
				putPair(id, key, p[1]);
			}
		}

		public Object getValue() {
			Object[] p = id == null ? null : pair(id);
			return p == null ? null : p[1];
		}

		public void setValue(Object value) {
			Object[] p = id == null ? null : pair(id);
			if (p != null) {
				putPair(id, (String) p[0], value);
			}
		}

		public boolean delete() {
			if (id == null) {
				return false;
			}
			// The position is taken before removal so that moveTo lands on the pair that followed.
			// With a, b, c and the cursor on b, it moves to c. Deleting the last pair sends the
			// cursor home.
			int pos = pos();
			remove(id);
			moveTo(pos);
			return true;
		}

		public void insertBefore(String key, Object value) {
			// At home, pos is -1, so max puts the new pair first. Either way the cursor then
			// stands on the new pair.
			id = insert(Math.max(pos(), 0), key, value);
		}

		public void insertAfter(String key, Object value) {
			int pos = pos();
			// At home the pair is appended. Otherwise it goes right after the current one: on
			// position 1 of three, it becomes position 2.
			id = insert(pos < 0 ? index().size() : pos + 1, key, value);
		}

		public void home() {
			id = null;
		}

		public boolean hasMoreData() {
			// At home this is true for any non-empty IData. On the last pair it is false.
			return pos() + 1 < index().size();
		}

		public boolean first() {
			return moveTo(0);
		}

		public boolean first(String key) {
			home();
			return next(key);
		}

		public boolean last() {
			// On an empty IData this is moveTo(-1), which returns false.
			return moveTo(index().size() - 1);
		}

		public boolean next() {
			return moveTo(pos() + 1);
		}

		public boolean next(String key) {
			while (next()) {
				// The search starts after the current pair. A null key throws NullPointerException
				// from equals.
				if (key.equals(getKey())) {
					return true;
				}
			}
			return false;
		}

		public boolean previous() {
			int pos = pos();
			// From home it steps to the last pair: with three pairs, moveTo(2). From the first
			// pair it goes home.
			return moveTo((pos < 0 ? index().size() : pos) - 1);
		}

		public void destroy() {
			// Holds no resources; it only forgets the position.
			id = null;
		}
	}
}
