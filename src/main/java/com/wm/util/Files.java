package com.wm.util;

/**
 * The file helpers under their util-package name; all of them are com.wm.util.io.Files'.
 */
public class Files extends com.wm.util.io.Files {
}
