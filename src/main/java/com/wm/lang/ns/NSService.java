/*
 * Holds the stored form and the search helpers shared by every service node; subclasses supply the
 * two invoke methods. fromData and toData map the svc_* keys, url_alias, modifiable and originURI
 * onto the fields, each treating a missing or empty entry as its default. The signature feeds both
 * searchFieldInSignature, which looks up or scans the input and output documents, and
 * getDependencies, which lists the specification and the documents the signature refers to.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.wm.data.IData;
import com.wm.lang.ns.search.Item;
import com.wm.util.Values;

/**
 * A service node: something that can be invoked with a pipeline. Its node.ndf form carries
 * svc_type, svc_subtype, svc_sig (the signature) and svc_spec (the specification it follows).
 */
public abstract class NSService extends NSNode {

    public static final NSType TYPE = NSType.create("service");

    public static final String KEY_SVC_TYPE = "svc_type";
    public static final String KEY_SVC_SUBTYPE = "svc_subtype";
    public static final String KEY_SVC_SIG = "svc_sig";
    public static final String KEY_SVC_SPEC = "svc_spec";
    public static final String KEY_IN_VALIDATOR = "svc_in_validator_options";
    public static final String KEY_OUT_VALIDATOR = "svc_out_validator_options";
    public static final String KEY_URL_ALIAS = "url_alias";
    public static final String KEY_MODIFIABLE = "modifiable";

    /** Validator options: validate the pipeline against the signature. */
    public static final int VALIDATE_NONE = 0;
    /**
     * These values go into inputValidatorOptions and outputValidatorOptions; VALIDATE_NONE is the
     * default when the stored form leaves a key out.
     */
    public static final int VALIDATE_DEFAULT = 1;
    public static final int VALIDATE_ALWAYS = 2;

    protected NSServiceType svcType;
    protected NSSignature sig;
    protected NSName specification;
    protected int inputValidatorOptions;
    protected int outputValidatorOptions;
    protected String urlInvokeAlias;
    protected boolean modifiable = true;
    protected String originURI;

