package com.wm.app.b2b.server;

import com.talrero.is.net.IPAddressUtil;

import java.net.InetAddress;

// A cluster host with its port, the number of seats it uses and the
// time it was last touched.
public class ClusterHost
{
    ////////////////////////////////////////////////////////////////////////
    // ClusterHost interface
    ////////////////////////////////////////////////////////////////////////
    
    // The constructor
    public ClusterHost(InetAddress host, int port, int used)
    {
        this.host = host;
        this.port = port;
        this.usedSeats = used;
        // Starts the age at zero from construction.
        touch();
    }
    
    public String getHostName()
    {
        // Returns a placeholder when no address is set.
        return host != null ? host.getHostName() : "???";
    }
    
    public InetAddress getHost()
    {
        return host;
    }
    
    public int getPort()
    {
        return port;
    }
    
    public int getUsedSeats()
    {
        return usedSeats;
    }

    /**
     * Does not touch the host; callers call touch() themselves.
     */
    public void setUsedSeats(int val)
    {
        usedSeats = val;
    }

    public void touch()
    {
        lastTouch = System.currentTimeMillis();
    }
    
    // milliseconds since the last touch
    public long age()
    {
        // Example: touched at 1000 ms and read at 4500 ms gives 3500.
        return System.currentTimeMillis() - lastTouch;
    }
    
    public String getKey()
    {
        return null;
    }

    // string representation
    @Override
    public String toString()
    {
        // Throws when host is null, unlike getHostName().
        return "%" + IPAddressUtil.concatHostAndPortString(host.toString(), port) + ":" + usedSeats + "%";
    }
    
    private InetAddress host;
    private int port;
    private int usedSeats;
    private long lastTouch;
}
