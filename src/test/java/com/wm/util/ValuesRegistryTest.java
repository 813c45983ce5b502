/*
 * Checks that a registry backed by a file writes each putWithWrite and removeWithWrite through to
 * disk, in the XML form XMLCoder reads. A new registry over the same file loads the saved entries.
 */
package com.wm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IDataUtil;
import com.wm.util.coder.XMLCoder;

class ValuesRegistryTest {

    @Test
    void changesWrittenThroughReachTheFile(@TempDir Path dir) throws Exception {
        File f = dir.resolve("remote.cnf").toFile();
        // The file does not exist yet, so the registry starts empty.
        IDataRegistry reg = new ValuesRegistry(f);
        assertEquals(0, reg.size());
        reg.putWithWrite("local", new Values(new Object[][] {{"host", "localhost"}}));
        reg.putWithWrite("other", "x");
        reg.removeWithWrite("other");
        Values stored = new XMLCoder().readFromFile(f);
        assertEquals("localhost", stored.getValues("local").get("host"));
        // The entry added and then removed is absent from the file.
        assertNull(stored.get("other"));
        IDataRegistry again = new ValuesRegistry(f);
        assertEquals("localhost", IDataUtil.getString(again.getValues("local").getCursor(), "host"));
    }
}
