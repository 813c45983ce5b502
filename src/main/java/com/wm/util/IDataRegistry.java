/*
 * Holds its pairs as a Values. The constructor loads the file once, and each write replaces the
 * whole file with every pair, so the WithWrite methods persist after every change. I/O failures
 * become UncheckedIOException naming the file.
 */
package com.wm.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.wm.util.coder.IDataCoder;

/**
 * Settings kept in a file: the pairs are read with the coder when the registry is made (a
 * missing file gives an empty registry) and written back in full by writeToFile.
 */
public class IDataRegistry extends Values {

    private static final long serialVersionUID = 1L;

    private final File file;
    /**
     * Transient, so the coder is not serialized, and a deserialized registry has none.
     */
    private final transient IDataCoder coder;

    public IDataRegistry(String fileName, IDataCoder coder) {
        this(new File(fileName), coder);
    }

    public IDataRegistry(File file, IDataCoder coder) {
        this.file = file;
        this.coder = coder;
        if (file.exists()) {
            try {
                // The pairs read are copied into this object. A file that exists but cannot be
                // read stops construction.
                copyFrom(Values.use(coder.readFromFile(file)));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
    }

    /** Writes all pairs to the file. */
    public synchronized void writeToFile() {
        try {
            coder.writeToFile(file, this);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    public synchronized void putWithWrite(String key, Object value) {
        put(key, value);
        // The change is made before the write, so if writing throws, memory and file disagree
        // until the next successful write.
        writeToFile();
    }

    public synchronized void removeWithWrite(String key) {
        remove(key);
        writeToFile();
    }
}
