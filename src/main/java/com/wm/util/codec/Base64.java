package com.wm.util.codec;

/**
 * Base64 coding under its codec-package name; all of it is com.wm.util.Base64's.
 */
public class Base64 extends com.wm.util.Base64 {
}
