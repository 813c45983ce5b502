/*
 * Builds the signature a for-each map works with from the map's own signature. It copies every
 * field and lowers the array named by the for-each by one dimension.
 */
package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * The pipeline the maps of a for-each see: one element of its in-array in
 * place of the array, and one element of its out-array in place of that.
 */
public class ForEachSignature {
  private final FlowMapForEach forEach;
  private final Namespace ns;

  public ForEachSignature(FlowMapForEach forEach, Namespace ns) {
    this.forEach = forEach;
    this.ns = ns;
  }

  public NSSignature getSignature(NSSignature mapSig) {
    NSRecord in = new NSRecord(ns);
    NSRecord out = new NSRecord(ns);
    // Only the first step of each array path is compared with the top-level field names. A null
    // map signature gives empty records.
    element(mapSig == null ? null : mapSig.getInput(), SignatureState.leaf(forEach.getInArray()), in);
    element(mapSig == null ? null : mapSig.getOutput(), SignatureState.leaf(forEach.getOutArray()), out);
    return new NSSignature(in, out);
  }

  private void element(NSRecord from, String name, NSRecord to) {
    if (from == null)
      return;
    for (NSField f : from.getFields()) {
      NSField el = (NSField) f.deepClone();
      // With in-array "/orders;2;1", the field orders of dimension 1 becomes scalar; the dimension
      // never goes below 0.
      if (name != null && name.equals(f.getName()))
        el.setDimensions(Math.max(0, f.getDimensions() - 1));
      to.addField(el);
    }
  }
}
