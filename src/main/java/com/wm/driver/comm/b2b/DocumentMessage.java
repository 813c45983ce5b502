package com.wm.driver.comm.b2b;

/**
 * A message that asks for a document (a page of a package) instead of a service; its content
 * type tells how its data is coded.
 */
public class DocumentMessage extends WmMessage {
}
