/*
 * Filters journal log entries by level and by optional product and facility lists, then hands
 * those that pass to one listener. consume reads the listener once and calls accepts, which checks
 * the level first and the product table second.
 */
package com.wm.app.log;

import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Takes entries from a JournalLogManager, keeps those at or under its level (and, when product
 * ids are set, of those products) and gives them to its listener.
 */
public class JournalLogConsumer {

    protected volatile int filterLevel = JournalLogger.INFO;
    /**
     * Maps a product id to the facilities (majors) it allows; an empty array allows every facility
     * of that product. Being a Hashtable, it rejects a null product id.
     */
    protected final Hashtable<String, int[]> productIds = new Hashtable<>();
    private JournalLogListener listener;

    public void setListener(JournalLogListener listener) {
        this.listener = listener;
    }

    public void setFilterLevel(int level) {
        this.filterLevel = level;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    public void addFilterProductId(String prodId) {
        productIds.put(prodId, new int[0]);
    }

    public void addFilterProductId(String prodId, int[] majors) {
        // A null majors array is stored as empty, meaning all facilities.
        productIds.put(prodId, majors == null ? new int[0] : majors);
    }

    public void removeFilterProductId(String prodId) {
        productIds.remove(prodId);
    }

    /**
     * Returns the live table, so changes made through it change the filter.
     */
    public Hashtable getFilterProductIds() {
        return productIds;
    }

    /**
     * Whether an entry of this product, facility and level passes the filter.
     */
    public boolean accepts(String productId, int major, int level) {
        // Larger numbers are less severe, so an entry passes only when its level is at or below
        // the filter; at INFO, a DEBUG entry is dropped.
        if (level > filterLevel) {
            return false;
        }
        if (productIds.isEmpty()) {
            return true;
        }
        // Once any product is listed, unlisted products are dropped. With {ISS: [25]}, an ISS
        // entry of facility 14 fails and one of facility 25 passes.
        int[] majors = productIds.get(productId);
        if (majors == null) {
            return false;
        }
        if (majors.length == 0) {
            return true;
        }
        for (int m : majors) {
            if (m == major) {
                return true;
            }
        }
        return false;
    }

    public void consume(JournalLogEntry entry) {
        // Read into a local once so the null check and the call use the same reference even if
        // setListener runs in between.
        JournalLogListener l = listener;
        if (l != null && accepts(entry.getProductId(), entry.getMajor(), entry.getLevel())) {
            l.processEntry(entry);
        }
    }

    /**
     * The handler could not write; say so once on the console.
     */
    public void failureNotify(IOException e) {
        System.err.println("Journal log could not be written: " + e);
    }
}
