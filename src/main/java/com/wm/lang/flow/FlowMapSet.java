/*
 * Sets a constant value into the pipeline. getInput decodes the value from the step's data on
 * first use and caches it. invoke writes it at the field path after optional global-variable and
 * pipeline-variable substitution, which changes only String and String[] values. getInputType
 * describes the value as a field type, and substitute works on a copy, so the cached value keeps
 * its markers.
 */
package com.wm.lang.flow;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set value of a map: puts the value held in the step's data (an encoded
 * Values whose "xml" entry is the value) at "field". With overwrite "false"
 * an existing value stays; with globalVariables "true" each %name% of a global
 * variable in a string is replaced by its value, and then with variables "true"
 * each %path% by the pipeline's value.
 */
public class FlowMapSet extends FlowElement {
  /**
   * Non-greedy, so "%a% and %b%" yields two markers, a and b, rather than one spanning both.
   */
  private static final Pattern GLOBAL_VARIABLE = Pattern.compile("%(.*?)%");
  /**
   * The cached value; the decoded flag marks it set, because a decoded value may itself be null.
   */
  private Object input;
  private boolean decoded;

  public FlowMapSet(Values def) {
    super(def);
  }

  public String getField() {
    return def.getString("field");
  }

  public void setField(String field) {
    def.put("field", field);
  }

  public MapWmPathInfo getParsedPath() {
    return MapWmPathInfo.create(getField());
  }

  /** Whether the value names global variables (%name%). */
  public boolean isGlobalVariables() {
    return "true".equalsIgnoreCase(def.getString("globalVariables"));
  }

  /**
   * The type of the value set: a string, document or object field of the
   * dimension the value has, named after the last step of the field path.
   */
  public NSField getInputType() {
    Object v = getInput();
    PipelinePath p = PipelinePath.parse(getField());
    // Named after the path's last step, or "" when there is no path.
    String name = p.isEmpty() ? "" : p.leaf();
    int dim = 0;
    // A null value is typed as a string; a String[][] gives a string field of dimension 2.
    Class<?> c = v == null ? String.class : v.getClass();
    while (c.isArray()) {
      dim++;
      c = c.getComponentType();
    }
    if (IData.class.isAssignableFrom(c))
      return new NSRecord(null, name, dim);
    return new NSField(null, name, String.class.equals(c) ? NSField.FIELD_STRING : NSField.FIELD_OBJECT, dim);
  }

  /** The value set, decoded from the step's data. */
  public synchronized Object getInput() {
    // Synchronized, so concurrent runs of a shared step decode only once and see the cached value.
    if (!decoded) {
      input = decode(def.getString("data"), def.getString("d_enc"));
      decoded = true;
    }
    return input;
  }

  public synchronized void setInput(Object value) {
    input = value;
    decoded = true;
  }

  static Object decode(String data, String enc) {
    if (data == null)
      return null;
    // With a data encoding other than XMLValues, the stored string itself is the value.
    if (enc != null && enc.length() > 0 && !"XMLValues".equalsIgnoreCase(enc))
      return data;
    String xml = data.trim();
    // Text that does not start with "<" is taken as the plain value.
    if (!xml.startsWith("<"))
      return data;
    try {
      IData d = new IDataXMLCoder().decode(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      IDataCursor c = d.getCursor();
      // Only the "xml" entry is the value; a decoded document without it yields null.
      Object v = c.first("xml") ? c.getValue() : null;
      c.destroy();
      return v;
    } catch (Exception e) {
      // Text that fails to decode is kept as a plain string.
      return data;
    }
  }

  protected void invoke(FlowState state) throws Exception {
    PipelinePath field = PipelinePath.parse(getField());
    if (field.isEmpty())
      return;
    IData pipe = state.getPipeline();
    // With overwrite "false", a present value wins; a missing key or a null value is still set.
    if ("false".equalsIgnoreCase(def.getString("overwrite")) && field.get(pipe) != null)
      return;
    Object v = getInput();
    // Global variables are replaced first, so a global variable's value may contain %path% markers
    // that the pipeline pass then replaces.
    if (isGlobalVariables())
      v = substitute(v, FlowMapSet::globalVariables);
    if ("true".equalsIgnoreCase(def.getString("variables")))
      v = substitute(v, state::interpolate);
    field.put(pipe, v);
  }

  private static Object substitute(Object v, UnaryOperator<String> with) {
    if (v instanceof String)
      return with.apply((String) v);
    if (v instanceof String[]) {
      // Works on a clone, so the cached input array keeps its markers for the next run.
      String[] a = ((String[]) v).clone();
      for (int i = 0; i < a.length; i++)
        a[i] = with.apply(a[i]);
      return a;
    }
    // Documents and all other values are set unchanged, with no substitution.
    return v;
  }

  /**
   * The text with each %name% of a global variable replaced by its value, the
   * running service's package's own before the server's; other markers stay.
   */
  private static String globalVariables(String text) {
    if (text == null)
      return null;
    NSService svc = InvokeState.getCurrentService();
    // With no current service, or one with no package, pkg is null.
    String pkg = svc == null || svc.getPackage() == null ? null : svc.getPackage().getName();
    Matcher m = GLOBAL_VARIABLE.matcher(text);
    StringBuilder b = new StringBuilder();
    while (m.find()) {
      String value;
      try {
        // Each marker is looked up separately, wrapped as ${name}.
        value = GlobalVariablesManager.getInstance().substituteVariables("${" + m.group(1) + "}", pkg, false);
      } catch (RuntimeException e) {
        // A lookup that throws leaves the marker's original text, percent signs included.
        value = m.group();
      }
      // quoteReplacement keeps $ and \ in values literal: "x%a%y" with a = "$1" gives "x$1y".
      m.appendReplacement(b, Matcher.quoteReplacement(value));
    }
    return m.appendTail(b).toString();
  }
}
