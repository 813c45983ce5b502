/*
 * Checks how %...% references in a flow value are recognised, reduced to field paths and renamed.
 * Only the reference whose full path matches the renamed field changes, and the test pins what
 * comes back when nothing matches.
 */
package com.wm.lang.ns.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Renaming a field in the %variable% references of flow values and expressions. */
class SearchUtilTest {

    @Test
    void renamesOnlyReferencesToTheRenamedField() {
        String text = "%order/id% and %order/items[0]/id% and %id% and %order/idx%";
        assertTrue(SearchUtil.isExpression(text));
        // Each reference gives one path, in order of appearance, without its % markers, and the
        // index "[0]" is dropped, so "order/items[0]/id" yields "order/items/id".
        assertEquals(Arrays.asList("order/id", "order/items/id", "id", "order/idx"), SearchUtil.getPathFromExpression(text, false));

        // Only the first reference matches the field named by the last argument. The nested id,
        // the top-level id and "order/idx" stay unchanged, though all contain "id".
        assertEquals("%order/key% and %order/items[0]/id% and %id% and %order/idx%",
                SearchUtil.replaceStringInExpressionUsingSimple(text, "id", "key", "/order;2;0/id;1;0", null));
        // The EE variant is given "/order/items/id", so only the indexed reference changes, and
        // its "[0]" is kept in the output.
        assertEquals("%order/id% and %order/items[0]/key% and %id% and %order/idx%",
                SearchUtil.replaceStringInExpressionUsingEE(text, "id", "key", "/order/items/id", null));
        // When no reference matches, the result is an empty string, not the unchanged text.
        assertEquals("", SearchUtil.replaceStringInExpressionUsingSimple(text, "sku", "code", "/order/sku", null));
        assertFalse(SearchUtil.isExpression("plain text"));
    }
}
