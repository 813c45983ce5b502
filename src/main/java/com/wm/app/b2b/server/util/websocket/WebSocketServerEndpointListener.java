/*
 * Bridges the events of one server WebSocket endpoint to named services. Each callback packs the
 * session id and event data into an IData and invokes the service configured for that event, and
 * does nothing when none is set. A static map shared by all listeners tracks open sessions per
 * endpoint URL. onOpen adds a session to it, and onClosed and onError remove the session after
 * their callback. invoke runs each service as the session's user, or as "Administrator" when the
 * session is flagged, and restores the previous invoke state afterwards.
 */
package com.wm.app.b2b.server.util.websocket;

import com.talrero.is.util.IDataMap;
import com.talrero.is.websocket.api.WmWebSocketListener;
import com.talrero.is.websocket.api.WmWebSocketSession;
import com.talrero.is.websocket.logging.WebSocketLogger;
import com.talrero.is.websocket.resources.WebSocketMsgBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.core.CloseStatus;

public class WebSocketServerEndpointListener implements WmWebSocketListener {
	private String url;
	private NSWebSocketEndpoint.Behaviour behaviour;
	private String onConnect;
	private String onText;
	private String onBinary;
	private String onClose;
	private String onError;
	/**
	 * Each check-then-add or list change is done while synchronized on the map itself, because the
	 * ArrayList values are changed in place and a concurrent map alone would not cover that.
	 */
	private static Map<String, List<WmWebSocketSession>> urlvsSessionsMap = new ConcurrentHashMap<>();

	/**
	 * An unknown URL gives an empty list rather than null.
	 */
	public static Collection<WmWebSocketSession> getServerSessions(String url) {
		synchronized (urlvsSessionsMap) {
			List<WmWebSocketSession> list = urlvsSessionsMap.get(url);
			if (list == null) {
				return Collections.emptyList();
			}
			// A copy taken under the map lock, so callers can iterate it safely.
			return new ArrayList<>(list);
		}
	}

	public WebSocketServerEndpointListener(NSWebSocketEndpoint descriptor) {
		setUrl(descriptor.getUri());
		setBehaviour(descriptor.getBehaviour());
		setOnConnect(descriptor.getOnConnect());
		setOnBinary(descriptor.getOnBinary());
		setOnText(descriptor.getOnText());
		setOnClose(descriptor.getOnClose());
		setOnError(descriptor.getOnError());
	}

	@Override
	public void onOpen(WmWebSocketSession session) {
		// The URL is stored on the session so that removeServerSession can find the right list
		// from the session alone.
		session.put("$$$SERVER_URL$$$", url);
		synchronized (urlvsSessionsMap) {
			List<WmWebSocketSession> sessions = urlvsSessionsMap.get(url);
			if (sessions == null) {
				sessions = new ArrayList<>();
				urlvsSessionsMap.put(url, sessions);
			}
			sessions.add(session);
		}
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		invoke(session, onConnect, dataMap.getIData());
	}

