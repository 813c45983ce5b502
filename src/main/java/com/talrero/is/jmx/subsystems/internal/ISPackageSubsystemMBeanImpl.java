/*
 * Wraps one server package, identified by the subsystem id, as a JMX subsystem bean whose
 * lifecycle drives that package through ISPackageManager. The package attributes are read on
 * demand from the cached packageInfo record, which is fetched at construction and replaced by
 * refresh. doStart and doStop call enable and disable, which call the package manager and then
 * refresh, so the cache and state follow each change. packageState is derived by setPackageState
 * from an "enabled" string, except that findCurrentState sets INCONSISTENT when the status call
 * fails.
 */
package com.talrero.is.jmx.subsystems.internal;

import com.talrero.is.jmx.core.Service;
import com.talrero.is.jmx.core.exceptions.ServiceException;
import com.talrero.osgi.jmx.subsystems.SubsystemMBean;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import javax.management.NotCompliantMBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISPackageSubsystemMBeanImpl extends AbstractISSubsystemMBean<ISPackageSubsystemMBean> implements ISPackageSubsystemMBean {
	private static final Logger LOG = LoggerFactory.getLogger(ISPackageSubsystemMBeanImpl.class);

	private Service isService;
	/**
	 * Last package info record fetched from the service; the getters read from it, and refresh
	 * sets it to null when the fetch fails.
	 */
	private IData packageInfo;
	/**
	 * Written by setPackageState and by findCurrentState, and returned by findCurrentState.
	 */
	private SubsystemMBean.State packageState;
	
	public ISPackageSubsystemMBeanImpl(String symbolicName, String version, String name, String subsystemId, String productId, IData packageData, Service isService) throws NotCompliantMBeanException {
		super(ISPackageSubsystemMBean.class, symbolicName, version, name, subsystemId, productId); //$NON-NLS-1$
		this.isService = isService;
		// isService must already be assigned here, because the fetch inside goes through
		// getISService.
		setPackageInfo(packageData);
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getPackageName()
	 */
	@Override
	public String getPackageName() {
		return getSubsystemId();
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getBuild()
	 */
	@Override
	public String getBuild() {
		// Reads the cached record, so the value reflects the last fetch or refresh rather than the
		// live package.
		return IDataUtil.getString(packageInfo.getCursor(), "build");
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getJVMVersion()
	 */
	@Override
	public String getJVMVersion() {
		return IDataUtil.getString(packageInfo.getCursor(), "jvm_version");
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getDescription()
	 */
	@Override
	public String getDescription() {
		return IDataUtil.getString(packageInfo.getCursor(), "description");
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getPublisher()
	 */
	@Override
	public String getPublisher() {
		return IDataUtil.getString(packageInfo.getCursor(), "publisher");
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getElementsLoaded()
	 */
	@Override
	public int getElementsLoaded() {
		// A missing loadok key yields the default 0.
		int loadOk = IDataUtil.getInt(packageInfo.getCursor(), "loadok", 0); //$NON-NLS-1$
		return loadOk;
	}

	/* (non-Javadoc)
	 * @see com.talrero.is.jmx.subsystems.internal.ISPackageSubsystemMBean#getElementsNotLoaded()
	 */
	@Override
	public int getElementsNotLoaded() {
		int loadErr = IDataUtil.getInt(packageInfo.getCursor(), "loaderr", 0); //$NON-NLS-1$
		return loadErr;
	}

	/**
	 * Synchronized with doStop, so a start and a stop on the same bean cannot interleave.
	 */
	@Override
	protected synchronized void doStart() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Enable package " + getSubsystemId());
		}
		enable();
	}

	@Override
	protected synchronized void doStop() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Disable package " + getSubsystemId());
		}
		disable();
	}

	@Override
	public String reload() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("reload() invoked for " + getSubsystemId());
		}

		String message = null;
		try {
			// The service's message is returned as is; unlike enable and disable, a reload does
			// not refresh the cached info or state.
			IData result = ISPackageManager.getPackageReload(getISService(), getSubsystemId());
			message = IDataUtil.getString(result.getCursor(), "message");
		} catch (ServiceException se) {
			message = se.getMessage();
			LOG.debug("Failed to reload Package {}", getSubsystemId(), se);
		}
		return message;	
	}

	@Override
	public void refresh() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("refresh() invoked for " + getSubsystemId());
		}

		packageInfo = getPackageInfo();
		setPackageState(packageInfo);
	}

	/**
	 * Resolving does no work; the state changes only through enable, disable, refresh and
	 * findCurrentState.
	 */
	@Override
	protected void doResolve() {
			// Nothing to do here.
	}


	@Override
	protected SubsystemMBean.State findCurrentState() {
		try {
			// Queries the live status; on success the state comes from its enabled value through
			// setPackageState.
			IData result = ISPackageManager.getPackageStatus(getISService(), getSubsystemId());
			setPackageState(result);	
		} catch (ServiceException se) {
			// A failed status call reports INCONSISTENT instead of keeping the last known state.
			packageState = SubsystemMBean.State.INCONSISTENT;
			LOG.debug("Failed to refresh Package {}", getSubsystemId(), se);
		}
		return packageState;
	}
	
	protected String enable() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("enable() invoked for " + getSubsystemId());
		}

		String message = null;
		try {
			IData result = ISPackageManager.packageEnable(getISService(), getSubsystemId());
			message = IDataUtil.getString(result.getCursor(), "message");
			// Refresh runs only after a successful call, so a failed enable leaves the cached info
			// and state as they were and returns the exception text.
			refresh();
		} catch (ServiceException se) {
			message = se.getMessage();
			LOG.debug("Failed to enable Package {}", getSubsystemId(), se);
		}	
		return message;
	}
	
	protected String disable() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("disable() invoked for " + getSubsystemId());
		}

		String message = null;
		try {
			IData result = ISPackageManager.packageDisable(getISService(), getSubsystemId());
			message = IDataUtil.getString(result.getCursor(), "message");
			refresh();
		} catch (ServiceException se) {
			message = se.getMessage();
			LOG.debug("Failed to disable Package {}", getSubsystemId(), se);
		}	
		return message;
	}
	

	protected Service getISService() {
		return isService;
	}
	
	
	/**
	 * Runs once from the constructor to fill the cache and derive the initial state.
	 */
	private void setPackageInfo(IData packageData) {
		packageInfo = getPackageInfo();
		setPackageState(packageInfo);
	}
	
	protected void setPackageState(IData packageData) {
		String enabled = IDataUtil.getString(packageData.getCursor(), "enabled");

		// Matching is exact: "true" gives ACTIVE and "false" gives RESOLVED, while a missing key
		// or other text such as "TRUE" gives INCONSISTENT.
		if ("true".equals(enabled)) {
			packageState = SubsystemMBean.State.ACTIVE;
		} else if ("false".equals(enabled)) {
			packageState = SubsystemMBean.State.RESOLVED;
		} else { // not able to determine the package enable/disable status
			packageState = SubsystemMBean.State.INCONSISTENT;
		}
	}

	private IData getPackageInfo() {
		IData pkgInfo = null;
		try {
			pkgInfo = ISPackageManager.getPackageInfo(getISService(), getSubsystemId());
			setPackageState(pkgInfo);
		} catch (ServiceException se) {
			// On failure the error is logged only at debug level and null is returned.
			LOG.debug("Failed to set Package {}", getSubsystemId(), se);
		}
		return pkgInfo;
	}
}
