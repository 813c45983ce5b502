/*
 * Runs a service as a public static Java method that takes an IData. The service's name gives the
 * method, and the recorded java_data class (or else the folder name) gives the class. validate
 * loads that class through the package's class loader, requires the method to be static and then
 * prepares access lists. baseInvoke validates on first use, calls the method on the caller's
 * pipeline and returns that same pipeline.
 */
package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * A Java service: the service "a.b:c" runs the public static method c(IData) of the class a.b,
 * loaded from its package's code.
 */
public class JavaService extends BaseService {

    private Method method;
    private String javaClass;

    protected JavaService(Package pkg, NSName name, Values vals) {
        // The service type is always "java" with subtype "unknown", whatever vals holds.
        super(pkg, name, NSServiceType.create("java", "unknown"));
        setNodeValues(vals);
    }

    public static JavaService create(Package pkg, NSName name, Values vals) {
        if (vals == null) {
            // A missing node definition yields no service, so callers must handle null.
            return null;
        }
        return new JavaService(pkg, name, vals);
    }

    /**
     * The class that holds the service's method: the class its java_data names
     * (as registerService records it), else the service's folder name.
     */
    public String getClassName() {
        // Example: for "a.b:c" with no recorded class, the class is "a.b".
        return javaClass != null ? javaClass : getNSName().getInterfaceName().toString();
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        Values jd = v.getValues("java_data");
        // With no java_data block, or no class in it, javaClass stays null and getClassName falls
        // back to the folder name.
        javaClass = jd == null ? null : jd.getString("class");
    }

    public String getMethodName() {
        return getNSName().getNodeName().toString();
    }

    /** Loads the class and finds the method; the service's lists are taken too. */
    public void validate() throws ServiceSetupException {
        try {
            // The package's own loader is used so that classes shipped in the package are found;
            // the true flag runs the class's static initialisers now.
            Class<?> cls = Class.forName(getClassName(), true, ServerClassLoader.getPackageLoader(getPackageName()));
            // getMethod finds only public methods, inherited ones included, with exactly one IData
            // parameter.
            Method m = cls.getMethod(getMethodName(), IData.class);
            if (!Modifier.isStatic(m.getModifiers())) {
                // A matching instance method is refused here, because baseInvoke calls the method
                // with no target object.
                throw new NoSuchMethodException(getClassName() + "." + getMethodName() + "(IData) is not static");
            }
            method = m;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            // Load and lookup failures are all reported as ServiceSetupException, and method stays
            // null so the next invoke tries again.
            throw new ServiceSetupException(e);
        }
        // Runs only after the method is found, so a service that fails validation gets no access
        // lists from this call.
        initAcl();
    }

    @Override
    public IData baseInvoke(IData pipe) throws Exception {
        if (method == null) {
            // The first call validates lazily; any setup failure reaches the caller as an
            // exception.
            validate();
        }
        try {
            // The method's own return value is ignored: the service works by changing the pipeline
            // in place.
            method.invoke(null, pipe);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception the service itself
            // threw, rethrown as an Exception or an Error.
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
        return pipe;
    }

    @Override
    public Values baseInvoke(Values pipe) throws Exception {
        // Runs the IData version and wraps the resulting pipeline with Values.use.
        return Values.use(baseInvoke((IData) pipe));
    }
}
