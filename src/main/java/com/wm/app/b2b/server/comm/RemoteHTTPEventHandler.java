package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerHTTPLink;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.event.Event;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds HTTP requests open until a named server event fires, acting as a remote event
 * subscription. It also tracks the sockets of shutdown subscribers by session so they can be
 * closed.
 */
public class RemoteHTTPEventHandler  implements IMessageHandler
{
  /**
   * Determines whether or not logging is enabled.
   */
  static final boolean log = false;

    private static Hashtable sampleEvents;

    private Hashtable<String,Socket> sockets = new Hashtable<String,Socket>();

    private Map<String,RemoteSubscriber> remoteSubscribers = new ConcurrentHashMap<String,RemoteSubscriber>();

    public RemoteHTTPEventHandler()
    {
        // The sample table is static but is rebuilt by every constructor. Only "SHUTDOWN_EVENT" is
        // recognised; any other name is ignored.
        sampleEvents = new Hashtable(11);
        ShutDownEvent sample = new ShutDownEvent(0);
        sampleEvents.put("SHUTDOWN_EVENT", sample);
    }

  @Override
  public void handleMessage(ILink link, IMessage requestMsg) {
      if(requestMsg!=null) {
            IData body = requestMsg.getData();
            if (body!=null) {
                IDataCursor cr = body.getCursor();
                String eventID = null;
                //Anything in the cursor is basically one of the input
                // parameters to the event's service
                if (cr.first("eventUniqueID")) {
                    eventID = (String) cr.getValue();
                    //check to see if the client is sending us back test
                    //indicating that there was an error notifying the
                    //remote subscriber but we need to unlatch subscriber
                    if(eventID!=null)
                    {
                        RemoteSubscriber remoteSubscriber = remoteSubscribers.remove(eventID);
                        if( remoteSubscriber!=null)
                        {
                           //Resume the thread that is waiting on the event
                            remoteSubscriber.unBlockFromWait();
                        }
                    }
                }
                if (cr.first("EVENT_NAME")) {
                  String eventName = (String) cr.getValue();
                  Event event = (Event)sampleEvents.get(eventName);
                  if(event!=null)
                  {
                      String sessionid = null;
                      if(event instanceof ShutDownEvent && link instanceof ServerHTTPLink)
                      {
                          sessionid = ((ServerHTTPLink)link).getSessionId();
                      }

                      // This call blocks the handling thread in waitForEvent until the event fires
                      // or the subscriber is released.
                      RemoteSubscriber rSubscriber = new RemoteSubscriber(eventName,link,(WmMessage)requestMsg,true);
                      EventManager.subscribe(event.getClassName(), rSubscriber);
                      try
                      {
                          Socket sock = InvokeState.getCurrentSocket();
                          // Sockets are recorded only for shutdown subscriptions on a
                          // ServerHTTPLink that has a non-blank session ID, so only those can be
                          // closed by shutdown or unregisterShutdownEvent.
                          if(sessionid!=null && sessionid.trim().length()!=0)
                          {
                              sockets.put(sessionid,sock);
                          }
                          //The following block is for detecting when the
                          //socket is closed while waiting for the event.
                          HTTPSocketMonitor sm = new HTTPSocketMonitor(link,sock,event,rSubscriber);

                          Thread t = new Thread(sm,"webM RemoteHTTPEventHandler HTTPSocketMonitor");
                          t.start();
                          //only track the remote subscriber when the client
                          // passed an eventID
                          if(eventID!=null)
                          {
                              remoteSubscribers.put(eventID, rSubscriber);
                          }
                          rSubscriber.waitForEvent(event.getClassName());

                          EventManager.unsubscribe(event.getClassName(), rSubscriber.getID());
                          if(eventID!=null)
                          {
                              remoteSubscribers.remove(eventID);
                          }
                          // The monitor is stopped only on normal return; if an exception is
                          // thrown, the catch below skips both this and the unsubscribe.
                          sm.setRunning(false);
                      }
                      catch(Exception e)
                      {
                          //no op
                      }
                  }

                }
            }
        }
    } //handleMessage

    ///////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////

    public void shutdown() {
    // Closes every tracked socket but leaves the map entries in place; a close failure on one
    // socket does not stop the rest.
    Iterator<Socket> iter = this.sockets.values().iterator();
        try
        {
      while (iter.hasNext()) try {
                Socket sock = iter.next();
                sock.close();
            }
            catch (Exception e)
            {
                 //if socket is already been closed, we will end up here, we do nothing.
            }
        }
        catch (Exception e) {
            //if iterator returns exception . do nothing
        }
  }

  public void unregisterShutdownEvent(String sessionId)
    {
        try
      {
          // Removing the entry first means a second call for the same session does nothing.
          Socket s = (Socket)this.sockets.remove(sessionId);
          if(s!=null)
          {
	          // Shutting down the socket's input and output before closing is on by default and
	          // can be turned off with watt.server.httpevent.shut.streams.onclose.
	          boolean shutdownIoStreams = Config.getBooleanProperty(true, "watt.server.httpevent.shut.streams.onclose");
	          if(shutdownIoStreams)
	          {
                  try
	          	{
		          	//we should shutdown the inputstream and outputstream on this socket, no point any more
		          	s.shutdownInput();
		          	s.shutdownOutput();
	          	} catch(Exception e)
	          	{
                    //failing to shut down the streams is only logged; the socket
                    // is closed below regardless.
                    JournalLogger.logDebugPlus(4, 9999, 0, "Error occurred shutting down input/output streams for HTTPEvent socket on port '" + s.getLocalPort() + "': "+e.getMessage());
		        }
		    }
          	s.close();
          }
    }
    catch (IOException ioe) {
        Server.logError(ioe);
    }
  }
}
