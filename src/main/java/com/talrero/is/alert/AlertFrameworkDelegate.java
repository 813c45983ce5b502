/*
 * Declares one call that returns the pending alerts for an agent name as a list of IData records.
 */
package com.talrero.is.alert;

import com.wm.data.IData;

import java.util.List;

/**
 * The alert framework as the cloud connection sees it: the alerts pending for an edge runtime,
 * to be sent to the cloud with its status.
 */
public interface AlertFrameworkDelegate {

    List<IData> bridgeAlertsWithWMIO(String agentName);
}
