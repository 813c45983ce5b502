package com.wm.driver.comm.b2b;

import com.wm.io.comm.ILink;

/**
 * A link that carries WmMessages.
 */
public interface WmLink extends ILink {
}
