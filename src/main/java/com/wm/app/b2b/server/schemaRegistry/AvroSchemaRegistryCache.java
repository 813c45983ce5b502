package com.wm.app.b2b.server.schemaRegistry;

import com.wm.app.b2b.server.Server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import org.apache.avro.Schema;

/**
 * Cache of Avro schemas keyed by integer id.
 *
 * <p>How it works:
 * <ul>
 *   <li>Stores parsed {@link Schema} objects in a thread-safe map keyed by integer id.</li>
 *   <li>Each entry keeps track of <em>subject</em>, <em>creation time</em>, and <em>last-access time</em>.</li>
 *   <li>A {@link #getOrLoad(int, String, IntFunction)} can fetch and parse a schema on a cache miss,
 *       then store it.</li>
 *   <li>A background sweeper thread runs occasionally and removes entries whose
 *       <em>last access</em> is older than the configured TTL.</li>
 * </ul>
 *
 */
public final class AvroSchemaRegistryCache implements AutoCloseable {

    /** Process-wide singleton instance. */
    private static final AvroSchemaRegistryCache INSTANCE = new AvroSchemaRegistryCache();

    /** Returns the process-wide cache. */
    public static AvroSchemaRegistryCache current() { return INSTANCE; }

    /**
     * Row for UI/API listing.
     * Timestamps are epoch millis so callers can choose their conversions.
     */
    public static final class SnapshotRow {
        /**
         * Times are stored as epoch millis and converted to Instant only when requested.
         */
        private final int id;
        private final String subject;
        private final long createdAtEpochMillis;
        private final long lastAccessAtEpochMillis;

        SnapshotRow(int id, String subject, long createdAt, long lastAccess) {
            this.id = id;
            this.subject = subject;
            this.createdAtEpochMillis = createdAt;
            this.lastAccessAtEpochMillis = lastAccess;
        }

        /** @return schema id. */
        public int getId() { return id; }

        /** @return subject. */
        public String getSubject() { return subject; }

        /** @return creation time as {@link Instant}. */
        public Instant getCreatedAt() { return Instant.ofEpochMilli(createdAtEpochMillis); }

        /** @return last access time as {@link Instant}. */
        public Instant getLastAccessAt() { return Instant.ofEpochMilli(lastAccessAtEpochMillis); }
    }

	/** Internal cache entry: parsed Avro schema plus bookkeeping (both times kept on raw nanoTime). */
	private static final class Entry {
		final String subject;
		final Schema avro;
		/**
		 * Both times use nanoTime so that TTL checks are not affected when the wall clock changes.
		 */
		final long createdNanos;
		volatile long lastAccessNanos;

		Entry(String subject, Schema avro, long nowNanos) {
			this.subject = subject;
			this.avro = avro;
			this.createdNanos = nowNanos;
			this.lastAccessNanos = nowNanos;
		}
	}

	/** Id -> Entry (stores parsed Avro schema + subject + times). */
	private final ConcurrentHashMap<Integer, Entry> map = new ConcurrentHashMap<>();

	/** TTL in nanos (0 = expiration disabled). */
	private final long ttlNanos;

	/** Background sweeper to remove expired entries (null when TTL==0). */
	private final ScheduledExecutorService sweeper;

	/** Base wall-clock and monotonic clock for converting nanoTime() to epoch millis. */
	private final long baseEpochMillis = System.currentTimeMillis();
	/**
	 * Captured together with baseEpochMillis so nanoTime values can later be mapped to wall-clock
	 * time.
	 */
	private final long baseNano = System.nanoTime();

	/**
	 * How to fetch an Avro schema JSON.
	 * Given an integer id, return the Avro schema JSON (wrapped), or null if missing.
	 */
	private volatile IntFunction<String> loader;

