package com.wm.app.b2b.server.quiesce.framework;

/**
 *  Parameters of a quiesce mode request.
 *
 */
public class QuiesceParams {
	private boolean quiescing;
	private boolean force;
	private long timeout;
	private boolean schedulerPaused;
	
	/**
	 * Creates the parameters of a quiesce request.
	 * @param force
	 * @param timeout
	 */
	QuiesceParams(boolean force, long timeout) {
		this.quiescing = true;
		this.force = force;
		this.timeout = timeout;
	}
	
	/**
	 * Creates the parameters without force and timeout.
	 * @param quiescing
	 */
	QuiesceParams(boolean quiescing) {
		this.quiescing = quiescing;
		this.force = false;
		this.timeout = 0;
	}

	/**
	 * Returns the quiescing status.
	 * @return true = server quiesce, false = server unquiesce
	 */
	public boolean isQuiescing() {
		return quiescing;
	}

	/**
	 * Tells whether the running threads are to be force stopped.
	 * @return true to force stop
	 */
	public boolean isForce() {
		return force;
	}

	/**
	 * Gets the wait time for the quiesce operation to complete.
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Tell whether Scheduler is paused.
	 * @return paused = true, running = false
	 */
	public boolean isSchedulerPaused() {
		return schedulerPaused;
	}
	
	/**
	 * Set the schedulerPaused parameter
	 * @param paused
	 */
	void setSchedulerPaused(boolean paused) {
		schedulerPaused = paused;
	}	
}
