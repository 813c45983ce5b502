/*
 * A User built for a container login and marked with source 7, which
 * ILiveContainerUserManager.removeUser checks before releasing it.
 */
package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.User;

public class ILiveContainerUser extends User {

  public ILiveContainerUser(String name) {
    super(name);
    setSource(7);
  }

  @Override
  public String getSourceName() {
    return "iLiveContainer/" + getName();
  }

  @Override
  public String toString() {
    return "UID: " + getName() + ", Members: " + members.keySet();
  }
}
