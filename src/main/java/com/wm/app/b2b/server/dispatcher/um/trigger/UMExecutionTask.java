/*
 * Built once per event with the alias, the trigger, its thread controller and a logger; when
 * pdtName is null, the type is derived from the event's channel. run finds the condition whose
 * subscription entries hold that type, decodes the event bytes into the pipeline, invokes the
 * condition's service as the trigger's execute user, and then acknowledges the event. The thread's
 * invoke state and user are saved first and put back at the end. The controller's permits are
 * returned in finally, whatever the outcome.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.ICondition;
import com.wm.msg.SimpleCondition;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

/**
 * Runs the service of a messaging-realm trigger for one event: the event's document goes into the
 * pipeline under its document type's name, to the service of the condition that subscribes to
 * it. The event is acknowledged when the service ends; a transient failure (ISRuntimeException)
 * gives it back to the realm to be delivered again.
 */
class UMExecutionTask implements Runnable {

	private final ConnectionAlias _alias;
	private final nConsumeEvent _event;
	private final String _pdtName;
	private final Trigger _trigger;
	private final ControlledTriggerSvcThreadPool _toc;
	private final boolean _debugTrace;
	private final MessagingLogger _messagingLogger;

	UMExecutionTask(ConnectionAlias alias, nConsumeEvent event, String pdtName, Trigger trigger,
			ControlledTriggerSvcThreadPool toc, ControlledTriggerSvcThreadPool threadPool, boolean debugTrace,
			MessagingLogger messagingLogger) {
		_alias = alias;
		_event = event;
		_pdtName = pdtName != null ? pdtName : UMChannelFilterPair.pdtName(event.getChannelName());
		_trigger = trigger;
		_toc = toc;
		_debugTrace = debugTrace;
		_messagingLogger = messagingLogger;
	}

	public void run() {
		InvokeState saved = InvokeState.getCurrentState();
		User savedUser = InvokeState.getCurrentUser();
		try {
			ICondition condition = condition();
			// When the trigger's execution is disabled, the event is rolled back rather than
			// acknowledged. An event with no matching condition skips this step and is
			// acknowledged without being processed.
			if (condition != null && !_trigger.getExecuteEnabled()) {
				_event.rollback(true, true);
				return;
			}
			if (condition != null) {
				IData pipeline = IDataFactory.create();
				IDataCursor pc = pipeline.getCursor();
				// The whole decoded document goes under a single key, the document type name, for
				// example a.b:Doc.
				IDataUtil.put(pc, _pdtName, new IDataBinCoder().decodeFromBytes(_event.getEventData()));
				pc.destroy();
				// A fresh invoke state for the service, so the state the thread had before does
				// not carry into the invoke.
				InvokeState state = InvokeState.create();
				InvokeState.setCurrentState(state);
				InvokeState.setCurrentUser(TriggerManager.getExecuteUser(_trigger.getExecuteUser()));
				Service.doInvoke(condition.getServiceName(), pipeline);
			}
			_event.ack();
		} catch (ISRuntimeException e) {
			JournalLogger.logError(998, 153, "trigger " + _trigger.getName() + " will retry event " + _event.getEventID() + ": " + e);
			_event.rollback(true, true);
		} catch (Throwable t) {
			JournalLogger.logError(998, 153, "trigger " + _trigger.getName() + " failed on event " + _event.getEventID() + ": " + t);
			_event.ack();
		} finally {
			// Restored on every path, so the thread leaves with the state and user it came with.
			InvokeState.setCurrentState(saved);
			InvokeState.setCurrentUser(savedUser);
			// Returns the trigger's permit and, through it, the server's, whether the event was
			// acknowledged, rolled back or failed.
			_toc.onComplete(true);
		}
	}

	/** The trigger's condition that subscribes to the event's document type. */
	private ICondition condition() {
		if (_trigger.getConditions() != null) {
			for (ICondition c : _trigger.getConditions()) {
				// The first matching condition wins when several list the same type; contains
				// matches the name exactly.
				if (c instanceof SimpleCondition && ((SimpleCondition) c).getSubscriptionEntries().contains(_pdtName)) {
					return c;
				}
			}
		}
		return null;
	}
}
