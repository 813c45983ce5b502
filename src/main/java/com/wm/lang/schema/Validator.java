/*
 * Validates an IData against a document type and returns an IData holding isValid and an errors
 * array. validate first offers the whole document to the registered JSON schema validator. Only
 * when that validator does not claim it does checkRecord walk the fields, with checkValue going
 * down through array dimensions and nested documents. Every failure passes through error into one
 * list, and full() stops the walk once the options' error cap is reached. The list is cleared at
 * the start of each validate call.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.lang.schema.json.IJSONSchemaValidator;
import com.wm.lang.schema.json.JsonSchemaValidatorProxy;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks an IData against a document type: each required field must be
 * present; a present field must hold a string, a document or any object as
 * its type says, as a single value, an array or a table as its dimension
 * says; a string with options must be one of them. The result holds isValid
 * and errors (pathName, errorCode, errorMessage).
 */
public class Validator {
  private final IData data;
  private final NSRecord record;
  private final ValidatorOptions options;
  private Locale locale;
  private Namespace namespace;
  private final List<IData> errors = new ArrayList<IData>();

  private Validator(IData data, NSRecord record, ValidatorOptions options) {
    this.data = data;
    this.record = record;
    // Null options fall back to the defaults, whose cap of -1 reports every error.
    this.options = options == null ? getDefaultOptions() : options;
  }

  public static ValidatorOptions getDefaultOptions() {
    return new ValidatorOptions();
  }

  public static Validator create(IData data, NSRecord record, ValidatorOptions options) {
    return new Validator(data, record, options);
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public void setNamespace(Namespace ns) {
    this.namespace = ns;
  }

  public IData validate() throws Exception {
    errors.clear();
    // A null record checks nothing, so the result is valid. When the JSON validator handles the
    // document, the field walk is skipped.
    if (record != null && !checkJson(data, record, ""))
      checkRecord(data, record, "");
    IData result = IDataFactory.create();
    IDataCursor c = result.getCursor();
    // isValid is the string "true" or "false", not a Boolean.
    IDataUtil.put(c, "isValid", String.valueOf(errors.isEmpty()));
    IDataUtil.put(c, "errors", errors.toArray(new IData[0]));
    c.destroy();
    return result;
  }

  private boolean full() {
    // A negative cap never fills. With a cap of 2, the walk stops before the next field, array
    // element or JSON error once two errors are held.
    return options.getMaxErrors() >= 0 && errors.size() >= options.getMaxErrors();
  }

  private void checkRecord(IData doc, NSRecord rec, String path) {
    NSField[] fields = rec.getFields();
    // A document type with no fields, or a null document, adds no errors here.
    if (fields == null || doc == null)
      return;
    IDataCursor c = doc.getCursor();
    try {
      for (NSField f : fields) {
        if (full())
          return;
        String p = path + "/" + f.getName();
        // first places the cursor on the field's key, and present tells an absent key apart from
        // one whose value is null.
        boolean present = c.first(f.getName());
        Object v = present ? c.getValue() : null;
        if (v == null) {
          // An optional field may be absent or null. A nillable one may hold null but must still
          // be present, so a required nillable field that is absent gives VV-001.
          if (!f.isOptional() && !(present && f.isNillable()))
            error(p, "VV-001", "Missing Object");
          continue;
        }
        checkValue(v, f, p, f.getDimensions());
      }
    } finally {
      c.destroy();
    }
  }

  private void checkValue(Object v, NSField f, String p, int dim) {
    // Each dimension peels off one array level. For a table (dimension 2) the value must be an
    // array of arrays, and the element at row 1, column 0 is reported at p[1][0].
    if (dim > 0) {
      if (!(v instanceof Object[])) {
        error(p, "VV-004", "Expected an array");
        return;
      }
      Object[] a = (Object[]) v;
      for (int i = 0; i < a.length && !full(); i++)
        if (a[i] != null)
          checkValue(a[i], f, p + "[" + i + "]", dim - 1);
      return;
    }
    switch (f.getType()) {
    case NSField.FIELD_STRING:
      if (!(v instanceof String)) {
        error(p, "VV-002", "Expected a string");
      } else {
        String[] opts = f.getStringOptions();
        // The content type is checked only for a WmString, and its complaint is reported only when
        // the value passes the options check, so one value gives at most one error.
        String broken = f.getContentType() instanceof WmString ? ((WmString) f.getContentType()).check((String) v) : null;
        if (opts != null && opts.length > 0 && !java.util.Arrays.asList(opts).contains(v))
          error(p, "VV-005", "Value is not one of " + java.util.Arrays.toString(opts));
        else if (broken != null)
          error(p, "VV-006", broken);
      }
      break;
    case NSField.FIELD_RECORD:
    case NSField.FIELD_RECORDREF:
      if (!(v instanceof IData))
        error(p, "VV-003", "Expected a document");
      else if (f instanceof NSRecord && !checkJson((IData) v, (NSRecord) f, p))
        checkRecord((IData) v, (NSRecord) f, p);
      break;
    // Other field types get no check.
    default:
      break;
    }
  }

  /**
   * A document of a JSON document type (a document type node, or a reference to one) is checked
   * against its JSON schema by the validator the server registers with JsonSchemaValidatorProxy;
   * its errors join these under the document's path. False when the document is not one.
   */
  private boolean checkJson(IData doc, NSRecord rec, String path) {
    IJSONSchemaValidator jv = JsonSchemaValidatorProxy.getInstance().getValidator();
    // A reference is looked up by its target's name, and any other record by its own name.
    NSName type = rec instanceof NSRecordRef ? ((NSRecordRef) rec).getTargetName() : rec.getNSName();
    // isJson is asked about a reference field to that type. With no registered validator, or no
    // name, the document falls back to the field walk.
    if (jv == null || type == null || !jv.isJson(new NSField(namespace, type.getFullName(), NSField.FIELD_RECORDREF, NSField.DIM_SCALAR)))
      return false;
    IData pipe = IDataFactory.create();
    IDataCursor c = pipe.getCursor();
    IDataUtil.put(c, "jsonDocument", doc);
    IDataUtil.put(c, "conformsTo", type.getFullName());
    c.destroy();
    IData val = jv.validate(pipe);
    // A null answer still counts as handled: one JSV00 error is added and the field walk is
    // skipped.
    if (val == null) {
      error(path, "JSV00", new LocalizedMessage("com.talrero.is.json.resources.JSONValidatorBundle", "31",
          type.getFullName(), getClass().getClassLoader()).getLocalizedMessage());
      return true;
    }
    c = val.getCursor();
    IData[] errs = IDataUtil.getIDataArray(c, "errors");
    c.destroy();
    for (int i = 0; errs != null && i < errs.length && !full(); i++) {
      IDataCursor e = errs[i].getCursor();
      // Each reported path is the document's path followed by the JSON validator's own, so an
      // error at /id inside a document at /order is reported at /order/id.
      error(path + IDataUtil.getString(e, "pathName"), IDataUtil.getString(e, "errorCode"), IDataUtil.getString(e, "errorMessage"));
      e.destroy();
    }
    return true;
  }

  /**
   * Each error is a new IData holding pathName, errorCode and errorMessage.
   */
  private void error(String path, String code, String msg) {
    IData e = IDataFactory.create();
    IDataCursor c = e.getCursor();
    IDataUtil.put(c, "pathName", path);
    IDataUtil.put(c, "errorCode", code);
    IDataUtil.put(c, "errorMessage", msg);
    c.destroy();
    errors.add(e);
  }
}