	@Override
	public void onText(WmWebSocketSession session, String message) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("message", message);
		invoke(session, onText, dataMap.getIData());
	}

	@Override
	public void onBinary(WmWebSocketSession session, ByteBuffer message) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("payload", message);
		invoke(session, onBinary, dataMap.getIData());
	}

	@Override
	public void onClosed(WmWebSocketSession session, CloseStatus closeStatus) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("statusCode", closeStatus.getCode());
		dataMap.put("reason", closeStatus.getReason());
		try {
			// The service gets the numeric close code and the reason text from the CloseStatus.
			invoke(session, onClose, dataMap.getIData());
		} finally {
			// Removal runs in finally, so the session leaves the map whatever the close callback
			// does.
			removeServerSession(session);
		}
	}

	@Override
	public void onError(WmWebSocketSession session, Throwable cause) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		// The cause is passed as text from Server.getErrorText, not as the Throwable.
		dataMap.put("cause", Server.getErrorText(cause));
		try {
			invoke(session, onError, dataMap.getIData());
		} finally {
			removeServerSession(session);
		}
	}

	/**
	 * Looks up the list by the URL stored on the session, and when that list becomes empty removes
	 * the entry for this listener's URL.
	 */
	private void removeServerSession(WmWebSocketSession session) {
		synchronized (urlvsSessionsMap) {
			List<WmWebSocketSession> list = urlvsSessionsMap.get(session.get("$$$SERVER_URL$$$"));
			if (list != null) {
				list.remove(session);
				if (list.isEmpty()) {
					urlvsSessionsMap.remove(url);
				}
			}
		}
	}

	/**
	 * A null service name makes every callback a no-op apart from session bookkeeping. Exceptions
	 * from the service are logged and not rethrown, so a failing service never reaches the
	 * WebSocket layer.
	 */
	private void invoke(WmWebSocketSession session, String svcName, IData data) {
		
		if (svcName == null) {
			return;
		}
		String ssnId = session.getSessionId();
    	WebSocketLogger.logDebug(WebSocketMsgBundle.WEBSOCKET_CALLBACK_HANDLER,new Object[] {svcName,ssnId});
		
		InvokeState currentState = InvokeState.getCurrentState();
		User previousUser = currentState != null ? currentState.getUser() : null;
		if(currentState!=null) {
			User user = currentState.getUser();
			if(user!=null) {
				// The name of the thread's current user, if there is one, is recorded on the
				// session before the service runs.
				session.put("$$$USER$$$",user.getName());
			}
		}
		boolean isAdminOperation = false;
		try {
			String executionUser = session.getUser(); 
			if(session.get("$$$ADMIN_OPERATION$$$")!= null) {
				// The stored value is unboxed as a Boolean; a value of another type throws
				// ClassCastException, which the catch below logs.
				isAdminOperation =(boolean)session.get("$$$ADMIN_OPERATION$$$");
			}
			if(isAdminOperation) {
				executionUser = "Administrator";
			}
			InvokeState.setCurrentState(getInvokeState());
			// The service runs as the session's user, or as "Administrator" when the admin flag is
			// true, looked up through UserManager.
			InvokeState.setCurrentUser(UserManager.getUser(executionUser));
			Service.doInvoke(NSName.create(svcName), data);
			
		} catch (Exception e) {
			WebSocketLogger.logError(WebSocketMsgBundle.WEBSOCKET_SERVICE_INVOKE,new Object[] {svcName,e});
		} finally {
			// The original state is put back even when it was null; the previous user is restored
			// only when a state existed to hold it.
			InvokeState.setCurrentState(currentState);
			if (currentState != null) {
				InvokeState.setCurrentUser(previousUser);
			}
		}
	}

	/**
	 * Reuses the thread's current InvokeState and only creates a new one when none is set.
	 */
	private InvokeState getInvokeState() {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null) {
			state = new InvokeState();
		}
		return state;
	}

	public String getUrl() {
		return url;
	}

	public WebSocketServerEndpointListener setUrl(String url) {
		this.url = url;
		return this;
	}

	public NSWebSocketEndpoint.Behaviour getBehaviour() {
		return behaviour;
	}

	public WebSocketServerEndpointListener setBehaviour(NSWebSocketEndpoint.Behaviour behaviour) {
		this.behaviour = behaviour;
		return this;
	}

	public String getOnConnect() {
		return onConnect;
	}

	public WebSocketServerEndpointListener setOnConnect(String onConnect) {
		this.onConnect = onConnect;
		return this;
	}

	public String getOnText() {
		return onText;
	}

	public WebSocketServerEndpointListener setOnText(String onText) {
		this.onText = onText;
		return this;
	}

	public String getOnBinary() {
		return onBinary;
	}

	public WebSocketServerEndpointListener setOnBinary(String onBinary) {
		this.onBinary = onBinary;
		return this;
	}

	public String getOnClose() {
		return onClose;
	}

	public WebSocketServerEndpointListener setOnClose(String onClose) {
		this.onClose = onClose;
		return this;
	}

	public String getOnError() {
		return onError;
	}

	public WebSocketServerEndpointListener setOnError(String onError) {
		this.onError = onError;
		return this;
	}

}
