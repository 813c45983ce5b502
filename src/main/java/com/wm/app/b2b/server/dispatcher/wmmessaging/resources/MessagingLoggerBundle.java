/*
 * Supplies the messaging logger's texts as an id-to-pattern table that B2BListResourceBundle reads
 * through getContents. Each pattern holds numbered placeholders filled from the caller's
 * arguments.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the messaging clients' entries (MessagingLogger), by the client's own message id:
 * {0} is the alias, {1} the trigger or client, the rest the entry's details.
 */
public class MessagingLoggerBundle extends B2BListResourceBundle
{
  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is an {id, pattern} pair. Placeholders are filled by index, not by position in the
   * text: "474" shows {4} before {3}, so callers must pass arguments in index order.
   */
  static final Object[][] contents = {
    { "100", "Trigger {1} received event {3} (tag {4}) from channel {2} of alias {0}" },
    { "468", "Trigger {1} of alias {0}: consumer {2} reads its cached messages" },
    { "469", "Trigger {1} of alias {0}: consumer {3} received {2} cached messages; outstanding requests: {4}" },
    { "470", "Trigger {1} of alias {0}: consumer {5} took message {3} from {2} (number {4} of the batch)" },
    { "471", "Trigger {1} of alias {0}: consumer {2} found no cached message after {3} messages; outstanding requests: {4}; messages cached: {5}" },
    { "472", "Trigger {1} of alias {0}: consumer {2} waits up to {3} ms for the next message" },
    { "473", "Trigger {1} of alias {0}: consumer {2} received no message within {3} ms after {4} messages" },
    { "474", "Trigger {1} of alias {0}: consumer {4} received message {3} from {2} (message {5} of this run)" } };
}
