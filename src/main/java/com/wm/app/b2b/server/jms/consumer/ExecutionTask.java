package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.transaction.Status;

/**
 * Runs a trigger's service for messages it received: each message becomes a JMSMessage document
 * (a batch, a JMSMessage list) in the pipeline. On a transacted session the service runs in a
 * transaction that commits the receipt when it succeeds and rolls it back (the provider delivers
 * the message again) when it fails; on a session of its own acknowledgement the received messages
 * are acknowledged when the service succeeds and recovered (delivered again) when it fails. A
 * failure may suspend the trigger first (suspendOnError).
 */
class ExecutionTask {

	protected final ConnectionAlias _alias;
	protected final Message[] _messages;
	protected final JMSTrigger _trigger;
	protected final int _destinationIndex;
	/**
	 * The session the messages were received on. Commit, rollback, acknowledge and recover all act
	 * on it, so it must be that very session.
	 */
	protected final Session _session;
	protected final MessagingLogger _messagingLogger;

	ExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex,
			Session session, MessagingLogger msgLogger) {
		_alias = alias;
		_messages = messages;
		_trigger = trigger;
		_destinationIndex = destinationIndex;
		_session = session;
		_messagingLogger = msgLogger;
	}

	/** Runs the trigger's service for the messages; false if it failed. */
	public boolean processMessages(Message[] messages) {
		// With nothing to run, a null or empty batch counts as success and touches neither the
		// session nor the invoke state.
		if (messages == null || messages.length == 0) {
			return true;
		}
		// The thread's state and user are saved here and put back in the finally block, so the
		// trigger's user and state do not stay on the thread after this call.
		InvokeState saved = InvokeState.getCurrentState();
		User savedUser = InvokeState.getCurrentUser();
		TransactionImpl transaction = null;
		boolean succeeded = false;
		try {
			InvokeState state = InvokeState.create();
			InvokeState.setCurrentState(state);
			InvokeState.setCurrentUser(TriggerManager.getExecuteUser(_trigger.getSetting("executeUser", null)));
			state.getJMSInvokeState().setJMSTriggerName(_trigger.getName());
			// Only a transacted session gets a transaction; the session is enlisted under the
			// alias name so the invoke's JMS state can find it.
			if (_session.getTransacted()) {
				transaction = new TransactionImpl();
				state.getJMSInvokeState().enlistTransactedSession(_alias.getName(), _session, transaction);
			}
			Service.doInvoke(serviceName(), pipeline(messages));
			succeeded = true;
		} catch (Exception e) {
			JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getName() + " failed to process message: " + e);
			suspendOnError(e);
		} finally {
			try {
				if (transaction != null) {
					// A commit needs both a successful service and a transaction not marked
					// rollback-only. A service that returns normally after marking the transaction
					// rollback-only still rolls back, and the call returns false.
					if (succeeded && transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
						transaction.commit();
					} else {
						succeeded = false;
						transaction.rollback();
					}
				} else if (_session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE) {
					if (succeeded) {
						// Acknowledging one message of a client-acknowledge session acknowledges
						// every message that session has consumed, so the last message covers the
						// whole batch.
						messages[messages.length - 1].acknowledge();
					} else {
						// the messages not acknowledged are delivered again
						_session.recover();
					}
				}
			} catch (Exception e) {
				// A commit, rollback, acknowledge or recover that throws makes the result false,
				// even after a successful service.
				succeeded = false;
				JournalLogger.logError(21, 134, e.toString());
			}
			InvokeState.setCurrentState(saved);
			InvokeState.setCurrentUser(savedUser);
		}
		return succeeded;
	}

	/**
	 * A transient error (ISRuntimeException) suspends a trigger that has a resource monitoring
	 * service until the service reports its resources back; another error suspends a trigger that
	 * suspends on error. The messages are delivered again once it is resumed.
	 */
	private void suspendOnError(Exception e) {
		// A failure to suspend is logged, never rethrown, so processMessages still goes on to its
		// commit or rollback.
		try {
			JMSTriggerFacade facade = new JMSTriggerFacade(_trigger.getName());
			if (e instanceof ISRuntimeException && facade.getResourceMonitoringSvcName() != null) {
				facade.suspendTrigger();
				facade.setResourceMonitoringSvcName(facade.getResourceMonitoringSvcName());
				JMSTriggerResourceMonitor.getInstance().addTrigger(facade);
			} else if (!(e instanceof ISRuntimeException) && facade.getSuspendOnError()) {
				facade.suspendTrigger();
			}
		} catch (JMSSubsystemException ex) {
			JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getName() + " could not be suspended: " + ex);
		}
	}

	/** The service of the trigger's first routing rule. */
	private NSName serviceName() throws JMSException {
		// Only the first rule is used; its filter is not evaluated here, and later rules are never
		// consulted.
		if (_trigger.getRoutingRules().isEmpty()) {
			throw new JMSException("JMS trigger " + _trigger.getName() + " has no routing rule");
		}
		return _trigger.getRoutingRules().get(0).getServiceName();
	}

	private IData pipeline(Message[] messages) throws JMSException {
		IData pipeline = IDataFactory.create();
		IDataCursor pc = pipeline.getCursor();
		// The shape follows the configured batch size, not the count received. With batchSize 5
		// and three messages, JMSMessage is a three-element array; with batchSize 1, only
		// messages[0] is placed, as a single document.
		if (_trigger.getBatchSize() > 1) {
			IData[] docs = new IData[messages.length];
			for (int i = 0; i < messages.length; i++) {
				docs[i] = toDocument(messages[i]);
			}
			IDataUtil.put(pc, "JMSMessage", docs);
		} else {
			IDataUtil.put(pc, "JMSMessage", toDocument(messages[0]));
		}
		pc.destroy();
		return pipeline;
	}

	/** A message as a JMSMessage document: header, properties and body. */
	static IData toDocument(Message message) throws JMSException {
		IData header = IDataFactory.create();
		IDataCursor hc = header.getCursor();
		IDataUtil.put(hc, "JMSMessageID", message.getJMSMessageID());
		IDataUtil.put(hc, "JMSCorrelationID", message.getJMSCorrelationID());
		// JMSDestination, JMSRedelivered and JMSTimestamp go through String.valueOf, so timestamp
		// 0 becomes "0" and a null destination the text "null". The other header values are stored
		// as returned, possibly null.
		IDataUtil.put(hc, "JMSDestination", String.valueOf(message.getJMSDestination()));
		IDataUtil.put(hc, "JMSType", message.getJMSType());
		IDataUtil.put(hc, "JMSRedelivered", String.valueOf(message.getJMSRedelivered()));
		IDataUtil.put(hc, "JMSTimestamp", String.valueOf(message.getJMSTimestamp()));
		hc.destroy();
		IData properties = IDataFactory.create();
		IDataCursor prc = properties.getCursor();
		// Every message property is copied under its own name with its object value.
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			IDataUtil.put(prc, name, message.getObjectProperty(name));
		}
		prc.destroy();
		IData body = IDataFactory.create();
		IDataCursor bc = body.getCursor();
		if (message instanceof TextMessage) {
			IDataUtil.put(bc, "string", ((TextMessage) message).getText());
		} else if (message instanceof BytesMessage) {
			// The body is read in one readBytes call into an array sized from getBodyLength.
			byte[] bytes = new byte[(int) ((BytesMessage) message).getBodyLength()];
			((BytesMessage) message).readBytes(bytes);
			IDataUtil.put(bc, "bytes", bytes);
		} else if (message instanceof ObjectMessage) {
			IDataUtil.put(bc, "object", ((ObjectMessage) message).getObject());
		}
		// A message that is none of the three handled types leaves the body document empty.
		bc.destroy();
		IData doc = IDataFactory.create();
		IDataCursor dc = doc.getCursor();
		IDataUtil.put(dc, "header", header);
		IDataUtil.put(dc, "properties", properties);
		IDataUtil.put(dc, "body", body);
		dc.destroy();
		return doc;
	}
}
