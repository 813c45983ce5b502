package com.wm.app.b2b.server;

import com.talrero.is.multipart.MultiPartProcessorUtils;
import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.resources.ContentHandlerExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartCoder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Version of the ContentHandlerFactory that supports per-service content
 * handlers and coders.
 *
 */
public class HandlerFactory_Multipart extends ContentHandlerFactory
{

	private final static ResourceBundle _bundle = BundleUtil
			.getBundle(ServerExceptionBundle.class.getName());

	private static final String MULTIPART_RELATED = "multipart/related";
	/**
	 * Keys keep the case they were registered with, but every lookup compares them ignoring case,
	 * so two names differing only in case count as one service.
	 */
	private final static Map<String, Class> _coders = new HashMap<String, Class>();
	private final static Map<String, Class> _content_handlers = new HashMap<String, Class>();

	/**
	 * Create and return a new content handler for a service invocation. The
	 * service name is used to retrieve the coder associated with the service.
	 */
	public com.wm.app.b2b.server.ContentHandler create()
	{
		// Assumes an invoke state is already bound to this thread; a null state here fails with a
		// NullPointerException.
		InvokeState state = InvokeState.getCurrentState();
		// Get the service name for the current invoke.
		NSService ns = state.getService();
		String service = null;
		if (ns != null)
			service = ns.toString();

		// Use the multipart handler if a coder is registered for the service
		// or the call comes from OpenAPI.
		if (getCoder(service) != null || state.fromOpenAPI())
		{
			// A registered coder alone is enough to choose the multipart handler, even when a
			// content handler is also registered for the service.
			return new ContentHandler_Multipart();
		}
		// A null service name matches no registered key, so it always falls through to the default
		// handler choice.
		return createContentHandler(service);
	}

	/*
	 * Retrieve the content handler for the given service, or return the default
	 * content handler.
	 */
	public static ContentHandler createContentHandler(String serviceName)
			throws ExceptionInInitializerError
	{
		InvokeState state = InvokeState.getCurrentState();
		// Resolution order: a content handler registered for the service wins; otherwise the
		// request headers choose between multipart/related and the default handler.
		Class chandler = getContentHandler(serviceName);
		if (chandler == null)
		{
			// Use the multipart/related handler unless invoked from OpenAPI.
			if(!state.fromOpenAPI() && useMultipartRelatedContentHandler(state))
			{
				return new ContentHandler_MultipartRelated();
			}
			else
			{
				return new ContentHandler_Default();
			}
		}
		// Else return a new content handler instance.
		if (ContentHandler.class.isAssignableFrom(chandler))
		{
			try
			{
				// Each call builds a new instance, so handler classes need an accessible
				// no-argument constructor and should not rely on shared state.
				return (ContentHandler) chandler.newInstance();
			} catch (IllegalAccessException e)
			{
				throw new ExceptionInInitializerError(e.toString());
			} catch (InstantiationException e)
			{
				throw new ExceptionInInitializerError(e.toString());
			}
		}
		// A registered class that does not implement ContentHandler yields null here rather than
		// an error, unlike createCoder, which throws.
		return null;

	}

	/**
	 *
	 * Retrieve the coder object for the given service, or return the default
	 * coder.
	 */
	public static Coder createCoder(String serviceName)
			throws ExceptionInInitializerError
	{
		Class coder = getCoder(serviceName);
		if (coder == null)
		{
			// return default coder
		
			InvokeState iState = InvokeState.getCurrentState();
			// Unlike createContentHandler, this checks for a null invoke state, so it can be
			// called off an invoke thread.
			if(iState !=null && iState.fromOpenAPI())
			{
				return new MultipartCoder();
			}
			return (Coder) new DefaultCoder();
		}
		if (Coder.class.isAssignableFrom(coder))
		{
			try
			{
				return (Coder) coder.newInstance();
			} catch (IllegalAccessException e)
			{
				throw new ExceptionInInitializerError(e.toString());
			} catch (InstantiationException e)
			{
				throw new ExceptionInInitializerError(e.toString());
			}
		} else
		{
			// A registered class that is not a Coder is rejected with a localized message naming
			// that class.
			String message = BundleUtil.getString(_bundle,
					ContentHandlerExceptionBundle.NO_CODER_OBJECT);
			message = MessageFormat.format(message, coder.getName());
			throw new ExceptionInInitializerError(message);
		}
	}

	/*
	 * Retrieve the content handler class for the given service, or return null.
	 */
	private static Class getContentHandler(String serviceName)
	{
		synchronized (_content_handlers)
		{
			// Lookup is a linear scan so that the name can be matched ignoring case; the cost
			// grows with the number of registrations.
			Iterator iterator = _content_handlers.entrySet().iterator();
			Map.Entry<String, Class> entry;
			while (iterator.hasNext())
			{
				entry = (Map.Entry<String, Class>) iterator.next();
				if (entry.getKey().equalsIgnoreCase(serviceName))
					return entry.getValue();
			}
			return null;
		}
	}

	/*
	 * Retrieve the coder class for the given service.
	 */
	private static Class getCoder(String serviceName)
	{
		synchronized (_coders)
		{
			Iterator iterator = _coders.entrySet().iterator();
			Map.Entry<String, Class> entry;

			while (iterator.hasNext())
			{
				entry = (Map.Entry<String, Class>) iterator.next();
				if (entry.getKey().equalsIgnoreCase(serviceName))
					return entry.getValue();
			}
			return null;
		}
	}

