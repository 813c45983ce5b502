/*
 * Trims a service's output pipeline to the top-level keys that match the local names of the fields
 * in its output signature. The filtered result is a new IData holding the same value objects in
 * their original order. When nothing can be matched, the caller's output object is returned
 * untouched.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.util.HashSet;
import java.util.Set;

public class ServiceUtils {
    
    /**
     * Keeps only the output entries named in the service's output signature.
     * Returns the original output if there is no signature or no entry matches.
     */
    public static IData enforceStrictOption(BaseService service, IData output) {
        IData strictOutput = IDataFactory.create();
        
        NSSignature signature = service.getSignature();
        if (signature == null) {
            return output;
        }
        
        NSRecord record = signature.getOutput();
        if (record == null) {
            return output;
        }
        
        NSField[] sigFields = record.getFieldNodes();
        if (sigFields == null) {
            return output;
        }
        
        Set<String> sigFieldNames = new HashSet<String>();
        for (NSField field : sigFields) {
            sigFieldNames.add(field.getNCName());
        }                                   
        
        IDataCursor outputCursor = output.getCursor();
        IDataCursor strictCursor = strictOutput.getCursor();
        boolean hasSig = false;
        // Walks the output in its own order and appends each match after the last inserted entry,
        // so order is kept and repeated keys are all copied.
        while (outputCursor.next()) {
            String key = outputCursor.getKey();
            Object val = outputCursor.getValue();
            if (sigFieldNames.contains(key)) {
                strictCursor.insertAfter(key, val);
                hasSig = true;
            }
        }            
        outputCursor.destroy();
        strictCursor.destroy();
        
        // Signature {a, b} with output {a, c} yields {a}, but output {c} alone yields the original
        // {c}, not an empty record.
        if (hasSig) {
            return strictOutput;
        } else {
            return output;
        }            
    }
}
