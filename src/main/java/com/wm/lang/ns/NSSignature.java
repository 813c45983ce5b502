/*
 * Pairs a service's input and output documents. create reads them from an IData holding sig_in and
 * sig_out and keeps a copy of that data. getAsData rebuilds the IData from that copy, so keys
 * other than the two documents survive a read followed by a write.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A service's signature: its input and output documents. Its IData form (svc_sig in node.ndf)
 * holds them under sig_in and sig_out.
 */
public class NSSignature {

    public static final String KEY_SIG_IN = "sig_in";
    public static final String KEY_SIG_OUT = "sig_out";

    private NSRecord input;
    private NSRecord output;
    private Values readData;

    public NSSignature(NSRecord input, NSRecord output) {
        this.input = input;
        this.output = output;
    }

    /** Builds a signature from its IData form; null data gives null. */
    public static NSSignature create(Namespace ns, IData data) {
        if (data == null) {
            return null;
        }
        Values v = Values.use(data);
        NSSignature sig = new NSSignature(NSRecord.create(ns, v.getValues(KEY_SIG_IN)),
                NSRecord.create(ns, v.getValues(KEY_SIG_OUT)));
        // The clone keeps any keys besides sig_in and sig_out that came with the stored data, so
        // getAsData can write them back.
        sig.readData = (Values) v.clone();
        return sig;
    }

    public NSRecord getInput() {
        return input;
    }

    public void setInput(NSRecord input) {
        this.input = input;
    }

    public NSRecord getOutput() {
        return output;
    }

    public void setOutput(NSRecord output) {
        this.output = output;
    }

    public IData getAsData() {
        // The copy is cloned again, so building the IData never changes the stored read data. A
        // signature built with the constructor starts from an empty Values.
        Values v = readData == null ? new Values() : (Values) readData.clone();
        if (input != null) {
            v.put(KEY_SIG_IN, input.getAsData());
        } else {
            // A document that is now null is removed from the output, even if the read data held
            // one.
            v.remove(KEY_SIG_IN);
        }
        if (output != null) {
            v.put(KEY_SIG_OUT, output.getAsData());
        } else {
            v.remove(KEY_SIG_OUT);
        }
        return v;
    }

    public Values getValues() {
        return Values.use(getAsData());
    }
}
