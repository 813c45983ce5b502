/*
 * Splits the results of one service run into fixed-size batches and hands both the batches and
 * this handle to a BatchServiceManager. setResultSetKey must be called before createBatches, which
 * invokes the service, slices the result array, and stores the data under the cache key before
 * storing the handle.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

/**
 * The handle of one batched run of a service: the service's result list (the output field named
 * by the result-set key) is cut into batches of the batch size and kept under the handle's cache
 * key for the time to live, the handle itself under its handle string.
 */
public class BatchServiceHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID is made per instance and fixed at creation, so every run gets its own handle
	 * and cache key.
	 */
	private final String handle = UUID.randomUUID().toString();
	private final String svcName;
	private final int batchSize;
	private final int ttl;
	private String resultSetKey;
	private int batchCount;

	public BatchServiceHandle(String svcName, int batchSize, int ttl) {
		this.svcName = svcName;
		this.batchSize = batchSize;
		this.ttl = ttl;
	}

	public void setResultSetKey(String resultSetKey) {
		this.resultSetKey = resultSetKey;
	}

	public String getHandle() {
		return handle;
	}

	public String getCacheKey() {
		return svcName + "/" + handle;
	}

	/**
	 * Runs the service with the pipeline and keeps its results as batches ("batches", each holding
	 * a slice of the result list under the result-set key, and the time to live under
	 * "$internal" for the Ehcache 3 expiry policy); then keeps the handle.
	 */
	public void createBatches(BatchServiceManager manager, IData pipeline) throws ServiceException {
		if (resultSetKey == null || resultSetKey.length() == 0) {
			throw new ServiceException(BatchServiceExceptionBundle.class,
					BatchServiceExceptionBundle.BATCH_SERVICE_RESULTSETKEY_MISSING, "");
		}
		IData output;
		try {
			output = Service.doInvoke(NSName.create(svcName), pipeline);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		Object results = new IDataMap(output).get(resultSetKey);
		// A single value that is not an array becomes a one-element list, and a missing value
		// becomes an empty list.
		Object[] list = results instanceof Object[] ? (Object[]) results
				: results == null ? new Object[0] : new Object[] { results };
		// Ceiling division: 10 results with a batch size of 4 give 3 batches, holding [0,4), [4,8)
		// and [8,10). A batch size of 0 or less puts all results in one batch, and no results give
		// zero batches.
		int size = batchSize > 0 ? batchSize : Math.max(list.length, 1);
		batchCount = (list.length + size - 1) / size;
		IData[] batches = new IData[batchCount];
		for (int i = 0; i < batchCount; i++) {
			batches[i] = new IDataMap(resultSetKey,
					Arrays.copyOfRange(list, i * size, Math.min(list.length, (i + 1) * size))).getIData();
		}
		IDataMap data = new IDataMap("batches", batches);
		// A ttl of 0 or less adds no $internal entry, though it is still passed to the manager.
		if (ttl > 0) {
			data.put("$internal", new IDataMap("timeToLive", (long) ttl).getIData());
		}
		manager.storeServiceData(getCacheKey(), data.getIData(), ttl);
		manager.storeHandle(this);
	}
}
