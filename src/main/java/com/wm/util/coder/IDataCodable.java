/*
 * Lets the coders store an object as the IData it gives and restore it through setIData.
 */
package com.wm.util.coder;

import com.wm.data.IData;

/**
 * An object that the coders write as the IData it gives and rebuild, through its no-argument
 * constructor, from that IData.
 */
public interface IDataCodable {

    IData getIData();

    void setIData(IData data);
}
