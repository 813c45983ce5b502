package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.operations.Terminal;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.lang.ns.AuditableNSNode;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.windowing.WindowConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ProcessingRules encapsulates the configuration of the stream processing logic, including the intermediate and terminal operations, the target operation, and the window configuration.
 */
public class ProcessingRules {
    private String _label;
    private Coder<?> _keyCoder;
    private Coder<?> _valueCoder;

    private WindowConfig _window;

    private List<Intermediate> _intermediateOperations = new LinkedList<>();
    private List<Terminal> _terminalOperations = new LinkedList<>();
    private Target _target;

    private Collect _collectOp;
    private boolean _calcRequested = false;
    private boolean _collectRequested = false;
    private boolean _eventsRequested = true;

    private final Invokable _invokable;

    public Coder<?> getKeyCoder() {
        return _keyCoder;
    }

    public Invokable getInvokable() {
        return _invokable;
    }

    public Coder<?> getValueCoder() {
        return _valueCoder;
    }

    /**
     * Constructs a new ProcessingRules instance with the specified configuration.
     *
     * @param label                    The label for the processing rules
     * @param keyCoder                 The coder used to serialize the key
     * @param valueCoder               The coder used to serialize the value
     * @param window                   The window configuration for the processing rules
     * @param intermediateOperations   The list of intermediate operations to apply
     * @param terminalOperations       The list of terminal operations to apply
     * @param target                   The target operation to perform
     * @param invokable                The invokable that defines how the rules are executed
     */
    public ProcessingRules(String label, Coder<?> keyCoder, Coder<?> valueCoder, WindowConfig window,
                           List<Intermediate> intermediateOperations, List<Terminal> terminalOperations, Target target, Invokable invokable) {
        _label = label;
        _keyCoder = keyCoder;
        _valueCoder = valueCoder;
        _window = window;
        _intermediateOperations = intermediateOperations;
        _terminalOperations = terminalOperations;
        _target = target;
        _invokable = invokable;
    }

    /**
     * Adds an intermediate operation to the list of operations.
     *
     * @param operation The Intermediate operation to add
     */
    public void addIntermediateOperation(Intermediate operation) {
        _intermediateOperations.add(operation);
    }

    /**
     * Returns the list of intermediate operations.
     *
     * @return The list of Intermediate operations in this processing rule
     */
    List<Intermediate> getIntermediateOperations() {
        return _intermediateOperations;
    }

    /**
     * Adds a terminal operation to the list of operations.
     *
     * @param operation The Terminal operation to add
     */
    public void addTerminalOperation(Terminal operation) {
        _terminalOperations.add(operation);
    }

    /**
     * Returns the list of terminal operations.
     *
     * @return The list of Terminal operations in this processing rule
     */
    List<Terminal> getTerminalOperations() {
        return _terminalOperations;
    }

    /**
     * Filters and returns only the calculate operations from the terminal operations.
     *
     * @return List of Calculate operations from the terminal operations
     */
    List<Calculate> getCalculateOperations() {
        List<Terminal> terminalOps = new ArrayList<>(_terminalOperations);
        List<Calculate> calcOps = terminalOps.stream().filter(o -> o.getType() == TerminalConfig.OperationType.CALCULATE).map(o -> (Calculate) o)
                .collect(Collectors.toList());

        return calcOps;
    }

    /**
     * Gets the collect operation from the terminal operations if one exists.
     *
     * @return The Collect operation from the terminal operations, or null if none exists
     */
    Collect getCollectOperation() {
        if (_collectOp == null) {
            // The loop does not stop at the first match, so with several COLLECT operations the
            // last one wins.
            for (Terminal entry : _terminalOperations) {
                if (entry.getType() == TerminalConfig.OperationType.COLLECT) {
                    _collectOp = (Collect) entry;
                }
            }
        }
        return _collectOp;
    }

    /**
     * Sets the target operation for the processing rules.
     *
     * @param target Target operation to set
     */
    public void setTarget(Target target) {
        _target = target;
    }

    /**
     * Returns the target operation for the processing rules.
     *
     * @return The Target operation for this processing rule
     */
    public Target getTarget() {
        return _target;
    }

    /**
     * Returns the window configuration for the processing rules.
     *
     * @return WindowConfig for the processing rules
     */
    public WindowConfig getWindow() {
        return _window;
    }

    /**
     * Sets the window configuration for the processing rules.
     *
     * @param window WindowConfig to set
     */
    public void setWindow(WindowConfig window) {
        _window = window;
    }

    /**
     * Checks if a collect operation has been requested in the processing rules.
     *
     * @return true if a collect operation is present, false otherwise
     */
    public boolean collectRequested() {
        return getCollectOperation() != null;
    }

    /**
     * Checks if any calculate operation is being requested in the processing rules.
     *
     * @return true if any calculate operation is present, false otherwise
     */
    public boolean calcRequested() {
        for (Terminal entry : _terminalOperations) {
            if (entry.getType() == TerminalConfig.OperationType.CALCULATE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether parallel streams should be used for execution.
     *
     * @return true if parallel streams are enabled, false otherwise
     */
    public boolean useParallelStreams() {
        return _invokable.useParallelStreams();
    }

    /**
     * Returns the size of the pool for parallel streams execution.
     *
     * @return The size of the parallel streams pool
     */
    public int getParallelStreamsPoolSize() {
        return _invokable.getParallelStreamsPoolSize();
    }

    /**
     * Gets the session associated with the invokable execution.
     *
     * @return The Session object for the invokable
     */
    public Session getSession() {
        return _invokable.getServerSession();
    }

    /**
     * Returns the name associated with this processing rule.
     *
     * @return The name of the processing rule
     */
    public String getName() {
        return _invokable.getName();
    }

    /**
     * Returns the label associated with this processing rule.
     *
     * @return The label of the processing rule
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Returns the user under whom the invokable will execute.
     *
     * @return The execute user as a String
     */
    public String getExecuteUser() {
        return _invokable.getExecuteUser();
    }

    /**
     * Retrieves the AuditableNSNode for the invokable, which is used to associate it with other services for auditing functionality.
     *
     * @return The AuditableNSNode instance associated with the invokable
     */
    public AuditableNSNode getAuditNSNode() {
        return _invokable;
    }

    /**
     * Validates the processing rules configuration.
     * Currently no validation is implemented.
     */
    public void validate() {
        return;
    }
}
