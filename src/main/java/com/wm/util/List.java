/*
 * Gives the server one list type of plain objects, backed by Vector.
 */
package com.wm.util;

import java.util.Vector;

/**
 * The server's growable list of objects.
 */
public class List extends Vector<Object> {

    private static final long serialVersionUID = 1L;
}
