/*
 * Queues alerts for delivery. addAlert copies the alert and picks the options of the rule with the
 * alert's name, or else the server-wide options. It counts each failure per rule and alert type
 * and hands every alertOnEvery-th one to a single daemon thread that runs send. send delivers the
 * alert by mail or by invoking a flow service, and it logs any failure, so trouble with an alert
 * never reaches the request that failed.
 */
package com.talrero.is.enterprisegateway.alert;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the alerts of failed gateway filters, on a thread of its own so requests don't wait:
 * by e-mail through the server's mail settings, or to the configured flow service, run as the option's
 * user. The options of the alert's rule apply, or else those of alertOptions.cnf.
 */
public class EnterpriseGatewayAlertProcessor
{
    private static final EnterpriseGatewayAlertProcessor instance = new EnterpriseGatewayAlertProcessor();

    /**
     * One thread sends alerts in the order they were submitted; because it is a daemon it does not
     * keep the JVM alive, so alerts still queued at exit are not sent.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Enterprise Gateway Alerts");
        t.setDaemon(true);
        return t;
    });

    /** Failures counted per rule and alert option, for alertOnEvery. */
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

    public static EnterpriseGatewayAlertProcessor getInstance()
    {
        return instance;
    }

    public void addAlert(EnterpriseGatewayAlert alert) throws CloneNotSupportedException
    {
        // The copy is what gets queued, so the caller may reuse or change its alert while the send
        // is pending.
        final EnterpriseGatewayAlert copy = (EnterpriseGatewayAlert) alert.clone();
        List<EnterpriseGatewayAlertOption> options = null;
        // The loop has no break, so if several rules share the name, the last one's options apply.
        for (EnterpriseGatewayRule rule : EnterpriseGatewayRuleManager.getInstance().getRules())
        {
            if (rule.getName() != null && rule.getName().equals(copy.getRuleName()))
                options = rule.getAlertOption();
        }
        if (options == null || options.isEmpty())
            options = EnterpriseGatewayRuleManager.getInstance().getAlertOptions();
        for (final EnterpriseGatewayAlertOption option : options)
        {
            // Options of the same type on one rule share a counter.
            String key = copy.getRuleName() + "/" + option.getAlertType();
            int count = counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            // With alertOnEvery at 3, failures 1 and 2 send nothing and failure 3 sends; after
            // that, failures 6, 9 and so on send.
            if (count % option.getAlertOnEvery() == 0)
                sender.execute(() -> send(option, copy));
        }
    }

    private void send(EnterpriseGatewayAlertOption option, EnterpriseGatewayAlert alert)
    {
        try
        {
            if (EnterpriseGatewayConstants.EMAIL_ALERT_TYPE.equalsIgnoreCase(option.getAlertType()))
            {
                Server.sendMail(option.getEmailTo(), "Enterprise Gateway alert: " + alert.getRuleName(), alert.toString());
            }
            else if (EnterpriseGatewayConstants.FLOW_SERVICE_ALERT_TYPE.equalsIgnoreCase(option.getAlertType()))
            {
                // The sender thread has no request context; a new state for each send keeps one
                // alert's user from carrying into the next.
                InvokeState.setCurrentState(new InvokeState());
                InvokeState.setCurrentUser(UserManager.getUser(option.getRunAsUser()));
                Service.doInvoke(NSName.create(option.getFlowServiceName()), alert.getIData());
            }
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
    }
}
