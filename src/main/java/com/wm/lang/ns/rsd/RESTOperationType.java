/*
 * Lists the seven HTTP methods an operation can have; RESTResource keys operations by these
 * constant names.
 */
package com.wm.lang.ns.rsd;

/**
 * The HTTP method of an operation.
 */
public enum RESTOperationType {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
}
