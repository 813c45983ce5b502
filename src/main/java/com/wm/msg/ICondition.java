package com.wm.msg;

import com.wm.lang.ns.NSName;

/**
 * A condition of a trigger: the documents it waits for and the service it runs when they arrive.
 */
public interface ICondition {

    String getName();

    NSName getServiceName();
}
