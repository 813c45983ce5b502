/*
 * Declares the hot deployment contract. It has setting queries and a progress flag, then the
 * per-package sequence: enqueue, wait for in-flight tasks, dequeue. Cancel is the alternative
 * ending. Only dequeue declares no HotDeploymentException.
 */
package com.talrero.is.client;

import com.wm.app.b2b.server.invoke.HotDeploymentException;

/**
 * Hot deployment as a deployer sees it: a package is queued, its in-flight
 * work drained, installed, and released again (or the deployment cancelled).
 */
public interface IHotDeployment {
	public boolean isEnableHotDeployment();

	public int getHotDeploymentTimeout();

	public boolean isHotDeploymentAutoRecover();

	public boolean isHotDeploymentInProgress();

	public boolean enqueuePackageForHotDeployment(String pkgName) throws HotDeploymentException;

	public void waitForInFlightTasks() throws HotDeploymentException;

	public void dequeuePackageAfterHotDeployment(String pkgName);

	public void cancelHotDeployment(String pkgName) throws HotDeploymentException;
}