    protected NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType svcType) {
        super(ns, pkg, name, TYPE);
        // A null type becomes a new NSServiceType(), whose value is "unknown/unknown", so toData
        // can always read svcType.getType() for a service built this way.
        this.svcType = svcType == null ? new NSServiceType() : svcType;
    }

    public abstract Values invoke(Values input) throws Exception;

    public abstract IData invoke(IData input) throws Exception;

    public NSServiceType getServiceType() {
        return svcType;
    }

    public void setServiceType(NSServiceType svcType) {
        this.svcType = svcType;
    }

    public NSSignature getSignature() {
        return sig;
    }

    public void setSignature(NSSignature sig) {
        this.sig = sig;
    }

    public NSName getSpecification() {
        return specification;
    }

    public void setSpecification(NSName spec) {
        this.specification = spec;
    }

    public int getInputValidatorOptions() {
        return inputValidatorOptions;
    }

    public void setInputValidatorOptions(int opts) {
        this.inputValidatorOptions = opts;
    }

    public int getOutputValidatorOptions() {
        return outputValidatorOptions;
    }

    public void setOutputValidatorOptions(int opts) {
        this.outputValidatorOptions = opts;
    }

    public String getUrlInvokeAlias() {
        return urlInvokeAlias;
    }

    public void setUrlInvokeAlias(String alias) {
        this.urlInvokeAlias = alias;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    /** Which signature an absolute field path names (ServicePathInfo.SIGNATURE_...); null for either. */
    public Integer getRefactorLocationInSignature(String absolutePath) {
        // SIGNATURE_UNKNOWN is turned into null, so callers test for null rather than compare
        // against the constant.
        int t = ServicePathInfo.current().getSignatureType(absolutePath);
        return t == ServicePathInfo.SIGNATURE_UNKNOWN ? null : t;
    }

    /**
     * The fields of the signature that match: with exact, those at the field path (under the
     * document type parentRef when given), else those whose names contain the text. The
     * location picks the input or the output (ServicePathInfo.SIGNATURE_...), null both.
     */
    public Collection<Item> searchFieldInSignature(String text, boolean exact, String parentRef, Integer location) {
        List<Item> items = new ArrayList<>();
        // With no signature or no search text, the result is an empty list, not null.
        if (sig == null || text == null) {
            return items;
        }
        // Index 0 is the input and index 1 the output. A non-null location is compared with this
        // index, so only a location equal to 0 or 1 selects a side; any other value skips both.
        NSRecord[] recs = {sig.getInput(), sig.getOutput()};
        String[] where = {"input", "output"};
        for (int i = 0; i < 2; i++) {
            if (recs[i] == null || (location != null && location != i)) {
                continue;
            }
            if (exact) {
                NSRecord rec = recs[i];
                // With exact search and a parentRef, a side is searched only when its document is
                // an NSRecordRef whose target name, as text, equals parentRef; a plain NSRecord
                // never matches.
                if (parentRef != null && !(rec instanceof NSRecordRef
                        && parentRef.equals(String.valueOf(((NSRecordRef) rec).getTargetName())))) {
                    continue;
                }
                // The exact text is parsed as a field path and resolved inside the side's
                // document. A hit records the text unchanged, not the resolved field.
                if (NSRecordWmPathProcessor.get(rec, WmPathInfo.parsePath(text)) != null) {
                    items.add(new Item(where[i], text));
                }
            } else {
                // The text is lowercased here and each field name in collectFields, so the
                // contains match ignores case. Each side gets a fresh visited set.
                collectFields(recs[i], "", text.toLowerCase(), where[i], items, new HashSet<>());
            }
        }
        return items;
    }

    /** Adds a hit for each field below the document whose name contains the text. */
    private static void collectFields(NSRecord rec, String path, String text, String where, List<Item> items,
            Set<NSRecord> seen) {
        // Set.add returns false for a record already visited, so a document reached twice,
        // including through a cycle, is scanned only once.
        if (!seen.add(rec)) {
            return;
        }
        for (NSField f : rec.getFields()) {
            // Each level appends "/name;type;dimensions", so a nested field's path carries a
            // segment for every ancestor. For example, field id inside record order yields the
            // order segment followed by the id segment.
            String p = path + "/" + f.getName() + ";" + f.getType() + ";" + f.getDimensions();
            // A field with a null name is never a hit, but if it is a record its children are
            // still scanned.
            if (f.getName() != null && f.getName().toLowerCase().contains(text)) {
                items.add(new Item(where, p));
            }
            // The scan keeps descending below a matching record, so both a record and its matching
            // children can be reported.
            if (f instanceof NSRecord) {
                collectFields((NSRecord) f, p, text, where, items, seen);
            }
        }
    }

    /** The signature's documents and the specification. */
    @Override
    public NSReference[] getDependencies() {
        List<NSReference> refs = new ArrayList<>();
        if (specification != null) {
            // The specification is listed first, ahead of the documents from the input and then
            // the output.
            refs.add(new NSReference(specification, null));
        }
        if (sig != null) {
            NSReference.addRecordRefs(refs, sig.getInput());
            NSReference.addRecordRefs(refs, sig.getOutput());
        }
        // An empty result returns the shared REFERENCE_NONE instead of a new empty array.
        return refs.isEmpty() ? NSReference.REFERENCE_NONE : refs.toArray(new NSReference[0]);
    }

    /** The document (URI) the service was generated from. */
    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // Unlike the other keys, svc_type is always written with put, not putOpt or putDflt.
        put(v, KEY_SVC_TYPE, svcType.getType());
        putOpt(v, KEY_SVC_SUBTYPE, svcType.getSubtype());
        putOpt(v, KEY_SVC_SIG, sig == null ? null : sig.getAsData());
        putOpt(v, KEY_SVC_SPEC, specification);
        putDflt(v, KEY_IN_VALIDATOR, inputValidatorOptions, VALIDATE_NONE);
        putDflt(v, KEY_OUT_VALIDATOR, outputValidatorOptions, VALIDATE_NONE);
        putOpt(v, KEY_URL_ALIAS, urlInvokeAlias);
        putDflt(v, KEY_MODIFIABLE, modifiable, true);
        putOpt(v, "originURI", originURI);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        // When svc_type is absent, the type set by the constructor or an earlier load is kept.
        // svc_subtype is read only together with svc_type.
        if (v.get(KEY_SVC_TYPE) != null) {
            svcType = NSServiceType.create(v.getString(KEY_SVC_TYPE), v.getString(KEY_SVC_SUBTYPE));
        }
        // A missing svc_sig leaves the current signature in place rather than clearing it.
        IData s = v.getValues(KEY_SVC_SIG);
        if (s != null) {
            sig = NSSignature.create(ns, s);
        }
        String spec = v.getString(KEY_SVC_SPEC);
        // An empty svc_spec string is treated like an absent one and clears the specification.
        specification = spec == null || spec.length() == 0 ? null : NSName.create(spec);
        // Missing validator entries fall back to VALIDATE_NONE, the same default that toData uses.
        inputValidatorOptions = integer(v.get(KEY_IN_VALIDATOR), VALIDATE_NONE);
        outputValidatorOptions = integer(v.get(KEY_OUT_VALIDATOR), VALIDATE_NONE);
        urlInvokeAlias = v.getString(KEY_URL_ALIAS);
        // A missing modifiable entry reads as true, which matches the default passed to putDflt in
        // toData.
        modifiable = bool(v.get(KEY_MODIFIABLE), true);
        originURI = v.getString("originURI");
    }
}