	/*
	 * Associate a content handler class (a class that implements
	 * ContentHandler) with the specified service name. Use
	 * removeContentHandler to remove a content handler.
	 *
	 * Only one content handler can be associated with a particular service
	 * name.
	 *
	 * @param serviceName the qualified service name for which the content
	 * handler should be used.
	 *
	 * @param ch the content handler class
	 */
	public static boolean putContentHandler(String serviceName, Class ch)
	{

		synchronized (_content_handlers)
		{
			// The lookup and the put run under one lock, so two threads cannot both register the
			// same name; the inner synchronized call re-enters the same monitor.
			if (getContentHandler(serviceName) == null)
			{
				// A null, empty or blank name still returns true, yet nothing is stored.
				if (!StringExt.isEmpty(serviceName, true))
				{
					_content_handlers.put(serviceName, ch);
					JournalLogger.logDebugPlus(1, 4, 13,
							ch.getName(), serviceName);
				}
				return true;
			} else
			{
				JournalLogger.logDebugPlus(4, 8, 13,
						ch.getName(), serviceName);
				return false;
			}
		}
	}

	/*
	 * Associate a coder class (a class that implements Coder) with the
	 * specified service name. When this content handler factory is asked to
	 * return a coder instance for the specified service, it will create one
	 * from the specified class. Use removeCoder to remove a coder.
	 *
	 * Only one coder can be associated with a particular service name.
	 *
	 * @param serviceName the qualified service name for which the coder should
	 * be used.
	 *
	 * @param coder the coder class
	 */
	public static boolean putCoder(String serviceName, Class coder)
	{
		synchronized (_coders)
		{
			// The duplicate check ignores case, so "a.b:c" blocks a later "A.B:C".
			if (getCoder(serviceName) == null)
			{
				if (!StringExt.isEmpty(serviceName, true))
				{
					_coders.put(serviceName, coder);
					JournalLogger.logDebugPlus(1, 6, 13,
							coder.getName(), serviceName);
				}
				return true;
			} else
			{
				JournalLogger.logDebugPlus(4, 10, 13,
						coder.getName(), serviceName);
				return false;
			}
		}
	}

	/**
	 * Remove the content handler object associated with the specified service
	 * name.
	 *
	 * @param serviceName the qualified service name for which the content
	 * handler should be removed.
	 */
	public static boolean removeContentHandler(String serviceName)
	{
		synchronized (_content_handlers)
		{
			// Unlike lookup, containsKey is case sensitive, so removal needs the name exactly as
			// it was registered.
			if (_content_handlers.containsKey(serviceName))
			{
				if (!StringExt.isEmpty(serviceName, true))
				{
					_content_handlers.remove(serviceName);
					JournalLogger.logDebugPlus(1, 5, 13,
							serviceName);
				}
				return true;
			} else
			{
				JournalLogger.logDebugPlus(4, 9, 13,
						serviceName);
				return false;
			}
		}
	}

	/**
	 * Remove the coder object associated with the specified service name.
	 *
	 * @param serviceName the qualified service name for which the coder should
	 * be removed.
	 */
	public static boolean removeCoder(String serviceName)
	{
		synchronized (_coders)
		{
			if (_coders.containsKey(serviceName))
			{
				if (!StringExt.isEmpty(serviceName, true))
				{
					_coders.remove(serviceName);
					JournalLogger.logDebugPlus(1, 7, 13, serviceName);
				}
				return true;
			} else
			{
				JournalLogger.logDebugPlus(4, 11, 13, serviceName);
				return false;
			}
		}
	}

	protected static boolean useMultipartRelatedContentHandler(
			InvokeState state)
	{
		// A null protocol info here fails with a NullPointerException; the "Req_Header" property
		// is expected to hold an HttpHeader.
		ProtocolInfoIf httpstate = state.getProtocolInfoIf();
		HttpHeader requestHeaderProtocolProperty = (HttpHeader) httpstate
				.getProtocolProperty("Req_Header");
		if (requestHeaderProtocolProperty == null)
		{
			return false;
		}

		String contentTypeHeader = requestHeaderProtocolProperty
				.getFieldValue("Content-Type");
		// The Content-Type check wins: a multipart/related body whose "type" parameter differs
		// returns false, and the Accept header is not consulted.
		if (StringUtils.isNotEmpty(contentTypeHeader)
				&& contentTypeHeader.toLowerCase().startsWith(MULTIPART_RELATED))
		{
			Map<String, String> headerParams = MultiPartProcessorUtils
					.getCDParams(contentTypeHeader);
			String type = headerParams.get("type");
			if ("application/vnd.softwareag.json+binary"
					.equalsIgnoreCase(type))
			{
				return true;
			}
		}
		else
		{
			// The Accept header is checked only when Content-Type is absent or not
			// multipart/related; a prefix match on the first listed type is enough.
			String acceptHeader = requestHeaderProtocolProperty
					.getFieldValue("Accept");
			if (StringUtils.isNotEmpty(acceptHeader)
					&& acceptHeader.toLowerCase().startsWith(MULTIPART_RELATED))
			{
				return true;
			}
		}
		return false;
	}

}
