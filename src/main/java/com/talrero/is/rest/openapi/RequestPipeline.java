/*
 * Declares a class with one build method that takes an IData and returns an IData.
 */
package com.talrero.is.rest.openapi;

import com.wm.data.IData;

public class RequestPipeline {

    public IData build(IData data) {
        return null;
    }
}
