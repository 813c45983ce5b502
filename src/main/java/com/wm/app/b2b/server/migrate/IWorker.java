/*
 * Lets one configuration file be handled around its copy: preProcess gets the source file and the
 * inputs, and postProcess gets the copied file.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;

/**
 * Works on one configuration file while it is migrated: before it is copied and after.
 */
public interface IWorker {

    void preProcess(File srcFile, IData inputs) throws MigrationException;

    void postProcess(File destFile) throws MigrationException;
}
