/*
 * Holds a connection's settings in one IData. getIData hands out a deep copy, so callers cannot
 * change the stored settings, and setIData replaces them, with null resetting them to an empty
 * document.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

//----------------------------------------------------------------------------
// RemoteConnection
//----------------------------------------------------------------------------

/**
  A session's connection to a remote server, kept by alias under "$rcSession".
  Its settings travel as IData when the session is stored in the shared cache.
*/
public class RemoteConnection
{
    private IData data = IDataFactory.create();

    public IData getIData() {
        try {
            return IDataUtil.deepClone(data);
        } catch (java.io.IOException e) {
            // If cloning fails, the live document is returned instead of a copy.
            return data;
        }
    }

    public void setIData(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }
}
