/*
 * Wraps a JMS session so its work can join a JTA transaction. Each constructor fixes the list of
 * XA resources that represent the session: a plain Session gets one WmLocalXAResource over a
 * local-transaction adapter that commits or rolls back through this session, an XASession
 * contributes the provider's own resource, and the last constructor takes a ready list. enlist
 * binds the session to a transaction and enlists every resource, and delist suspends them, can
 * mark the transaction rollback-only, and then returns or releases the session through its pool
 * context. delist always clears the bound transaction, so a later enlist starts fresh.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactedSession extends SessionDecorator {
	/**
	 * Transaction the session is bound to; null before the first enlist and after every delist.
	 */
	Transaction _transaction;
    /**
     * Resources enlisted and delisted together; all constructors but the last put exactly one
     * element here.
     */
    ArrayList<XAResource> _xarAry;
    ConnectionAlias alias = null;
    /**
     * Pool handle used by delist to return or release the session; null when no context was given.
     */
    PooledSessionContext context = null;
    public static final String _bundleBaseName = "com.wm.app.b2b.server.jms.resources.JMSBundle";

	// constructor for JMS provider that return non-XA sessions
	TransactedSession(Session session) {
		super(session);

		// The adapter is given this decorator, so local commit and rollback are called on this
		// object, not on the wrapped session.
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
    	_xarAry.add(xar);
	}

	// constructor for JMS providers that return XA sessions
	TransactedSession(XASession session) {
		super(session);
		
		// The provider's own XA resource is used, so two-phase commit reaches the JMS provider
		// directly.
		XAResource xar = session.getXAResource();
        _xarAry = new ArrayList<XAResource>();
        _xarAry.add(xar);
	}

	TransactedSession(Session session,ConnectionAlias alias) {
		super(session);
		this.alias = alias;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
	    _xarAry.add(xar);
	}

	TransactedSession(XASession session,ConnectionAlias alias) {
		super(session);
		this.alias = alias;
		XAResource xar = session.getXAResource();
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(Session session,PooledSessionContext context) {
		super(session);
		this.context = context;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
	    _xarAry.add(xar);
	}

	TransactedSession(XASession session,PooledSessionContext context) {
		super(session);
		this.context = context;
		XAResource xar = session.getXAResource();
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(Session session,ConnectionAlias alias,PooledSessionContext context) {
		super(session);
		this.alias = alias;
		this.context = context;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
	    _xarAry.add(xar);
	}

	TransactedSession(XASession session,ConnectionAlias alias,PooledSessionContext context) {
		super(session);
		this.alias = alias;
		this.context = context;
		XAResource xar = session.getXAResource();
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}
	
	/**
	 * The list is kept as given; a null or empty list makes delist skip delisting and only do pool
	 * handling.
	 */
	TransactedSession(XASession session,ArrayList<XAResource> xarAry) {
		super(session);
		this._xarAry = xarAry;
	}

	/**
	 * Shared and durable consumer creation is not offered by this wrapper; each such method throws
	 * UnsupportedOperationException.
	 */
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException{
		throw new UnsupportedOperationException();
	}

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
			throws JMSException {
		throw new UnsupportedOperationException();
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
		throw new UnsupportedOperationException();
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal)
			throws JMSException {
		throw new UnsupportedOperationException();
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
		throw new UnsupportedOperationException();
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
			throws JMSException {
		throw new UnsupportedOperationException();
	}

	public void onComplete() throws JMSException{
		// Without an alias nothing is closed here; with pooling enabled the session stays open for
		// reuse.
		if (alias!=null && !alias.isProducerSessionPoolingEnabled()){
			close();
		}
	}

    public void enlist(Transaction transaction) throws Exception {
    	
    	if (_transaction == null) {			// no former transaction; enlist the transaction
    		_transaction = transaction;     
			enlistResource();
    	}
    	else if (_transaction.hashCode() != transaction.hashCode()) { // new transaction
    		if (_transaction.getStatus() == Status.STATUS_ROLLEDBACK || _transaction.getStatus() == Status.STATUS_COMMITTED) { // old transaction has completed so good to enlist new transaction
    			_transaction = transaction;
    			enlistResource();
    		}
    		else {
    			// A non-completed transaction for this session is already enlisted, terminate the session with proper error message
    			throw new JMSSubsystemException(JMSBundle.SESSION_ALREADY_ENLISTED);
    		}
    	}
    }

    public void delist(boolean success) throws ISRuntimeException { 
    	boolean release = false;
    	try {
            if (_xarAry != null && _xarAry.size() > 0 && _transaction != null) {
            	// skip delisting a transaction if its status has alread been rolled back or committed!
            	if (_transaction.getStatus() != Status.STATUS_ROLLEDBACK && _transaction.getStatus() != Status.STATUS_COMMITTED) {
            		// mark current transaction as rollback-only if sessions requested so.
			        if( !success ) {
			        	// Rollback-only is set before the resources are suspended, so a failed
			        	// step forces the whole transaction to roll back.
			        	_transaction.setRollbackOnly();
			        }
			        for (Iterator<XAResource> it = _xarAry.iterator(); it.hasNext();) {
			        	// TMSUSPEND suspends the association instead of ending it.
			        	_transaction.delistResource(it.next(), XAResource.TMSUSPEND);
			        }
            	} 
            }          
        }
        catch (ISRuntimeException rte) {
        	JournalLogger.logError(21, 134, rte.toString());
        	// A runtime failure releases the session from the pool and is rethrown to the caller.
        	release = true;
        	throw rte;
        }
        catch (Exception ex) {
        	JournalLogger.logError(21, 134, ex.toString());
        	// Any other failure is logged and swallowed, but the session is still released instead
        	// of returned.
        	release = true;
        }
        finally {
        	// Release versus return: a failure calls poolRelease(true), success calls poolReturn.
        	if (context != null) {
        		if (release) {
        			context.poolRelease(release);
        		}
        		else {
        			context.poolReturn();
        		}
        	}
        	// Cleared even after a failure, so the next enlist treats the session as unbound.
        	_transaction = null;
        }
    }

    void enlistResource() throws Exception {
    	boolean enlisted = false;
        // Null entries are logged and skipped; one resource that the transaction accepts is enough
        // to count as enlisted.
        for (Iterator<XAResource> it = _xarAry.iterator(); it.hasNext();) {
            XAResource xar = it.next();
            if (xar == null) {
            	JournalLogger.logCritical(999, 134, "XA resource array has null element. Cannot enlist resource");
            	continue;
            }
        	if (_transaction.enlistResource(xar)) enlisted = true;
        }
        // For example, with two resources where enlistResource returns false for both, the session
        // fails here.
        if (!enlisted) {
        	ISRuntimeException iex = new ISRuntimeException(JMSBundle.UNABLE_TO_ENLIST_RESOURCE, _bundleBaseName);
        	// rollback the underlying transaction only if no other resources have been enlisted
        	if (((TransactionImpl)_transaction).enlistedResources() == 0) {
        		// No other resource holds the transaction open, so it is rolled back before the
        		// exception ends the session.
        		_transaction.rollback();
        	}
        	// terminate the session, as it is un-usable
        	throw iex;
        }
        return;
    }
    
	/**
	 * Adapts the session's own commit and rollback to the connector LocalTransaction contract used
	 * by WmLocalXAResource.
	 */
	private class LocalTransactionImpl implements LocalTransaction {
		private Session _localSession;

		LocalTransactionImpl(Session localSession) {
			// We're keeping a reference of the Session that is associated with
			// this XAResource, so we can commit or rollback the changes later
			// on.
			_localSession = localSession;
		}

		/**
		 * Nothing starts here; the work is bounded only by the commit and rollback calls on the
		 * session.
		 */
		public void begin() throws ResourceException {
			// NOP
		}

		public void commit() throws ResourceException {
			try {
				_localSession.commit();
			}
        	catch (JMSException jex) {
        		// Only the localized message of the JMSException is carried over; the original
        		// exception is not attached as a cause.
        		throw new ResourceException(jex.getLocalizedMessage());
        	}			
		}

		public void rollback() throws ResourceException {
			try {
				_localSession.rollback();
			}
			catch (JMSException jex) {
				throw new ResourceException(jex.getLocalizedMessage());
			}			
		}
		
	}
}
