/*
 * Publishes a reference data set as an invokable namespace service. The ReferenceData comes either
 * from the constructor or from node values or IData under the $REFERENCE_DATA$ key, and each
 * assignment rebuilds the service signature. The input is a copy of the
 * pub.referenceData.docTypes:matchCriteria record, with its path field limited to the column
 * names. The output is a document list named after the reference data, with one field per column.
 * getNodeValues and getAsData write the ReferenceData back under the same key. baseInvoke hands
 * filtering to wm.server.referencedata:filterDocuments and renames its result.
 */
package com.wm.app.b2b.server.referenceData;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.referencedata.ReferenceData;
import com.wm.util.ValidationException;
import com.wm.util.Values;

public class NSReferenceDataDescriptor extends BaseService {

    /**
     * Shared key for serialising the reference data, so setNodeValues and setFromData read back
     * exactly what getNodeValues and getAsData write.
     */
    public static final String KEY_REFERENCE_DATA = "$REFERENCE_DATA$";

    public static final String KEY_MATCH_CRITERIA = "matchCriteria";

    public static final String KEY_RESULT_DOCS = "resultDocuments";

    public static final String KEY_PATH = "path";

    private ReferenceData referenceData;

    public static final NSServiceType REFERENCE_DATA_NS_SERVICE_TYPE = NSServiceType.create("referenceData", "default");

    /**
     * The reference data, and with it the signature, is only set here if the values carry a
     * $REFERENCE_DATA$ entry.
     */
    public NSReferenceDataDescriptor(com.wm.app.b2b.server.Package pkg, NSName name, Values values) throws Exception {
        this(pkg, name, (ReferenceData) null);
        setNodeValues(values);
    }

    public NSReferenceDataDescriptor(com.wm.app.b2b.server.Package pkg, NSName name, ReferenceData referenceData) throws Exception {
        super(pkg, name, REFERENCE_DATA_NS_SERVICE_TYPE);
        setServiceProperties();
        // With null the signature stays unset until setReferenceData is called.
        if (referenceData != null) {
            setReferenceData(referenceData);
            setComment(referenceData.getDescription());
            setDescription(referenceData.getDescription());
        }
    }

    private void setServiceProperties() {
        setServiceSigtype(-1);
        setInputValidatorOptions(1);
        setOutputValidatorOptions(1);
        setCheckAclsInternally(true);
        initAcl();
    }

    public ReferenceData getReferenceData() {
        return referenceData;
    }

    /**
     * The signature is rebuilt on every assignment, so the argument must be non-null because
     * setReferenceDataSignature reads its name and columns.
     */
    public void setReferenceData(ReferenceData referenceData) {
        this.referenceData = referenceData;
        setReferenceDataSignature();
    }

    private void setReferenceDataSignature() {
        NSRecord documents = new NSRecord(getNamespace(), referenceData.getName(), 1);

        // One field per column, in the order getColumnNames returns them.
        for (String column : referenceData.getColumnNames()) {
            documents.addField(column, 1, 0);
        }

        NSRecord output = new NSRecord(getNamespace());
        output.addField(documents);

        // The copy is edited rather than the registered node, so the path options set below belong
        // to this service's signature only.
        NSRecord matchCriteriaRecord = (NSRecord) Namespace.current()
                .getNode("pub.referenceData.docTypes:matchCriteria").deepClone();

        NSRecord matchCriteria = (NSRecord) matchCriteriaRecord.getFieldByName(KEY_MATCH_CRITERIA);

        NSField pathField = matchCriteria.getFieldByName(KEY_PATH);
        // Limits the path choices to this data set's columns, for example a set with columns code
        // and name offers only those two paths.
        pathField.setStringOptions(referenceData.getColumnNames());

        setSignature(new NSSignature(matchCriteriaRecord, output));
    }

    public void setValues(com.wm.util.Values values) {
        if (values == null) {
            return;
        }

        IData data = values.getIData();
        setFromData(data);
    }

    /**
     * The base class restores the common node properties first. A ValidationException from parsing
     * the reference data is logged, and any earlier reference data and signature stay in place.
     */
    public void setNodeValues(Values val) {
        super.setNodeValues(val);
        if (val == null) {
            return;
        }

        Values referenceDataValues = val.getValues(KEY_REFERENCE_DATA);
        if (referenceDataValues != null) {
            try {
                ReferenceData referenceData = new ReferenceData();
                referenceData.setIData(referenceDataValues.getIData());
                setReferenceData(referenceData);
                setComment(referenceData.getDescription());
                setDescription(referenceData.getDescription());
            } catch (ValidationException e) {
                Server.logError(e);
            }
        }
    }

    /**
     * This is the IData twin of setNodeValues, with the same key and the same logging of
     * validation failures.
     */
    public void setFromData(IData values) {
        super.setFromData(values);

        IDataMap valuesMap = new IDataMap(values);

        IData referenceDataValues = valuesMap.getAsIData(KEY_REFERENCE_DATA);
        if (referenceDataValues != null) {
            try {
                ReferenceData referenceData = new ReferenceData();
                referenceData.setIData(referenceDataValues);
                setReferenceData(referenceData);
                setComment(referenceData.getDescription());
                setDescription(referenceData.getDescription());
            } catch (ValidationException e) {
                Server.logError(e);
            }
        }
    }

    public Values getValues() {
        IData data = getAsData();
        Values retval = Values.use(data);
        return retval;
    }

    public Values getNodeValues() {
        Values nodeValues = super.getNodeValues();
        nodeValues.put(KEY_REFERENCE_DATA, referenceData.getIData());
        return nodeValues;
    }

    public IData getAsData() {
        IData values = super.getAsData();

        IDataMap valuesMap = new IDataMap(values);
        valuesMap.put(KEY_REFERENCE_DATA, referenceData.getIData());
        return valuesMap.getIData();
    }

    public Values baseInvoke(Values in) throws Exception {
        return Values.use(baseInvoke((IData) in));
    }

    /**
     * For reference data named countries, the returned pipeline holds the filtered documents under
     * countries, and neither resultDocuments nor descriptorName remain.
     */
    public IData baseInvoke(IData in) throws Exception {
        IDataMap pipelineMap = new IDataMap(in);
        pipelineMap.put("descriptorName", referenceData.getDescriptorName());

        IData filteredDocuments = Service.doInvoke(NSName.create("wm.server.referencedata", "filterDocuments"),
                pipelineMap.getIData());

        IData[] finalDocuments = IDataUtil.getIDataArray(filteredDocuments.getCursor(), KEY_RESULT_DOCS);

        pipelineMap.put(getReferenceData().getName(), finalDocuments);
        pipelineMap.remove(KEY_RESULT_DOCS);
        pipelineMap.remove("descriptorName");

        // The matchCriteria input is dropped only when a non-empty list was supplied; an empty
        // list is left in the pipeline.
        if (pipelineMap.getAsIDataArray(KEY_MATCH_CRITERIA) != null
                && pipelineMap.getAsIDataArray(KEY_MATCH_CRITERIA).length > 0) {
            pipelineMap.remove(KEY_MATCH_CRITERIA);
        }

        return pipelineMap.getIData();
    }
}
