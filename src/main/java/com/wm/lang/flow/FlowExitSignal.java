/*
 * A control-flow exception that carries an exit to its target step; FlowElement.run and FlowLoop
 * read target, failure and iteration to decide where unwinding stops.
 */
package com.wm.lang.flow;

/**
 * Carries an exit step out to the step it leaves. A failure exit makes that
 * step fail with the exit's exception; an iteration exit only ends the
 * current pass of the loop.
 */
class FlowExitSignal extends RuntimeException {
  private static final long serialVersionUID = 1L;

  final FlowElement target;
  final Exception failure;
  final boolean iteration;

  FlowExitSignal(FlowElement target, Exception failure, boolean iteration) {
    // Built with no message, no cause, no suppression and no stack trace, because it is thrown
    // only to transfer control.
    super(null, null, false, false);
    this.target = target;
    this.failure = failure;
    this.iteration = iteration;
  }
}
