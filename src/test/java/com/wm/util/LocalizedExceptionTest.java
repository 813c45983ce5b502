/*
 * Checks messages built from resource bundle keys. The message id is placed in brackets before the
 * text with its arguments filled in, and the arguments are kept in the error details. Wrapped
 * causes pass their message through, and the formatter's quoting and number rules are pinned.
 */
package com.wm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.wm.data.IDataUtil;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.util.i18n.MessageFormatter;

class LocalizedExceptionTest {

    @Test
    void bundleMessageCarriesIdAndArguments() {
        // The last argument fills the one placeholder in the account-locked text.
        AccessException e = new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCOUNT_LOCKED, "", "bob");
        assertEquals("[ISS.0084.9016] User bob is locked.", e.getMessage());
        assertEquals(AccessExceptionBundle.ACCOUNT_LOCKED, e.getMsgId());

        // An Object[] fills placeholders in order ({0} A, {1} a:b, {2} B). The same strings appear
        // as "substitutions" in the error details.
        ServiceException se = new ServiceException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_PARTIAL_LOAD_ALREADY_LOADED,
                null, new Object[] { "A", "a:b", "B" });
        assertEquals("[ISS.0085.8509] Package A was partially loaded; node a:b is already loaded by package B.", se.getMessage());
        assertArrayEquals(new String[] { "A", "a:b", "B" },
                IDataUtil.getStringArray(se.getErrorDetails().getCursor(), "substitutions"));
    }

    @Test
    void unknownKeyAndWrappedCause() {
        // A key missing from the bundle still yields a message naming that key.
        ServiceException se = new ServiceException(ServerExceptionBundle.class, "no-such-key", null, "x");
        assertTrue(se.getMessage().contains("no-such-key"), se.getMessage());

        IOException io = new IOException("disk full");
        // Wrapping takes the cause's message as its own and carries no message id.
        ServiceException wrapped = new ServiceException(io);
        assertEquals("disk full", wrapped.getMessage());
        assertEquals(io, wrapped.getWrappedException());
        assertNull(wrapped.getMsgId());
        // rethrow turns the checked IOException into an unchecked BasisRuntimeException.
        assertThrows(BasisRuntimeException.class, () -> LocalizedException.rethrow(io));
    }

    @Test
    void formatterQuoting() {
        // A lone apostrophe stays as written, while a doubled one below becomes a single quote.
        assertEquals("Trigger t1 can't start: the trigger's consumer is: busy",
                MessageFormatter.format("Trigger {0} can't start: the trigger's consumer is: {1}", new Object[] { "t1", "busy" }));
        assertEquals("Keystore alias 'k' created", MessageFormatter.format("Keystore alias ''{0}'' created", new Object[] { "k" }));
        // A brace with no numeric index is left as text, and a null argument prints as "null".
        assertEquals("{x} and null", MessageFormatter.format("{x} and {0}", new Object[] { null }));
        // A bare {0} prints 5555 without grouping, while {1,number} groups 12345 as 12,345.
        assertEquals("port 5555 of 12,345", MessageFormatter.format("port {0} of {1,number}", new Object[] { 5555, 12345 }));
    }
}
