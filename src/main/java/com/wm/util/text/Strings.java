package com.wm.util.text;

/**
 * The string helpers under their text-package name; all of them are com.wm.util.Strings'.
 */
public class Strings extends com.wm.util.Strings {
}
