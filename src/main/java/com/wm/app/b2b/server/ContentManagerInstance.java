package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContentManagerInstance {
  
  private boolean mutable = true;
  
  private Map<String,ContentHandlerFactory> handlers;
  
  /**
   * Used to map a wildcard in a content-type to a configured content-type.
   * For example, if content-type "foo/*" is supplied, then it will be mapped to
   * an associated configured content-type in this map. The configured content-type
   * should be a key in the content-type handlers map as well.
   * This map does support content-types that are not configured (i.e. key/value pairs
   * where the key is a wildcard for a content-type)
   */
  private Map<String,String> wildcards;
  
  /**
   * This map supports mappings for content-types that are off-brand.
   * Settable via the system property "watt.server.content.type.mappings"
   */
  private Map<String, String> contentMappings;
  
  private static final String DEFAULT_KEY = "$wm_default";
  
  /** Performs a case insensitive check to see if the content-type has a handler.
   * @param mimeType MIME type to check
   * @return true if a ContentHandler is configured for the given content-type.
   */
  public boolean isTypeSupported(String mimeType) {
    for (String k : handlers.keySet()) {
      if (mimeType.equalsIgnoreCase(k)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Finds a mapping for a malformed content type, if one has been configured via
   * the system property "watt.server.content.type.mappings"
   * @param key content-type to lookup in the mapping
   * @return a mapping for the given content-type, or null of none found.
   */
  public String getContentMapping(String key) {
    return contentMappings.get(key);
  }
  
  /**
   * Gets all configured content types.
   * If a modification is needed on the list please use add or remove methods instead.
   * @return unmodifiable view of the configured content types
   */
  public Set<String> getSupportedContentTypes() {
    return Collections.unmodifiableSet(handlers.keySet());
  }
  
  /**
   * Returns a new handler instance of the content type.
   * @par Synposis:
   * Returns a new handler instance of the content type. This method handles
   * content types with wildcards, i.e. "foo/*" will get the same handler as "foo/bar".
   * @param contentType content type to get a handler for
   * @return handler instance
   */
  public ContentHandler getHandler(String contentType) {
    return getHandler(contentType, true);
  }
  
  /**
   * Returns a new handler instance of the content type.
   * @par Synposis:
   * Returns a new handler instance of the content type. This method handles
   * content types with wildcards, i.e. "foo/*" will get the same handler as "foo/bar".
   * @param contentType content type to get a handler for
   * @param useDefault flag to specify if the default handler should be returned
   * when a handler has not been found for the given content-type. 
   * @return handler instance or null if no handler was created.
   */
  public ContentHandler getHandler(String contentType, boolean useDefault) {
    if (contentType == null) {
      throw new IllegalArgumentException("contentType is null");
    }
    
    String charset = null;
    String c = contentType;
    // The charset suffix is matched only in the exact form ";charset=" with no space; 9 is its
    // length. For "text/xml;charset=UTF-8" the charset becomes "UTF-8" and the type "text/xml". A
    // suffix with nothing after it, or at index 0, is left in the type.
    int semicolIdx = c.indexOf(";charset=");
    if ((semicolIdx > 0) && (c.length() > semicolIdx + 9)) {
        charset = c.substring(semicolIdx + 9);
        c = c.substring(0, semicolIdx);
    }
      
    ContentHandler contentHandler = null;
    ContentHandlerFactory factory;
    
    // Mappings are looked up by the lowercased type, but initWildcardMap stores keys as written in
    // the property, so a key with capitals never matches here.
    String cont = contentMappings.get(c.toLowerCase(Locale.getDefault()));
    if (cont == null ) {
      //nothing mapped for the given content, so default to it
      cont = c;
    }
    
    // Handler keys are always stored lowercased by registerHandler, so the lookup lowercases too;
    // the default locale is used on both sides.
    factory = handlers.get(cont.toLowerCase(Locale.getDefault()));
    if (factory != null) {
      contentHandler = factory.create();
    } else {
      
      if (c.contains("*")) {
        String cc = wildcards.get(c);
        if (cc != null) {
          factory = handlers.get(cc.toLowerCase(Locale.getDefault()));
        }
      }
      
      // DEFAULT_KEY is registered by the no-argument constructor, so with useDefault a handler is
      // returned unless it was removed.
      if ((factory == null) && useDefault) {
        factory = handlers.get(DEFAULT_KEY);
      }
      if (factory != null) {
        contentHandler = factory.create();
      }
    }
    
    // The charset is applied only to BaseContentHandler instances; other handlers never see it.
    if (charset != null && contentHandler instanceof BaseContentHandler) {
      BaseContentHandler bch = (BaseContentHandler)contentHandler;
      bch.setCharset(charset);
    }
    
    return contentHandler;
  }
  
  /**
   * Returns the first type that has its own or wildcard handler, never the default; null when none
   * match or the array is empty. A null entry throws IllegalArgumentException.
   */
  public ContentHandler getHandler(String[] contentTypes) {
    ContentHandler ch = null;
    for (String type : contentTypes) {
      ch = getHandler(type, false);
      if (ch != null) {
        break;
      }
    }
    return ch;
  }

  /**
   * True when no handler is registered under exactly this type, even if a wildcard or the default
   * would serve it.
   */
  public boolean isDefault(String contentType) {
    return (handlers.get(contentType.toLowerCase(Locale.getDefault()))==null);
  }

  ContentManagerInstance() {
    handlers = new HashMap<>();
    wildcards = new HashMap<>();
    contentMappings = new HashMap<>();
    mutable = true;
    
    boolean setDefaultContentHandler = true;
    String defaultContentHandler = System.getProperty("watt.server.defaultContentHandler");
    // Only the value "false" in any case turns the default handler off; absent or any other value
    // keeps it on.
    if ("false".equalsIgnoreCase(defaultContentHandler)) {
      setDefaultContentHandler = false;
    }
    
    initWildcardMap();
    ContentManager cm = new ContentManager();
    if (!setDefaultContentHandler) {
      // With the default handler off, both the fallback and "text/html" use the CGI factory and no
      // separate form-urlencoded entry is registered.
      registerHandler(DEFAULT_KEY, cm.new HandlerFactory_CGI());
      registerHandler("text/html", cm.new HandlerFactory_CGI());
    } else {
      registerHandler(DEFAULT_KEY, cm.new HandlerFactory_Default());
      registerHandler("text/html", cm.new HandlerFactory_Default());
      registerHandler("application/x-www-form-urlencoded", cm.new HandlerFactory_CGI());
    }
    registerHandler("text/xml", cm.new HandlerFactory_XML());
    registerHandler("application/xml", cm.new HandlerFactory_XML("application/xml"));
	registerHandler("application/x-wmrpc2", cm.new HandlerFactory_RPC2());
    registerHandler("application/x-wmrpc", cm.new HandlerFactory_RPC());
    registerHandler("application/x-wmrpc-bin", cm.new HandlerFactory_RPC());
	registerHandler("application/x-wmidatabin",cm.new HandlerFactory_IDAT());
	registerHandler("application/json", cm.new HandlerFactory_JSON());
        registerHandler("application/merge-patch+json", cm.new HandlerFactory_JSON());
    ContentHandlerFactory soapFactory =cm.new HandlerFactory_SOAP();
    registerHandler("application/wm-soap", soapFactory); 
    registerHandler("application/soap", soapFactory);
    registerHandler("application/soap+xml", soapFactory);
    ContentHandlerFactory multipartFactory = new HandlerFactory_Multipart();
    registerHandler("multipart/mixed", multipartFactory);
    registerHandler("multipart/related", multipartFactory);
    registerHandler("multipart/form-data", multipartFactory);
  }
  
  /**
   * Copies the maps so the new instance can be changed even if the previous one was made
   * immutable; factories themselves are shared.
   */
  ContentManagerInstance(ContentManagerInstance previous) {
    this.handlers = new HashMap<>(previous.handlers);
    this.wildcards = new HashMap<>(previous.wildcards);
    this.contentMappings = new HashMap<>(previous.contentMappings);
    this.mutable = true;
  }
  
  /**
   * After this call any register or remove throws UnsupportedOperationException from the wrapped
   * maps. Repeated calls do nothing.
   */
  void makeImmutable() {
    if (mutable) {
      handlers = Collections.unmodifiableMap(handlers);
      wildcards = Collections.unmodifiableMap(wildcards);
      contentMappings = Collections.unmodifiableMap(contentMappings);
      mutable = false;
    }
  }

  void registerHandler(String contentType, ContentHandlerFactory factory) {
    handlers.put(contentType.toLowerCase(Locale.getDefault()), factory);
    
    int idx = contentType.indexOf("/");
    if (idx > 0) {
      String root = contentType.substring(0, idx);
      String wildcard = root + "/*";
      wildcards.putIfAbsent(wildcard, contentType);
    }
  }
  
  void removeHandler(String contentType) {
    handlers.remove(contentType.toLowerCase(Locale.getDefault()));
    
    replaceOrRemoveWildcardMapping(contentType);
  }
  
  private void initWildcardMap() {
    String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
    if (mappingString != null) {
      String[] mappings = mappingString.split(",");
      for (String mapping : mappings) {
        String[] pair = mapping.trim().split(" ");
        if (pair.length == 2 && pair[0].contains("/*")) {
          wildcards.put(pair[0], pair[1]);
        } else if (pair.length == 2) {
          contentMappings.put(pair[0], pair[1]);
        } else {
          JournalLogger.logError(2, 13);
          wildcards.clear();
          return;
        }
      }
    }
  }
  
  private void replaceOrRemoveWildcardMapping(String contentType) {
    if (wildcards.containsValue(contentType)) {
      String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
      // Wildcards whose target appears anywhere in the property text are kept, even though the
      // handler was removed.
      if (mappingString == null || !mappingString.contains(contentType)) {
        
        //remove or replace the wildcard mapping
        String root = contentType.substring(0, contentType.indexOf("/"));
        String wildcard = root + "/*";
        // The replacement is whichever same-root handler the HashMap yields first, so the choice
        // is not predictable.
        for (String typeCandidate : handlers.keySet()) {
          int idx = typeCandidate.indexOf("/");
          if (idx > 0) {
            String rootCandidate = typeCandidate.substring(0, idx);
            
            if (rootCandidate.equals(root)) {
              wildcards.put(wildcard, typeCandidate);
              return;
            }
          }
        }
        wildcards.remove(wildcard);
      }
    }
  }
  
}
