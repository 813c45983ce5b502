/*
 * Holds two sets of refused client addresses for the denial of service processors. The denied set
 * is read once from the saved list when the single instance is built, and the file is rewritten
 * each time the set changes. The blocked set lives only in memory; each newly blocked address is
 * handed to the unblock task with the filter's block interval and limit-by setting. isIPAllowed
 * checks both sets and the GLOBALIP entry. isIPTrusted matches an address against a filter's
 * trusted patterns.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayBlockDetails;
import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Keeps the client addresses the denial of service filters refuse: denied ones until an
 * administrator removes them (saved in deniedIPAddressList.cnf), blocked ones until their
 * block interval has passed. GLOBALIP stands for all clients.
 */
public class DoSHandler
{
    private static DoSHandler instance = null;

    /**
     * A TreeSet keeps the addresses sorted, so the saved file and getDeniedIPAddresses list them
     * in order. It is guarded by the instance lock.
     */
    private final Set<String> denied = new TreeSet<String>();

    /**
     * A concurrent set, so removeBlockedIPAddress can change it without taking the instance lock.
     */
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();

    private DoSHandler()
    {
        try
        {
            File file = deniedFile();
            // No file means an empty denied list. A read failure is logged and also leaves the
            // list empty.
            if (EnterpriseGatewayUtil.checkFileExistence(file))
            {
                String[] ips = new IDataMap(new IDataXMLCoder().readFromFile(file)).getAsStringArray(EnterpriseGatewayConstants.DENIED_IP_LIST);
                if (ips != null)
                    java.util.Collections.addAll(denied, ips);
            }
        }
        catch (IOException e)
        {
            Server.logError(e);
        }
    }

    public static synchronized DoSHandler getInstance()
    {
        if (instance == null)
            instance = new DoSHandler();
        return instance;
    }

    private static File deniedFile()
    {
        return new File(Server.getResources().getEnterpriseGatewayDir(), EnterpriseGatewayConstants.DOS_CONFIG_FILENAME);
    }

    /**
     * deny puts the address on the saved denied list; otherwise it is blocked for the filter's
     * block interval.
     */
    public synchronized void addIPAddressToDenyList(DenialOfServiceFilter filter, String ip, boolean deny) throws IOException
    {
        if (deny)
        {
            // add returns false for an address already denied, so a duplicate does not rewrite the
            // file.
            if (denied.add(ip))
                saveDenied();
        }
        else if (blocked.add(ip))
        {
            EnterpriseGatewayUnblockIP.getInstance().unBlockRequest(
                    new EnterpriseGatewayBlockDetails(filter.getBlockInterval(), ip, filter.getLimitBy()));
        }
    }

    public synchronized String[] getDeniedIPAddresses()
    {
        return denied.toArray(new String[0]);
    }

    public synchronized void removeDeniedIPAddress(String ip) throws IOException
    {
        if (denied.remove(ip))
            saveDenied();
    }

    private void saveDenied() throws IOException
    {
        // Writes out the whole current set under the DENIED_IP_LIST key.
        new IDataXMLCoder().writeToFile(deniedFile(),
                IDataMap.of(EnterpriseGatewayConstants.DENIED_IP_LIST, denied.toArray(new String[0])).getIData());
    }

    /** Whether the address is neither denied nor blocked, alone or with all clients. */
    public synchronized boolean isIPAllowed(String ip)
    {
        // A GLOBALIP block refuses every address. The denied set is looked up only for ip itself,
        // so GLOBALIP there does not refuse everyone.
        return !denied.contains(ip) && !blocked.contains(ip) && !blocked.contains(EnterpriseGatewayConstants.GLOBALIP);
    }

    /** Lifts a block; true when the address was blocked. */
    public boolean removeBlockedIPAddress(String ip)
    {
        return blocked.remove(ip);
    }

    /** Whether the address is in the filter's trusted range ('*' matches any text). */
    public boolean isIPTrusted(String ip, DenialOfServiceFilter filter)
    {
        String range = filter.getTrustedIPRange();
        if (ip == null || range == null)
            return false;
        // Entries may be split by commas, whitespace or both: "h1, net.*" gives "h1" and "net.*".
        // The empty entry a leading separator produces is skipped.
        for (String trusted : range.split("[,\\s]+"))
        {
            // Quoting makes every character literal, and each '*' closes and reopens the quote
            // around ".*". So "ab.*" matches "ab.c" and "ab.xyz" but not "abxc", and the whole
            // address must match.
            if (trusted.length() > 0 && Pattern.matches(Pattern.quote(trusted).replace("*", "\\E.*\\Q"), ip))
                return true;
        }
        return false;
    }
}
