package com.wm.app.b2b.server.stats.v2;

import com.talrero.is.monitor.api.API;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.stats.Metric;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

/**
 * Turns ServiceDispatchEvents into Metrics and passes them to StatisticsImpl. Nothing is done
 * unless collection is enabled.
 */
public class StatisticsSubscriber extends EventSubscriber {
	
	public StatisticsSubscriber() {
		// initialize statistics when the subscriber is created
		StatisticsImpl.get();
	}
	
	@Override
	public boolean processEvent(Event e)
	{
		boolean processed = false;
		// is event for service dispatch, and is collection enabled?
		if (API.get().isEnabled() && e instanceof ServiceDispatchEvent) {
			// cast the event 
			ServiceDispatchEvent sde = (ServiceDispatchEvent) e;
			// skip events originating from "invoke/"
			if (sde.getOrigin() != null && sde.getOrigin().startsWith("invoke/")) {
				// Returns true without recording anything and without marking the event processed.
				return true;
			}
			
			StatsMonKey monKey = new StatsMonKey(sde.getApiCat().name(), sde.getOrigin(), sde.getName());
			// wrap points in statistic object
			Metric metric = new Metric();
			metric.svc = sde.getNssService();
			metric.code = sde.getStatus();
			metric.status = sde.getStatusChar();
			metric.reqSize = sde.getRequestSize();
			metric.respSize = sde.getResponseSize();
			metric.stateful = sde.isStatefulSession();
			metric.execPath = sde.getExecPath();
			metric.method = sde.getMethod();
			metric.duration = sde.getDuration();
			StatisticsImpl.get().updateInvokeStatus(monKey, metric);
			processed = true;
			// mark processed
			sde.setProcessed(processed);
		}
			
		return processed;
	}
}
