package com.wm.app.b2b.server.auth;

import com.wm.security.auth.ModuleFactory;

/**
 * The Basic Module Factory.
 */
@Deprecated
public class BasicModuleFactory implements ModuleFactory {

    /**
     * The singular instance of the Basic Module.
     */
    protected com.wm.security.auth.Module _instance = new BasicModule();

    /**
     * Returns the instance of BasicModule.
     */
    public com.wm.security.auth.Module getInstance() {
        // Every call returns the same module object, which is built once when the factory is
        // created.
        return _instance;
    }
}
