/*
 * Contract for objects that convert themselves to IData and refill themselves from it.
 */
package com.wm.data;

/**
 * An object that can be carried as IData and rebuilt from it.
 */
public interface IDataPortable {

    IData getAsData();

    void setFromData(IData data);
}
