/*
 * Keeps one naming tree for the whole JVM in the static sorted map TREE and exposes it through
 * standard JNDI. init builds an InitialContext whose factory is MemoryContextFactory, so the root
 * context it uses, and every subcontext a MemoryContext returns, reads and writes the same TREE
 * under its lock. Names are flat slash-joined strings, and a folder exists only as the shared
 * prefix of bound keys. bindToJNDIContext and unbindFromJNDIContext build each full name from
 * BASE_CONTEXT, the subcontext and the alias.
 */
package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The server's own JNDI tree. Objects the server publishes (the JDBC data sources of the JDBC
 * functions, ...) are bound under java:webmethods/&lt;subcontext&gt;/&lt;alias&gt; in a naming
 * context held in this JVM.
 */
public class JNDIContextHelper
{
    public static final String BASE_CONTEXT = "java:webmethods";

    /**
     * Set only after the InitialContext is built, so getJNDIEnvironment returns null before init
     * or after an init that threw.
     */
    private static Hashtable<String, String> _env = null;

    private static Context _ctx = null;

    /** Sets up the environment and the initial context, once. */
    public static synchronized void init() throws NamingException
    {
        // The check runs under the class lock, so a second caller gets the context the first one
        // built.
        if (_ctx != null)
            return;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
        // The InitialContext asks the factory named in env for its default context, a
        // MemoryContext with an empty prefix.
        _ctx = new InitialContext(env);
        _env = env;
    }

    public static Hashtable<String, String> getJNDIEnvironment()
    {
        return _env;
    }

    public static Context getJNDIContext()
    {
        return _ctx;
    }

    /**
     * Binds the object as java:webmethods/&lt;subContext&gt;/&lt;alias&gt;, replacing an earlier
     * binding of that name.
     */
    public static void bindToJNDIContext(String alias, Object obj, String subContext) throws NamingException
    {
        // Binding before init starts the tree on demand.
        if (_ctx == null)
            init();
        // rebind replaces any earlier binding, so publishing the same alias twice keeps only the
        // newer object. For example, subContext "jdbc" and alias "pool" give
        // "java:webmethods/jdbc/pool". A null subContext or alias becomes the text "null" in the
        // name.
        _ctx.rebind(BASE_CONTEXT + "/" + subContext + "/" + alias, obj);
    }

    public static void unbindFromJNDIContext(String alias, String subContext) throws NamingException
    {
        // Before init there is nothing to remove, so the call returns quietly. Unbinding a name
        // that is not bound also passes quietly, because MemoryContext.unbind only removes the key
        // from the map.
        if (_ctx != null)
            _ctx.unbind(BASE_CONTEXT + "/" + subContext + "/" + alias);
    }

    /** Makes the contexts of the JVM-wide tree below. */
    public static class MemoryContextFactory implements InitialContextFactory
    {
        public Context getInitialContext(Hashtable<?, ?> environment)
        {
            // Each call gives a new root object, but all of them share TREE, so what one binds the
            // others see.
            return new MemoryContext("", environment);
        }
    }

    /** The names of the whole tree, bound to their objects, in name order. */
    private static final Map<String, Object> TREE = new TreeMap<String, Object>();

    /**
     * A context on the JVM-wide tree; names are its own prefix plus the name given. A name with
     * bindings below it looks up as a subcontext.
     */
    static class MemoryContext implements Context
    {
        private final String _prefix;

        /**
         * Copied per context, so addToEnvironment on one context leaves the others unchanged.
         */
        private final Hashtable<Object, Object> _ctxEnv;

        MemoryContext(String prefix, Hashtable<?, ?> environment)
        {
            _prefix = prefix;
            _ctxEnv = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
        }

        private String full(String name)
        {
            // Example: prefix "java:webmethods" with name "jdbc/pool" gives
            // "java:webmethods/jdbc/pool". An empty name gives the prefix itself, and the root
            // (empty prefix) uses names unchanged.
            return _prefix.length() == 0 ? name : (name.length() == 0 ? _prefix : _prefix + "/" + name);
        }

        public Object lookup(String name) throws NamingException
        {
            String key = full(name);
            synchronized (TREE)
            {
                // An exact binding wins over the subcontext view when a name both holds an object
                // and has keys below it.
                if (TREE.containsKey(key))
                    return TREE.get(key);
                // Scans every key in the tree, so the cost grows with the size of the tree.
                for (String bound : TREE.keySet())
                {
                    if (bound.startsWith(key + "/"))
                        return new MemoryContext(key, _ctxEnv);
                }
            }
            throw new NameNotFoundException(key);
        }

        public void bind(String name, Object obj) throws NamingException
        {
            synchronized (TREE)
            {
                // The check and the put sit in one synchronized block, so two callers binding the
                // same name cannot both succeed.
                if (TREE.containsKey(full(name)))
                    throw new NameAlreadyBoundException(full(name));
                TREE.put(full(name), obj);
            }
        }

        public void rebind(String name, Object obj)
        {
            synchronized (TREE)
            {
                // No existence check: any earlier object under the name is replaced.
                TREE.put(full(name), obj);
            }
        }

        public void unbind(String name)
        {
            synchronized (TREE)
            {
                // Removes only that exact key. An absent name is ignored, and keys below the name
                // stay in place.
                TREE.remove(full(name));
            }
        }

