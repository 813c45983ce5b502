package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.AbstractMessageDispatcher;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.util.JournalLogger;

/**
 * The UMMessageDispatcher dispatches UM messages for a single UM trigger. Messages are taken from the
 * dispatcher's queue and handed to the thread pool as UMExecutionTask instances.
 *
 */
public class UMMessageDispatcher extends AbstractMessageDispatcher<nConsumeEvent> {

    private MessagingLogger _messagingLogger;
    
    /**
     * @param id - id for this UM trigger
     * @param l - corresponding listener
     * @param messagingLogger - logging utility
     * 
     */
    UMMessageDispatcher(String id, AbstractListener<nConsumeEvent> l, MessagingLogger messagingLogger) 
    {
        super(id, l);
        _messagingLogger = messagingLogger;
    }

    @Override
    protected boolean processNextMessage() 
    {
        // First, we need to make sure a processing thread is available
        boolean canExecute = false;
        // Blocks until the controller reports a free thread, re-checking every 3000 ms; there is
        // no exit from this loop other than a true result.
        while (!canExecute) 
        {
            canExecute = _toc.canExecuteUMTrigger(3000);
        }

        // The stop check comes after the wait, so a listener stopped while this thread was waiting
        // never gets a message dispatched.
        if (_listener.isStoppedOrStopping()) 
        {
            // do not execute the trigger while the listener is stopped or stopping
            JournalLogger.logDebugPlus(4, 998, 153, "trigger " + _trigger.getNSName().getFullName()
                    + " is not processing received message because state is stopped or stopping");
            return false;
        }

        // Retrieve any messages from the queue
        nConsumeEvent ev = _queue.poll();
        // An empty queue returns false so the caller can tell that nothing was consumed.
        if (ev != null) 
        {
            /**
             * Throttle the event receiving on the main thread.
             */
            _listener.checkForThrottling();
            String pdtName = null;
            // A document type name is passed only when the trigger has exactly one channel and
            // filter pair; with zero or several it stays null.
            if (channelFilterPairs.size() == 1) 
            {
                pdtName = channelFilterPairs.get(0).getPdtName();
            }
            UMExecutionTask task = null;
            
            try 
            {
                task = new UMExecutionTask(_alias, ev, pdtName, _trigger, _toc, _threadPool, _debugTrace, _messagingLogger);
            } 
            catch (Throwable t) 
            {
                // A task that cannot be built is logged and the event is dropped from the queue
                // without rollback, but true is still returned.
                Server.logError(t);
                JournalLogger.logCritical(18, 153,  new String[] {_trigger.getName(), t.getLocalizedMessage()});
            }
            
            if (task != null) 
            {
                try 
                {
                    // Each prepare call is paired with exactly one outcome: either the pool runs
                    // the task, or onComplete(false) is called on the rollback or error paths.
                    _toc.prepareToExecuteUMTrigger();
                    
                    // A serial trigger whose retrieval is suspended must not run out of order, so
                    // the event is rolled back for redelivery instead of being executed.
                    if (_isSerial && _listener.isRetrievalSuspended()) 
                    {
                        ev.rollback(true , true);
                        _toc.onComplete(false);
                    } 
                    else 
                    {
                        _threadPool.runTarget(task);
                    }
                } 
                catch (Throwable t) 
                {
                    _toc.onComplete(false);
                    Server.logError(t);
                    JournalLogger.logCritical(16, 153,  new String[] {_trigger.getName(), t.getLocalizedMessage()});
                }
            }
            return true;
        }
        return false;
    }

}
