/*
 * Starts a background thread that waits for the Integration Server to come up and then registers
 * the subsystem MBeans once, using a Service from ServiceFactory. The thread checks once a second
 * and exits without registering if the server begins shutting down first.
 */
package com.talrero.is.jmx.subsystems;

import com.talrero.is.jmx.core.Service;
import com.talrero.is.jmx.core.impl.ServiceFactory;
import com.talrero.is.jmx.subsystems.internal.ISSubsystemsRegistry;
import com.wm.app.b2b.server.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXSubsystemsActivator implements Runnable
  {

    private final static Logger LOG = LoggerFactory.getLogger(JMXSubsystemsActivator.class);

    /**
     * Returns at once; a failure to create or start the thread is printed and not rethrown.
     */
    public static void start()
      {
        try
          {
            Thread thread = new Thread(new JMXSubsystemsActivator());
            thread.start();
          }
        catch (Exception exception)
          {
            exception.printStackTrace();
          }
      }

    private void registerSubsystems()
      {

        if (LOG.isInfoEnabled())
          {

          }

        try
          {

            Service service = ServiceFactory.create();

            if (service == null)
              throw new IllegalStateException("The Service com.talrero.is.jmx.core.Service is not available");

            // package mbeans
            ISSubsystemsRegistry registry = new ISSubsystemsRegistry(service);

            // Any exception during registration is printed, and no retry follows.
            registry.registerSubsystems();

          }
        catch (Exception se)
          {
            se.printStackTrace();
          }
      }

    @Override
    public void run()
      {
        // The shutdown check comes first, so a server that is shutting down is never registered.
        // Interrupts during the sleep are ignored and polling continues.
        while (true)
          {
            if (Server.isShuttingDown())
              break;
            if (Server.isRunning())
              {
                registerSubsystems();
                break;
              }
            try
              {
                Thread.sleep(1000L);
              }
            catch (InterruptedException ie)
              {
              }
          }

      }

  }
