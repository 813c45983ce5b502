package com.wm.util;

/**
 * The stream helpers under their util-package name; all of them are com.wm.util.io.Streams'.
 */
public class Streams extends com.wm.util.io.Streams {
}
