/*
 * Walks the current stack from the innermost frame outward and returns the first frame whose
 * declaring class is in the list, or empty when none matches.
 */
package com.wm.util;

import java.util.List;
import java.util.Optional;

/**
 * Looks at the calling thread's stack.
 */
public class StackWalkerUtil {

    /**
     * RETAIN_CLASS_REFERENCE is what lets getDeclaringClass work; without it that call throws
     * UnsupportedOperationException.
     */
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** The innermost frame of a method of one of the classes, if any is on the stack. */
    public static Optional<StackWalker.StackFrame> findStackFrameByClass(List<Class> classes) {
        return walker.walk(frames -> frames.filter(f -> classes.contains(f.getDeclaringClass())).findFirst());
    }
}