	/** Creates cache with TTL from system property and starts sweeper if TTL &gt; 0. */
	private AvroSchemaRegistryCache() {
		// A negative, invalid or missing property gives 0, which turns expiration off.
		this.ttlNanos = TimeUnit.MINUTES.toNanos(resolveTtlMinutes());
		if (ttlNanos > 0) {
			// run every quarter TTL (min 30s, max 10m) to keep overhead low
			long periodSec = Math.max(30, Math.min(
					TimeUnit.NANOSECONDS.toSeconds(ttlNanos) / 4,
					600));
			// A daemon thread so the sweeper never keeps the JVM alive.
			this.sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "avro-schema-cache-sweeper");
				t.setDaemon(true);
				return t;
			});
			sweeper.scheduleAtFixedRate(this::purgeExpired, periodSec, periodSec, TimeUnit.SECONDS);
		} else {
			this.sweeper = null; // expiration disabled
		}
		// default loader fetches the wrapped schema from the registry
		loader = id -> {
			try (SchemaRegistryClient c = new SchemaRegistryClient()) {
				return c.fetchSchemaById(id);
			} catch (Exception e) { throw new RuntimeException(e); }
		};
	}

	/** Lightweight public status view model for UI. */
	public List<SnapshotRow> snapshot() {
		// capture bases once to convert nanos->millis consistently
		final long baseMs = baseEpochMillis;
		final long baseN  = baseNano;

		// The map may change while it is iterated; the rows are a weakly consistent view.
		List<SnapshotRow> rows = new ArrayList<>(map.size());
		for (Map.Entry<Integer, Entry> me : map.entrySet()) {
			int id = me.getKey();
			Entry e = me.getValue();
			// Example: an entry created 2,500,000 ns after baseNano shows as baseEpochMillis + 2.
			long createdMs = baseMs + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(e.createdNanos - baseN);
			long lastAccessMs = baseMs + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(e.lastAccessNanos - baseN);
			rows.add(new SnapshotRow(id, e.subject, createdMs, lastAccessMs));
		}
		return rows;
	}

    /** Removes all entries from the cache. */
    public void clear() { map.clear(); }

    /**
     * Returns the number of cached schemas.
     *
     * @return number of entries currently held.
     */
    public int size() { return map.size(); }

	/** Stops sweeper and clears cache. */
	@Override
	public void close() {
		// Once this runs, the shared instance has no sweeper and nothing restarts it.
		if (sweeper != null) sweeper.shutdownNow();
		map.clear();
	}
	/**
     * Returns the cached Avro schema for {@code id}, loading it via the provided {@link IntFunction} loader if absent.
     * @param id       integer id (e.g., from header prefix).
	 * @param subject  subject to associate if newly added; also checked to match an existing entry.
     * @return parsed Avro {@link Schema}.
     * @throws IllegalArgumentException if loader returns null/blank for {@code id}.
     * @throws RuntimeException if schema JSON is not a valid Avro RECORD.
     */
	public Schema getOrLoad(int id, String subject) throws Exception {
		IntFunction<String> l = this.loader;
		if (l == null)
			throw new IllegalStateException("SimpleAvroSchemaCache: loader not configured");
		return getOrLoad(id, subject, l);
	}

    /**
     * Returns the cached Avro schema for {@code id}, loading it via the provided {@link IntFunction} loader if absent.
     * @param id       integer id (e.g., from header prefix).
     * @param loader   function returning Avro JSON for the id (or null if unavailable).
     * @return parsed Avro {@link Schema}.
     * @throws IllegalArgumentException if loader returns null/blank for {@code id}.
     * @throws RuntimeException if schema JSON is not a valid Avro RECORD.
	 */
	public Schema getOrLoad(int id, String subject, IntFunction<String> loader) throws Exception {
		if (loader == null) throw new IllegalArgumentException("loader must not be null");
		if (subject == null || subject.isBlank()) {
			throw new IllegalArgumentException("subject must not be null or blank");
		}
		// Fast path with no locking: a hit only refreshes the access time and never replaces the
		// entry.
		final long nowNanos = System.nanoTime();
		Entry hit = map.get(id);
		if (hit != null) {
			hit.lastAccessNanos = nowNanos;
			// Log mismatch
			if (!hit.subject.equals(subject)) {
				Server.logError(
						new IllegalStateException("Schema subject mismatch for id=" + id
								+ ": existing='" + hit.subject + "', incoming='" + subject + "'. Cache unchanged.")
				);
			}
			return hit.avro;
		}
        try {
            // compute runs the loader while holding the lock for this key, so concurrent misses
            // for one id load it once.
            Entry e = map.compute(id, (key, cur) -> {
                long tsNanos = System.nanoTime();
                // Another thread may have loaded the id between get and compute.
                if (cur != null) { // TOCTOU safety
                    cur.lastAccessNanos = tsNanos;
                    return cur;
                }
				String registryJson = loader.apply(key);
                if (registryJson == null || registryJson.isBlank()) {
                    throw new IllegalArgumentException("loader returned null/blank schema for id " + key);
                }

				final SchemaRegistryInstance regInst;
				try {
					regInst = SchemaRegistryInstance.fromWrapper(registryJson);
				} catch (Exception frameEx) {
					throw new IllegalArgumentException("loader returned schema with invalid framing header for id " + key, frameEx);
				}
				String raw = regInst.getSchema();

                try {
                    // An exception thrown inside compute leaves no entry behind, so a later call
                    // retries the load.
                    Schema parsed = new Schema.Parser().parse(raw);
                    if (parsed.getType() != Schema.Type.RECORD) {
                        throw new IllegalArgumentException("Top-level Avro schema must be a RECORD.");
                    }
                    if (parsed.getFields() == null || parsed.getFields().isEmpty()) {
                        throw new IllegalArgumentException("Avro schema has no fields.");
                    }
                    return new Entry(subject, parsed, tsNanos);
                } catch (Exception parseEx) {
                    Server.logError(parseEx);
                    throw new RuntimeException(
                            new Exception("Failed to parse Avro schema", parseEx));
                }
            });

            // Subject mismatch on existing id
            if (!e.subject.equals(subject)) {
                Server.logError(
                        new IllegalStateException("Schema subject mismatch for id=" + id
                                + ": existing='" + e.subject + "', incoming='" + subject + "'. Cache unchanged.")
                );
            }
            return e.avro;
        } catch (RuntimeException re) {
            // Unwrap the original exception to preserve the checked-ness for callers.
            Throwable cause = re.getCause();
            // A plain RuntimeException with a cause, such as the wrapped parse failure, is
            // rethrown as that cause.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw re; // runtime errors without a wrapped cause bubble up unchanged
        }
    }

    // Resolve TTL minutes from a single system property only.
    private static long resolveTtlMinutes() {
        String minsProp = System.getProperty("avro.cache.ttl.minutes");
        if (minsProp != null && !minsProp.isBlank()) {
            try {
                long mins = Long.parseLong(minsProp.trim());
                // Negative values are clamped to 0, which disables expiration.
                return mins < 0 ? 0 : mins;
            } catch (NumberFormatException e) {
                Server.logError(
                        new IllegalArgumentException("Invalid avro.cache.ttl.minutes: '" + minsProp + "'. Expected whole minutes.")
                );
                return 0;
            }
        }
        return 0; // TTL disabled
    }

    /** Removes entries whose last access is older than TTL. No-op when TTL == 0. */
    public void purgeExpired() {
        if (ttlNanos == 0) return; // no expiration
        long now = System.nanoTime();
        // Removing through the iterator is allowed on ConcurrentHashMap while other threads use
        // the map.
        Iterator<Map.Entry<Integer, Entry>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Entry> me = it.next();
            Entry e = me.getValue();
            // Compares a difference of nanoTime values, which stays correct if nanoTime wraps
            // around.
            if (now - e.lastAccessNanos >= ttlNanos) {
                it.remove();
            }
        }
    }
}
