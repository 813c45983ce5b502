package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.util.JournalLogger;

/**
 * The overall manifestation of the Streaming Subsystem.
 *
 */
public class StreamingSubsystem {

    /**
     * Lazily created in getInstance, which is synchronized so only one instance is ever built.
     */
    private static StreamingSubsystem _singleton;
    private RuntimeConfiguration _runtimeConfiguration;
    private TriggerConfiguration _triggerConfiguration;

    private StreamingSubsystem() {
        // nothing to construct...
    }

    /**
     * Returns the singleton streaming subsystem representation.
     */
    public synchronized static StreamingSubsystem getInstance() {
        if (_singleton == null) {
            _singleton = new StreamingSubsystem();
        }
        return _singleton;

    }
    /**
     * Returns the trigger configuration
     *
     * @return The the current triggers configured, or null if none.
     */
    public TriggerConfiguration getTriggerConfiguration() {
        return _triggerConfiguration;
    }

	/**
	 * Returns the streaming runtime configuration
	 *
	 * @return The the current Streaming runtime configured, or null if none.
	 */
	public RuntimeConfiguration getRuntimeConfiguration() {
		return _runtimeConfiguration;
	}

    /**
     * Initialize (or re-initialize) the Streaming Subsystem, making resources available to clients.
     * 
     * This method may be called multiple times.
     * 
     * @see #shutdown()
     */
    public synchronized void startUp() {
        // Existing configurations are kept across repeated calls, so a restart reuses them instead
        // of replacing them.
        if (_runtimeConfiguration == null) {
            _runtimeConfiguration = new RuntimeConfiguration();
        }
        if (_triggerConfiguration == null) {
            _triggerConfiguration = new TriggerConfiguration(this);
        }
        
        // Resaving runs before startup; a failure is only logged so that streaming still starts.
        try {
            _runtimeConfiguration.resaveConnectionAliases();
        } catch (Exception e) {
            // Streaming still starts up if resaving the aliases fails
            JournalLogger.logWarning(11, 179,
                    new Object[]{e.getMessage()});
        }
    	
        
        _runtimeConfiguration.startup();

    }

    /**
     * Shutdown the streaming subsystem, making the client software available again.
     */
    public void shutdown() {
		// Not synchronized, and throws NullPointerException if startUp has never run, since the
		// runtime configuration is still null.
		_runtimeConfiguration.shutdown();
		
		// The shutdown debug message is logged only when the WmStreaming package is enabled.
		if( PackageManager.isEnabled("WmStreaming") )
            JournalLogger.logDebug(1, 179);		    
    
    }
}
