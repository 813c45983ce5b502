package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.lang.ns.AuditableNSNode;

/**
 * Common interface for compiled components that can receive and forward
 * messages
 */
public interface Invokable extends AuditableNSNode {

    /**
     * Outputs IData arrays to the given node.
     * 
     * @param idataArray
     *            The input IData array to be forwarded
     * @param nodeName
     *            The node that is the recipient of the forwarded document(s)
     * @throws StreamingSubsystemException
     *             Can throw an exception
     */
    void forward(final IData[] idataArray, final String nodeName) throws StreamingSubsystemException;
    
    
    Session getServerSession();

    String getName();

	String getExecuteUser();
	
    /**
     * Should use parallel Streams
     */
    boolean useParallelStreams();
    
    /**
     * Only this method and the other declarations are shown here; implementations define what the
     * pool size governs.
     */
    int getParallelStreamsPoolSize();
    
    boolean flushOnDisconnect();

}
