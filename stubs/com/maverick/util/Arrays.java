// Stands in for the SSH library's com.maverick.util.Arrays (only asList is used).
package com.maverick.util;

import java.util.List;

public class Arrays {

    private Arrays() {
    }

    @SafeVarargs
    public static <T> List<T> asList(T... a) {
        return java.util.Arrays.asList(a);
    }
}
