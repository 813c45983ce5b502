/*
 * Captures the port, status, protocol and primary and enabled flags of each server listener when a
 * named event is built. The named constructor stores that list under "portStatusInfo". The
 * no-argument sample carries no data, so getEventData returns null for it and toString returns an
 * empty string.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * An event carrying the status of the server's listeners. State information is
 * gathered when a named event is created.
 */
public class PortStatusEvent extends BaseEvent {
  /**
   * In this pattern "SS" prints the fraction of a second as two digits, which is hundredths of a
   * second.
   */
  private static DateTimeFormatter dateFormat = DateTimeFormatter
          .ofPattern("yyyy/MM/dd HH:mm:ss.SS");
  public IData gEventData;

  public PortStatusEvent() {
    super(new String("sample"));
  }

  public PortStatusEvent(String name) {
    super(name);
    gEventData = IDataFactory.create();
    IDataCursor ic = gEventData.getCursor();
    ic.insertAfter("portStatusInfo", getListenerInfo());
  }

  @Override
  public String toString() {
    if (this.gEventData == null) {
      return "";
    }
    return this.gEventData.toString();
  }

  @Override
  public IData getEventData() {
    return gEventData;
  }

  @Override
  public String getSignature() {
    return "null";
  }

  /**
   * A null listener list gives an empty array. Each record takes its own timestamp, so times can
   * differ slightly between listeners.
   */
  public static IData[] getListenerInfo() {
    ServerListenerIf[] list = ListenerAdmin.listListeners();
    IData[] linfo;
    if(list == null) {
      linfo = new IData[0];
    }else{
      linfo = new IData[list.length];
    }
    for (int i = 0; linfo.length > i; i++) {
      IData ldata = IDataFactory.create();
      IDataCursor lc = ldata.getCursor();
      lc.insertAfter("time", dateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())));
      // Every value is stored as a string: port 5555 becomes "5555", and the flags become "true"
      // or "false".
      lc.insertAfter("port", Integer.toString(list[i].getPort()));
      lc.insertAfter("status", list[i].getStatus());
      lc.insertAfter("protocol", list[i].getProtocol());
      lc.insertAfter("primary", Boolean.toString(list[i].isPrimary()));
      lc.insertAfter("enabled", Boolean.toString(list[i].isEnabled()));
      linfo[i] = ldata;
    }
    return linfo;
  }

}
