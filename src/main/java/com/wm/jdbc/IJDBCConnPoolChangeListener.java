/*
 * Declares one callback, keyed by function alias, that carries the new fail-fast state.
 */
package com.wm.jdbc;

/**
 * Told when a pool of a JDBC function enters or leaves fail-fast mode.
 */
public interface IJDBCConnPoolChangeListener
{
    public void setFailFast(String functionAlias, boolean state);
}
