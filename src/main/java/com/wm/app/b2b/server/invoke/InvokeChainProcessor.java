/*
 * The iterator is shared by every link and carries the position in the chain, so each processor
 * advances it by calling next itself.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * One link of the invoke chain. A processor does its work and hands the call
 * on to the next processor of the chain, if any.
 */
public interface InvokeChainProcessor {
  public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException;
}
