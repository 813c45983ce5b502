/*
 * Cleans up per-invocation JMS state when a service ends, whether it succeeded or failed. Each
 * callback first delists the transacted sessions in the current InvokeState's JMSInvokeState,
 * passing the outcome, and then closes them. A finally block then closes wait-for-reply sessions
 * and on-demand consumers and clears the JMS invoke state, so this cleanup runs even when
 * delisting throws.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;

public class ServiceCompletionJMSListener implements IServiceCompletionListener
{

	@Override
	public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException
	{
		try 
		{
	        delistResources(true, pipeline);
        } 
		finally
        {
			closeConsumersAndSessions(true);
        }
	}
	
    @Override
    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException
    {
        try 
        {
            delistResources(false, pipeline);
        } 
        finally
        {
        	closeConsumersAndSessions(false);
        }
    }
    
    /**
     * Delisting continues past errors, so every session is delisted, and all sessions are closed
     * before any error is thrown. Only the last error of each kind is kept. A fatal error takes
     * precedence and is wrapped in ServiceException; otherwise the last ISRuntimeException is
     * rethrown as is.
     */
    protected void delistResources(boolean successFlag, IData pipeline) throws ServerException, ISRuntimeException
    {
        // Delist any TransactedSession's before closing
        // any sessions used for consuming/producing.

    	InvokeState state = InvokeState.getCurrentState();
    	JMSInvokeState jmsState = state.getJMSInvokeState();
    	TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
        if(sessionMap != null)
        {
        	ISRuntimeException lastRetryableError = null;
        	Throwable lastFatalError = null;
        	Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
        	while (it.hasNext())
        	{
        		try {
        			TransactedSession ts = it.next().getValue();
        			ts.delist(successFlag);
        		}
        		catch(ISRuntimeException rte) {
        			lastRetryableError = rte;
        		}
        		catch(Throwable t) {
        			lastFatalError = t;
        		}
        	}

        	// Always close the transacted sessions.
        	closeTransactedSessions(sessionMap);
            
        	if(lastFatalError != null) {
        		throw new ServiceException(lastFatalError);
        	}

        	if(lastRetryableError != null) {
        		throw lastRetryableError;
        	}
        }
    }
    
    /**
     * A failing onComplete is logged and skipped, so one bad session does not stop the others from
     * closing.
     */
    protected void closeTransactedSessions(TransactedSessionMap sessionMap)
    {
    	Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
    	while (it.hasNext())
    	{
    		try {
    			TransactedSession ts = it.next().getValue();
    			ts.onComplete();
    		}
    		catch(Throwable t) {
    			JournalLogger.logError(22, 134, t.toString());
    		}
    	}
    }
    
    /**
     * Reply-context sessions are closed first. The JMS invoke state is cleared in finally, so it
     * is dropped even when a consumer's close throws.
     */
    private void closeConsumersAndSessions(boolean successFlag) 
    {
        // End of JMS services closing of consumers and sessions	
        InvokeState state = InvokeState.getCurrentState();
        JMSInvokeState jmsState = state.getJMSInvokeState();
        
        // clean up the ReplyContext next before closing the Session 
        cleanupWaitForReplyContextMap(jmsState);        
        
        try 
        {	
            OnDemandConsumerList consumers = jmsState.getOnDemandConsumerList();
	        if (consumers != null && !consumers.isEmpty()) 
	        {
	            // Close each consumer.
	            Iterator<OnDemandConsumer> it = consumers.iterator();
	            while (it.hasNext()) 
	            {
	                it.next().close();
	            }
	        }

        } finally {
        	// Clear the JMS invoke state.
        	state.setJMSInvokeState(null);
        }
    }
    
	/**
	 * Closes the session of every reply context, ignoring JMSException; the map entries themselves
	 * are not removed.
	 */
	private void cleanupWaitForReplyContextMap(JMSInvokeState jmsState) 
	{
		if(jmsState != null)
		{
			WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
			if (waitForReplyContextMap != null) 
			{
				Iterator<Map.Entry<String, ReplyContext>> it = waitForReplyContextMap.iterator();
				while (it.hasNext()) 
				{
					Map.Entry<String, ReplyContext> entry = it.next();
					if(entry != null)
					{
						ReplyContext context = entry.getValue();
						if(context != null)
						{
							Session session = context.getSession();
							if(session != null) 
							{
								try {
									session.close();
								} catch (JMSException e) {
								}
							}
						}
					}
                }
			}
		}
	}
	    
	@Override
	public int getPriorityID() { return 1; }

}
