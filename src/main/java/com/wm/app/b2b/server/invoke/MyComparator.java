package com.wm.app.b2b.server.invoke;

import java.util.Comparator;

/**
 * Orders completion listeners by kind, then class name, then identity, so one
 * listener object is held once and listeners of a kind run together.
 */
class MyComparator implements Comparator<IServiceCompletionListener> {
  public int compare(IServiceCompletionListener a, IServiceCompletionListener b) {
    if (a == b)
      return 0;
    // Integer.compare is used rather than subtraction, so extreme priority values cannot overflow.
    if (a.getPriorityID() != b.getPriorityID())
      return Integer.compare(a.getPriorityID(), b.getPriorityID());
    int c = a.getClass().getName().compareTo(b.getClass().getName());
    if (c != 0)
      return c;
    // The last tie-break orders distinct objects of the same kind and class by their identity
    // hash.
    return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
  }
}
