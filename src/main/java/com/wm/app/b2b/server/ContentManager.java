package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Handle content type mappings and content handler registration and retrieval.
 *
 */
public class ContentManager
{
	/**
	 * Return an enumeration object for the supported types
	 * @return Enumeration with the list of supported types
	 */
	public static Enumeration<String> getSupportedTypes()
	{
		return new IteratorEnumeration(instance().getSupportedContentTypes().iterator());
	}
	
	/**
	 * @return Returns the global ContentManagerInstance.
	 */
	public static ContentManagerInstance instance()
	{
		// This returns null until init or a registration has run, and callers that use the result
		// directly would then fail.
		return gInstance.get();
	}
	
	/** Initialize the global instance */
	public static void init()
	{
		// Init replaces whatever instance is current with a fresh empty one and ignores the
		// previous one.
		replaceGlobalInstance(shouldBeNull -> new ContentManagerInstance());
	}

	/**
	 * Register a new content handler for the specified content type.
	 * The content handler is created on demand.
	 */
	public static void registerHandler(String contentType, ContentHandlerFactory f)
	{
		replaceGlobalInstance(previous -> {
			// Registrations copy the current instance, so readers keep using the old, unchanged
			// one until the swap succeeds.
			ContentManagerInstance next = new ContentManagerInstance(previous);
			next.registerHandler(contentType, f);
			return next;
		});
	}

	/**
	 * Remove the content handler for the specified content type, if
	 * it exists.
	 */
	public static void removeHandler(String contentType)
	{
		replaceGlobalInstance(previous -> {
			ContentManagerInstance next = new ContentManagerInstance(previous);
			next.removeHandler(contentType);
			return next;
		});
	}

	/**
	 * Get the content mapping associated with the specified mime type.
	 * @param mime the mime type to fetch the content mapping for
	 * @return The mapped type
	 */
	public static String getContentMapping(String mime)
	{
		return instance().getContentMapping(mime);
	}

	/**
	 * Get the content handler associated with the specified mime type.
	 * If there is no mapping available, the default handler is used.
	 */
	public static ContentHandler getHandler(String mime)
	{
		return getHandler(mime, true);
	}
	
	/**
	 * Get the content handler associated with the specified mime type.
	 * If there is no mapping available, the default handler is used
	 * if flag 'useDefault' is true.
	 */
	public static ContentHandler getHandler(String mime, boolean useDefault)
	{
		return instance().getHandler(mime, useDefault);
	}
	
	/**
	 * Get the content handler associated with the specified mime types.
	 */
	public static ContentHandler getHandler(String[] mimeTypes)
	{
		return instance().getHandler(mimeTypes);
	}
	
	/**
	 * Check whether the specified content type is a default type.
	 * 
	 * @param contentType The content type to check. 
	 */
	public static boolean isDefault(String contentType)
	{
		return instance().isDefault(contentType);
	}
	
	/**
	 * Atomically replace the global instance with the result of the
	 * given function, retrying if another thread replaced it meanwhile.
	 */
	static void replaceGlobalInstance(Function<ContentManagerInstance, ContentManagerInstance> modifyMethod) {
		while(true) {
			final ContentManagerInstance previous = instance();
			// modifyMethod may run more than once when the swap loses a race, so it must not have
			// side effects beyond building the new instance.
			final ContentManagerInstance next = modifyMethod.apply(previous);
			// The instance is frozen before it is published, so once shared it is never changed in
			// place.
			next.makeImmutable();
			// compareAndSet compares references, so an update made by another thread in the
			// meantime is never lost; the loop rebuilds from the newer instance.
			if (gInstance.compareAndSet(previous, next)) break;
			Thread.yield();
		}
	}

	/** The global instance. */
	private static final AtomicReference<ContentManagerInstance> gInstance =
			new AtomicReference<ContentManagerInstance>();
	
	/**
	 * Wraps an iterator in a read-only enumeration.
	 */
	private static class IteratorEnumeration implements Enumeration<String> {
	  private Iterator<String> iterator;
	
	  private IteratorEnumeration(Iterator<String> i) {
		    this.iterator = i;
	  }
	
	  public boolean hasMoreElements() {
		    return iterator.hasNext();
	  }
	
	  public String nextElement() {
		    return iterator.next();
	  }
	}
	
	/**
	 * The factory classes are inner classes, so creating one needs an enclosing ContentManager
	 * object.
	 */
	public class HandlerFactory_XML extends ContentHandlerFactory {
		public HandlerFactory_XML()
		{
			// handler for text/xml
			this.contentType = "text/xml";
		}
		public HandlerFactory_XML(String contentType)
		{
			// handler for specified content type
			this.contentType = contentType;
		}
		public ContentHandler create()
		{
			return new ContentHandler_XML(contentType);
		}
		private final String contentType;
	}
	public class HandlerFactory_CGI extends ContentHandlerFactory {
		public ContentHandler create()
		{
			return new ContentHandler_CGI();
		}
	}
	
	public class HandlerFactory_RPC extends ContentHandlerFactory
	{
		public ContentHandler create()
		{
			return (new ContentHandler_RPC());
		}
	}
	
	public class HandlerFactory_RPC2 extends ContentHandlerFactory
	{
		public ContentHandler create()
		{
			return (new ContentHandler_RPC2());
		}
	}
	
	public class HandlerFactory_IDAT extends ContentHandlerFactory
	{
		public ContentHandler create()
		{
			return (new ContentHandler_IDAT());
		}
	}
	
	public class HandlerFactory_SOAP extends ContentHandlerFactory{
		public ContentHandler create(){
			return (new ContentHandler_SOAP());
		}
	}

	public class HandlerFactory_JSON extends ContentHandlerFactory{
		public ContentHandler create(){
			return (new ContentHandler_JSON());
		}
	}

	public class HandlerFactory_Default extends ContentHandlerFactory
	{
		public ContentHandler create()
		{
			return (new ContentHandler_Default());
		}
	}
}
