/*
 * Counts the requests of all clients together in a sliding window, and refuses a request once the
 * count passes the filter's limit. Requests from trusted addresses are not counted. A request from
 * an address that DoSHandler does not allow is refused without being counted. The window is a
 * queue of arrival times, shared by every caller and guarded by its own lock;
 * decrementInprogressRequestForIP removes one entry when a request has been served. With the
 * action Block, passing the limit blocks GLOBALIP, so DoSHandler refuses every client until that
 * block is lifted.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Limits the requests of all clients together in an interval. Past the limit the request is
 * refused, and with the action Block every client is refused for the block interval.
 */
public class GlobalDoSFilterProcessor implements EnterpriseGatewayFilterProcessor
{
    private static final GlobalDoSFilterProcessor instance = new GlobalDoSFilterProcessor();

    /**
     * Arrival times in milliseconds, oldest first. Every request shares it, and code synchronizes
     * on the queue itself to use it.
     */
    private final ArrayDeque<Long> requestTimes = new ArrayDeque<Long>();

    public static GlobalDoSFilterProcessor getInstance()
    {
        return instance;
    }

    /** A request counted by processFilter has been served; it no longer counts. */
    public void decrementInprogressRequestForIP()
    {
        synchronized (requestTimes)
        {
            // Removes the newest entry. pollLast returns null on an empty queue, so an extra call
            // changes nothing.
            requestTimes.pollLast();
        }
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader, List<MultipartParsedContent.PartContent> partContents) throws EnterpriseGatewayException
    {
        DenialOfServiceFilter dosFilter = (DenialOfServiceFilter) filter;
        String hostAddr = EnterpriseGatewayUtil.getHostAddr(httpState);
        // A trusted address skips both the allow check and the count.
        if (DoSHandler.getInstance().isIPTrusted(hostAddr, dosFilter))
            return;
        String failureMessage = null;
        synchronized (requestTimes)
        {
            // A refused address is not added to the window.
            if (!DoSHandler.getInstance().isIPAllowed(hostAddr))
            {
                failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.506"), new Object[] { hostAddr });
            }
            else
            {
                long now = System.currentTimeMillis();
                // Entries older than the interval are dropped first. Integer division gives whole
                // seconds, so with an interval of 10 an entry 10.9 s old stays and one 11 s old
                // goes.
                while (!requestTimes.isEmpty() && (now - requestTimes.peekFirst()) / 1000 > dosFilter.getMaxRequestInterval())
                    requestTimes.pollFirst();
                requestTimes.addLast(now);
                // The current request is counted before the test, so with a limit of 5 the sixth
                // request in the interval is the first refused. Refused requests stay in the
                // queue.
                if (requestTimes.size() > dosFilter.getMaxRequestsInInterval())
                {
                    failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.7"), new Object[] {
                            MessageFormatter.format(BundleUtil.getString(bundle, "149.14"), new Object[] {
                                    EnterpriseGatewayConstants.GLOBALIP, dosFilter.getMaxRequestsInInterval(), dosFilter.getMaxRequestInterval() }) });
                    if (EnterpriseGatewayConstants.BLOCK.equalsIgnoreCase(dosFilter.getAction()))
                    {
                        try
                        {
                            // deny is false, so GLOBALIP is blocked for the filter's block
                            // interval rather than saved as denied.
                            DoSHandler.getInstance().addIPAddressToDenyList(dosFilter, EnterpriseGatewayConstants.GLOBALIP, false);
                        }
                        catch (IOException e)
                        {
                            throw new EnterpriseGatewayException(e);
                        }
                        JournalLogger.logWarning(9, 149, new Object[] { EnterpriseGatewayConstants.GLOBALIP, dosFilter.getBlockInterval() });
                    }
                }
            }
        }
        // The failure is reported after the lock is released. The exception with the rule's error
        // message then ends the request.
        if (failureMessage != null)
        {
            EnterpriseGatewayUtil.processError(dosFilter, failureMessage, alertConfig);
            throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
        }
    }
}