        public void rename(String oldName, String newName) throws NamingException
        {
            synchronized (TREE)
            {
                // The whole move holds the TREE lock; Java locks are reentrant, so the nested
                // synchronized blocks in lookup, bind and unbind do not block. If newName is
                // already bound, bind throws before unbind runs, and the old binding stays.
                Object obj = lookup(oldName);
                bind(newName, obj);
                unbind(oldName);
            }
        }

        /** The bindings directly below name. */
        private Vector<Binding> children(String name)
        {
            String key = full(name);
            // The root context has an empty prefix and looks at every key; any other context looks
            // at keys that begin with its name followed by a slash.
            String below = key.length() == 0 ? "" : key + "/";
            Vector<Binding> list = new Vector<Binding>();
            synchronized (TREE)
            {
                for (Map.Entry<String, Object> e : TREE.entrySet())
                {
                    if (!e.getKey().startsWith(below))
                        continue;
                    String rest = e.getKey().substring(below.length());
                    // A rest with no slash is a direct binding. Otherwise its first segment names
                    // a subcontext.
                    int slash = rest.indexOf('/');
                    // Because TREE is sorted, keys sharing a prefix are adjacent, so comparing
                    // with the last added binding adds each subcontext only once. Example: below
                    // "java:webmethods/" with keys ".../jdbc/a", ".../jdbc/b" and ".../x" yields a
                    // context "jdbc" once, then the object "x".
                    if (slash < 0)
                        list.add(new Binding(rest, e.getValue()));
                    else if (list.isEmpty() || !list.lastElement().getName().equals(rest.substring(0, slash)))
                        list.add(new Binding(rest.substring(0, slash), new MemoryContext(below + rest.substring(0, slash), _ctxEnv)));
                }
            }
            return list;
        }

        public NamingEnumeration<NameClassPair> list(String name)
        {
            Vector<NameClassPair> pairs = new Vector<NameClassPair>();
            // For a Binding made without a class name, getClassName reports the bound object's
            // class; for subcontexts that is MemoryContext.
            for (Binding b : children(name))
                pairs.add(new NameClassPair(b.getName(), b.getClassName()));
            // The vector is built by this call, so bindings made afterwards do not appear in the
            // enumeration.
            return new VectorEnumeration<NameClassPair>(pairs);
        }

        public NamingEnumeration<Binding> listBindings(String name)
        {
            return new VectorEnumeration<Binding>(children(name));
        }

        public Context createSubcontext(String name)
        {
            // Adds nothing to TREE. A lookup finds the new name only once something is bound below
            // it.
            return new MemoryContext(full(name), _ctxEnv);
        }

        public void destroySubcontext(String name)
        {
            // Removes every key below the name but not a binding at the name itself.
            String below = full(name) + "/";
            synchronized (TREE)
            {
                TREE.keySet().removeIf(k -> k.startsWith(below));
            }
        }

        public Object lookupLink(String name) throws NamingException
        {
            // The tree holds no link objects, so resolving a link is a plain lookup.
            return lookup(name);
        }

        public NameParser getNameParser(String name)
        {
            // Every name is parsed as a CompositeName, whatever context it is asked for.
            return n -> new CompositeName(n);
        }

        public String composeName(String name, String prefix)
        {
            // Example: prefix "a" and name "b" give "a/b"; an empty prefix returns the name
            // unchanged.
            return prefix.length() == 0 ? name : prefix + "/" + name;
        }

        public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
        public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
        public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }
        public void unbind(Name name) { unbind(name.toString()); }
        public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }
        public NamingEnumeration<NameClassPair> list(Name name) { return list(name.toString()); }
        public NamingEnumeration<Binding> listBindings(Name name) { return listBindings(name.toString()); }
        public void destroySubcontext(Name name) { destroySubcontext(name.toString()); }
        public Context createSubcontext(Name name) { return createSubcontext(name.toString()); }
        public Object lookupLink(Name name) throws NamingException { return lookupLink(name.toString()); }
        public NameParser getNameParser(Name name) { return getNameParser(name.toString()); }

        public Name composeName(Name name, Name prefix) throws NamingException
        {
            // prefix is cloned first, because addAll changes the Name it is called on.
            return ((Name) prefix.clone()).addAll(name);
        }

        public Object addToEnvironment(String propName, Object propVal) { return _ctxEnv.put(propName, propVal); }
        public Object removeFromEnvironment(String propName) { return _ctxEnv.remove(propName); }
        /**
         * Returns the live table, so changes the caller makes show up in later calls.
         */
        public Hashtable<?, ?> getEnvironment() { return _ctxEnv; }
        public void close() { }
        public String getNameInNamespace() { return _prefix; }
    }

    static class VectorEnumeration<T> implements NamingEnumeration<T>
    {
        private final Enumeration<T> _e;

        VectorEnumeration(Vector<T> v)
        {
            // Enumerates a vector that no other code holds, so the results cannot change while the
            // caller reads them.
            _e = v.elements();
        }

        public T next() { return _e.nextElement(); }
        public boolean hasMore() { return _e.hasMoreElements(); }
        public void close() { }
        public boolean hasMoreElements() { return _e.hasMoreElements(); }
        public T nextElement() { return _e.nextElement(); }
    }
}
