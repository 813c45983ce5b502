/*
 * Keeps a set of completion listeners for each invoke state and notifies them when the outermost
 * service on that state finishes. addListener and removeListener work on the calling thread's
 * current InvokeState under a lock on the shared map. process runs as a link in the invoke chain
 * and calls serviceCompleted in its finally block. serviceCompleted fires each listener's success
 * or failure callback, drops the state's entry and rethrows the first listener error, but only on
 * success.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.resources.ServiceCompletionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Implementation of IServiceCompletionInfo. Listeners are kept per invoke
 * state and notified once the top-level service completes.
 */
public class ServiceCompletionImpl implements IServiceCompletionInfo {
	
	/*
	 * Static Integers used for identifying different types of Listeners
	 */
	public static final int ART_LISTENER = 0;
	public static final int JMS_LISTENER = 1;
	public static final int TXM_LISTENER = 2;
	public static final int MTOM_LISTENER = 3;

	static final boolean _dbg = false;
	static ServiceCompletionImpl gInstance = null;
	/**
	 * Shared by every caller of the singleton, so each access to the map holds its monitor; the
	 * sets inside are concurrent, so they can be iterated outside that lock.
	 */
	final HashMap<InvokeState, Set<IServiceCompletionListener>> gISMap = new HashMap<InvokeState, Set<IServiceCompletionListener>>();

	public static synchronized ServiceCompletionImpl getInstance() {
		if (gInstance == null)
			gInstance = new ServiceCompletionImpl();
		return gInstance;
	}

	ServiceCompletionImpl() {
	}

	/**
	 * @see com.wm.app.b2b.server.invoke.IServiceCompletionInfo#addListener(IServiceCompletionListener)
	 */
	public void addListener(IServiceCompletionListener listener)
			throws ServerException {
		synchronized (this.gISMap) {
			// Listeners belong to the calling thread's current invoke state; with none,
			// registration fails loudly instead of being lost. removeListener just returns in that
			// case.
			InvokeState is = InvokeState.getCurrentState();
			if (is == null) {
				ServerException se = new ServerException(
						ServiceCompletionBundle.class,
						ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, null);
				se.setSeverity(1);
				throw se;
			}
			Set<IServiceCompletionListener> listeners = this.gISMap
					.get(is);
			if (listeners == null) {
				// The set orders and deduplicates by MyComparator, so a listener it ranks equal to
				// one already held is not added again.
				listeners = new ConcurrentSkipListSet<IServiceCompletionListener>(
						new MyComparator());
				this.gISMap.put(is, listeners);
			}
			listeners.add(listener);
		}
	}

	/**
	 * @see com.wm.app.b2b.server.invoke.IServiceCompletionInfo#removeListener(IServiceCompletionListener)
	 */
	public void removeListener(IServiceCompletionListener listener) {
		synchronized (this.gISMap) {
			InvokeState is = InvokeState.getCurrentState();
			if (is == null) {
				return;
			}
			Set<IServiceCompletionListener> listeners = this.gISMap
					.get(is);
			if (listeners == null) {
				return;
			}
			listeners.remove(listener);
		}
	}

	/**
	 * @see com.wm.app.b2b.server.invoke.IServiceCompletionInfo#serviceCompleted(boolean)
	 */
	public void serviceCompleted(boolean succeeded) throws ServerException {
		ServerException anySE = null;
		ISRuntimeException anyISRE = null;
		InvokeState is = InvokeState.getCurrentState();

		if (is == null) {
			ServerException se = new ServerException(
					ServiceCompletionBundle.class,
					ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, null);
			se.setSeverity(1);
			throw se;
		}
		// Nested invocations share one invoke state; only the outermost call, with a stack of one
		// or none, notifies listeners and clears the entry.
		if (is.getCallStack().size() > 1) {
			return;
		}
		NSService serv = null;
		Set<IServiceCompletionListener> listeners = null;
		synchronized (this.gISMap) {
			listeners = this.gISMap.get(is);
		}
		if (listeners == null) {
			return;
		}
		// Every listener is called even if an earlier one throws; each failure is logged, and only
		// the first ISRuntimeException and the first other error are kept.
		for (IServiceCompletionListener callback : listeners) {
			try {
				if (callback != null) {
					if (succeeded) {
						callback.serviceSucceeded(is.getPipeline());
					} else {
						Values errorInfo = is.getErrorInfo();
						callback.serviceFailed(is.getPipeline(), (errorInfo == null) ? null
								: errorInfo.getIData());
					}
				}
			} catch (ISRuntimeException isre) {
				JournalLogger
						.logError(9998, 15, isre);
				if (anyISRE == null) {
					anyISRE = isre;
				}
			} catch (ServerException se) {
				JournalLogger
						.logError(9998, 15, se);
				if (anySE == null) {
					anySE = se;
				}
			} catch (Throwable t) {
				JournalLogger
						.logError(9998, 15, t);
				if (anySE == null) {
					anySE = new ServerException(t);
				}
			}
		}
		synchronized (this.gISMap) {
			this.gISMap.remove(is);
		}
		// On failure, listener errors are only logged, so the caller sees the service's own
		// failure; on success an ISRuntimeException takes precedence over a ServerException.
		if (succeeded) {
			if (anyISRE != null) {
				throw anyISRE;
			}
			if (anySE != null) {
				throw anySE;
			}
		}
	}

	/**
	 * Tracks service completion status.
	 */
	public void process(Iterator chain, BaseService se, IData pipeline,
			ServiceStatus status) throws ServerException {
		try {
			if (chain.hasNext()) {
				((InvokeChainProcessor) chain.next()).process(chain, se,
						pipeline, status);
			}
		} catch (ISRuntimeException isre) {
			// ISRuntimeException is recorded and rethrown, while a ServerException or other
			// throwable is only recorded on the status, the latter wrapped in an InvokeException.
			status.setException(isre);
			throw isre;
		} catch (ServerException srvex) {
			status.setException(srvex);
		} catch (Throwable t) {
			InvokeException ie = new InvokeException(t);
			status.setException(ie);
		} finally {
			// Runs on every exit path; a status of 1 or 0 is reported as success and any other
			// value as failure.
			serviceCompleted(
					(status.getStatus() == 1 || status.getStatus() == 0));
		}
	}

	void log(String msg) {
		System.out.println(msg);
	}
}
