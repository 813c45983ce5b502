/*
 * Base for StandardMBeans that represent one subsystem with a lifecycle, sending a JMX
 * notification on each transition. Subclasses supply findCurrentState and the doStart, doStop and
 * doResolve hooks. The final start, stop and resolve methods choose what to do from the current
 * state. Each broadcasts a transitional state before its hook and the state found afterwards, even
 * if the hook throws. The broadcaster is created only in getNotificationInfo, so that method must
 * run before listeners are added or any transition broadcasts.
 */
package com.talrero.is.jmx.subsystems.internal;

import com.talrero.osgi.jmx.subsystems.SubsystemMBean;
import com.talrero.osgi.util.jmx.CompositeDataBuilder;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public abstract class AbstractISSubsystemMBean<T extends SubsystemMBean> extends StandardMBean implements SubsystemMBean,
    NotificationBroadcaster
{
    
  /**
   * symbolicName, version, name and subsystemId make up the ObjectName; productId is only returned
   * by its getter.
   */
  private final String symbolicName;
  private final String version;
  private final String name;
  private final String subsystemId;
  private final String productId;

  private NotificationBroadcasterSupport notifications;

  /**
   * Incremented on each broadcast; all callers of broadcast run inside synchronized lifecycle
   * methods.
   */
  private int eventSequenceNumber;

  public AbstractISSubsystemMBean(Class<T> type,
                                   String symbolicName, String version,
                                   String name, String subsystemId,
                                   String productId) throws NotCompliantMBeanException
    {
    // The type is the management interface StandardMBean exposes; this object must implement it.
    super(type);
    this.symbolicName = symbolicName;
    this.version = version;
    this.name = name;
    this.subsystemId = subsystemId;
    this.productId = productId;
    }

  public final ObjectName getObjectName()
    {
    try
      {
      // E.g. symbolicName A, version 1, name N and subsystemId 7 give
      // "com.talrero:type=subsystem,symbolicName=A,version=1,name=N,subsystemId=7". Values are
      // inserted unquoted, so one containing a comma, equals sign, colon, quote, asterisk or
      // question mark ends in the RuntimeException below.
      return new ObjectName(String.format(
        "com.talrero:type=subsystem,symbolicName=%s,version=%s,name=%s,subsystemId=%s",
        this.symbolicName, this.version, this.name, this.subsystemId));
      }
    catch (MalformedObjectNameException e)
      {
      throw new RuntimeException("Unexpected", e);
      }
    }

  @Override
  public final void addNotificationListener(NotificationListener listener,
                                            NotificationFilter filter, 
                                            Object handback)
      throws IllegalArgumentException
    {
    this.notifications.addNotificationListener(listener, filter, handback);
    }

  @Override
  public final void removeNotificationListener(NotificationListener listener)
      throws ListenerNotFoundException
    {
    this.notifications.removeNotificationListener(listener);
    }

  @Override
  public final synchronized MBeanNotificationInfo[] getNotificationInfo()
    {
    if (this.notifications == null)
      {
      // Created lazily here, under the instance lock, with one notification type,
      // "SubsystemEvent".
      this.notifications =
          new NotificationBroadcasterSupport(new MBeanNotificationInfo(new String[]
            { "SubsystemEvent" }, Notification.class.getName(), "SubsystemEvent"));
      }
    return this.notifications.getNotificationInfo();
    }

  public final String getSymbolicName()
    {
    return symbolicName;
    }

  public final String getVersion()
    {
    return version;
    }

  public final synchronized String getState()
    {
    return findCurrentState().toString();
    }

  /**
   * ACTIVE does nothing and INSTALLED resolves first. From INSTALLED, a start sends four
   * notifications: RESOLVING, the state after resolving, STARTING, and the state after starting.
   */
  public final synchronized void start()
    {
    State label = findCurrentState();
    switch (label)
      {
      case ACTIVE:
        return;
      case INSTALLED:
        // No break follows, so execution falls through into activation.
        resolve();
      case RESOLVED:
      case INCONSISTENT:
        activation();
        break;
      default:
        throw new IllegalStateException("Can't start when in state " + label);
      }
    }

  protected abstract void doStart();

  /**
   * Only ACTIVE and INCONSISTENT run doStop; INSTALLED and RESOLVED are already stopped, and other
   * states throw.
   */
  public final synchronized void stop()
    {
    State label = findCurrentState();
    switch (label)
      {
      case ACTIVE:
      case INCONSISTENT:
        broadcast(State.STOPPING);
        try
          {
          doStop();
          }
        finally
          {
          broadcast(findCurrentState());
          }
        break;
      case INSTALLED:
      case RESOLVED:
        break;
      default:
        throw new IllegalStateException("Can't stop when in state " + label);
      }
    }

  protected abstract void doStop();

  /**
   * ACTIVE and RESOLVED are already resolved; INSTALLED and INCONSISTENT run doResolve; other
   * states throw.
   */
  public final synchronized void resolve()
    {
    State state = findCurrentState();
    switch (state)
      {
      case ACTIVE:
      case RESOLVED:
        break;
      case INSTALLED:
      case INCONSISTENT:
        broadcast(State.RESOLVING);
        try
          {
          doResolve();
          }
        finally
          {
          broadcast(findCurrentState());
          }
        break;
      default:
        throw new IllegalStateException("Can't resolve when in state " + state);
      }
    }

  protected abstract void doResolve();

  /**
   * @return the current state of this mbean
   */
  protected abstract State findCurrentState();

  /**
   * Sends a notification whose user data is an EVENT_TYPE composite holding the identity fields
   * and the given state's name.
   */
  private void broadcast(State target)
    {
    Notification notification =
        new Notification("SubsystemEvent", this,
                         eventSequenceNumber++, System.currentTimeMillis());
    notification.setUserData(CompositeDataBuilder.data(EVENT_TYPE)
        .put("SymbolicName", symbolicName).put("Version", version)
        .put("State", target.toString()).put("Name", this.name)
        .put("SubsystemId", this.subsystemId).build());
    this.notifications.sendNotification(notification);
    }

  /**
   * Broadcasts STARTING, runs doStart, then reports the resulting state.
   */
  private void activation()
    {
    broadcast(State.STARTING);
    try
      {
      doStart();
      }
    finally
      {
      broadcast(findCurrentState());
      }
    }

  public final String getName()
    {
    return this.name;
    }

  public final String getSubsystemId()
    {
    return this.subsystemId;
    }

  public final String getProductId()
    {
    return this.productId;
    }
     
}
