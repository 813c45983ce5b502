/*
 * A list of IDataMap records whose toIDataArray hands back each map's own IData, in list order,
 * rather than a copy.
 */
package com.talrero.is.util;

import com.wm.data.IData;

import java.util.ArrayList;

/**
 * A growing list of records, handed on as an IData[].
 */
public class IDataArray extends ArrayList<IDataMap>
{
    private static final long serialVersionUID = 1L;

    public IData[] toIDataArray()
    {
        IData[] array = new IData[size()];
        for (int i = 0; i < array.length; i++)
            array[i] = get(i).getIData();
        return array;
    }
}
