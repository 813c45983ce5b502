/*
 * Collects coded errors and warnings during one conversion and packs them into the result IData
 * that the converters return.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a conversion between a document type and an event type found: its errors and warnings,
 * each an IData with errorCode and errorMessage; it succeeded when there are no errors.
 */
public class RecordContext {

    /**
     * Insertion order is kept, so entries come out in the order they were found.
     */
    private final List<IData> errors = new ArrayList<IData>();
    private final List<IData> warnings = new ArrayList<IData>();

    public void addError(String code, LocalizedMessage msg) {
        errors.add(entry(code, msg));
    }

    public void addWarning(String code, LocalizedMessage msg) {
        warnings.add(entry(code, msg));
    }

    /**
     * The message is rendered in the JVM default locale when it is added, so a later locale change
     * does not alter it.
     */
    private static IData entry(String code, LocalizedMessage msg) {
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        IDataUtil.put(c, "errorCode", code);
        IDataUtil.put(c, "errorMessage", msg.getLocalizedMessage(Locale.getDefault()));
        c.destroy();
        return e;
    }

    /**
     * A new array on each call; changing it does not change the lists.
     */
    public IData[] getErrors() {
        return errors.toArray(new IData[0]);
    }

    public IData[] getWarnings() {
        return warnings.toArray(new IData[0]);
    }

    /** isSuccessful, errors and warnings. */
    public IData packageResult() {
        IData result = IDataFactory.create();
        IDataCursor c = result.getCursor();
        // "true" or "false" as a string; warnings never affect it.
        IDataUtil.put(c, "isSuccessful", String.valueOf(errors.isEmpty()));
        IDataUtil.put(c, "errors", getErrors());
        IDataUtil.put(c, "warnings", getWarnings());
        c.destroy();
        return result;
    }
}
