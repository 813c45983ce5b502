/*
 * Keeps an in-memory registry of connection aliases, keyed by trimmed name, each holding its own
 * event sources, and keeps every change in step with the alias's package configuration through
 * PkgConfigurationIO. Creating the first alias, or loading a package, runs startup. Startup starts
 * enabled, stopped aliases and schedules one background task. That task switches between a monitor
 * period and a retry period, depending on whether every start attempt succeeded. Four lock objects
 * separately guard cache membership, start attempts, alias and event-source edits, and
 * rescheduling of the background task. Quiesce disables the enabled aliases and records them so
 * resume can re-enable them, and disabling a package removes its aliases from the cache.
 */
package com.wm.app.b2b.server.streaming;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.eventstreaming.loader.ConnectionDefinitionFactory;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.quiesce.handlers.StreamingQuiesceHandler;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class RuntimeConfiguration {

    // One connection alias can have many event sources
    private final HashMap< String, ConnectionAlias > _connectionAliases = new HashMap<>();
    /**
     * Names of the aliases that quiesce disabled; resume re-enables exactly these and then clears
     * the list.
     */
    private final ArrayList< String > _quiescedAliases = new ArrayList<>();
    /**
     * A single thread, so monitor and retry runs never overlap; each reschedule replaces the one
     * task held in _monitorHandle.
     */
    private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The currently scheduled monitor or retry task, or null once it has been cancelled and
     * nothing new was scheduled.
     */
    private ScheduledFuture< ? > _monitorHandle;
    /**
     * Set by startup and cleared by shutdown; while true, further startup calls do nothing.
     */
    private boolean _started = false;
    /**
     * Guards membership of _connectionAliases, the sorted snapshots, startup, and package load or
     * unload.
     */
    private final Object _createAndReadLock = new Object();
    /**
     * Serialises start attempts so the scheduler thread and package loading never start the same
     * aliases at once.
     */
    private final Object _startLock = new Object();
    /**
     * Makes read-check-modify-persist sequences on a single alias atomic against each other.
     */
    private final Object _updateLock = new Object();
    /**
     * Guards _monitorHandle, so cancelling the old task and scheduling the new one happen as one
     * step.
     */
    private final Object _monitorLock = new Object();
    private static final int MONITOR_MODE = 0;
    private static final int RETRY_MODE = 1;
    /**
     * monitorConnectionAliases schedules nothing for this value, so passing it only cancels the
     * current task.
     */
    private static final int CANCEL_MODE = 9;
    private static final String RETRY_PERIOD_PROPERTY = "watt.server.streaming.connection.retryPeriod";
    private static final int RETRY_PERIOD_DEFAULT = 20;
    /**
     * Delay in seconds between retry runs, read once at class load from the server property, with
     * 20 as the default.
     */
    private static final int RETRY_PERIOD =

            Config.getPositiveIntProperty( 

                RETRY_PERIOD_DEFAULT,

                RETRY_PERIOD_PROPERTY );

    private static final String MONITOR_PERIOD_PROPERTY = "watt.server.streaming.connection.monitorPeriod";
    private static final int MONITOR_PERIOD_DEFAULT = 45;
    /**
     * Delay in seconds between monitor runs, read once at class load, with 45 as the default.
     */
    private static final int MONITOR_PERIOD =
            Config.getPositiveIntProperty(
                    MONITOR_PERIOD_DEFAULT,
                    MONITOR_PERIOD_PROPERTY );
    private final static String secEventType = "CONFIGURATION";
    private final static String SUCCESS = "SUCCESS";
    /**
     * Lazily built list of provider names; once built it is returned as-is on every later call.
     */
    private IData[] _availableProviders;


    private static final Object _availableProvidersLock = new Object();

    /**
     * Gets the available providers.
     *
     * @return the available providers
     */
    public IData[] getAvailableProviders() {
        // The list is built on the first call and cached, so providers that become available later
        // are not picked up by this instance.
        synchronized (_availableProvidersLock) {
            if (_availableProviders == null) {
                List< IData > res = new ArrayList<>();
                List< ConnectionDefinition > connectionDefinitions =  ConnectionDefinitionFactory.getAvailableProviders();
                // A null or empty provider list leaves res empty; the resulting zero-length array
                // is non-null, so it is cached too and the lookup is not repeated.
                if(connectionDefinitions != null && !connectionDefinitions.isEmpty()) {
                    // log available connection defs.
                    for(ConnectionDefinition c : connectionDefinitions) {
                        JournalLogger.logInfo(998, 179,
                                "Available Streaming Provider ConnectionDefinition implementation: " + c.getName());
                        // Each provider becomes one IData holding a single "name" entry with the
                        // provider's name.
                        IData aRes = IDataFactory.create();
                        IDataCursor ic = aRes.getCursor();
                        IDataUtil.put(ic, "name", c.getName());
                        res.add(aRes);
                    }
                }
                _availableProviders = res.toArray( new IData[0] );
            }
        }
        return _availableProviders;
    }

    /**
     * Constructs a ConnectionAlias from an IData, validates it and adds it to the cache.
     *
     * @param  data   the IData containing the data
     * @param  type   the connection type
     *
     * @return the new ConnectionAlias
     *
     * @throws Exception if there was a problem creating the ConnectionAlias
     */
    public ConnectionAlias createConnectionAlias(IData data, String type)
            throws Exception {
        // The type is checked before anything is built, because
        // ConnectionAlias.createConnectionAlias needs it to pick the provider.
        if(type == null || type.length() < 1)
            throw new Exception(
                    "Cannot create connection alias: alias type is required");
        ConnectionAlias newAlias =
                ConnectionAlias.createConnectionAlias(
                        data,
                        type);
        // Validation runs before the lock is taken, so an invalid alias never reaches the cache or
        // a package.
        newAlias.validate();
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,
                    "266", SUCCESS, new Object[]{newAlias.getName()});
        }
        synchronized( _createAndReadLock ) {
            // Emptiness is read before the add, so only the call that inserts the very first alias
            // triggers startup.
            boolean isFirstAlias = _connectionAliases.isEmpty();
            // addToCache throws on a duplicate trimmed name before anything is written to the
            // package.
            addToCache( newAlias );
            PkgConfigurationIO.addToPackage( newAlias );
            // Later aliases are not started here; once startup has run, the scheduled monitor or
            // retry run starts any alias that is enabled and stopped.
            if (isFirstAlias) {
                startup();
            }

            // Triggers tied to this alias name are re-registered while the lock is still held, so
            // they find the alias in the cache.
            TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
            if (tc != null) {
                tc.reregisterAssociatedTriggers(newAlias);
            }

        }
        return newAlias;
    }



    /**
     * Concatenates each alias's sorted subjects in alias sort order; for example, alias A with s1
     * and s2 and alias B with s3 give [s1, s2, s3].
     */
    public IData[] getSubjectsAsDataFromAllAliases() throws Exception {
        ConnectionAlias[] aliases = getSortedConnectionAliases();  // use the sorted array
        if( aliases.length < 1 )
            return new IData[0];
        // An empty stream seeds the concatenation so the loop can append to it uniformly.
        Stream<IData> stream = Stream.of( new IData[0] );
        for( ConnectionAlias a : aliases ) {
            IData[] subjects = a.getSortedSubjectsData();  // use the sorted array
            stream = Stream.concat( stream, Arrays.stream( subjects ) );
        }

        return stream.toArray( IData[]::new );
    }



    /**
     * Throws StreamingSubsystemException when the name is blank or unknown, via
     * getConnectionAlias.
     */
    public IData[] getSubjectsAsDataFromAlias( String aliasName )
            throws Exception {
        ConnectionAlias alias = getConnectionAlias( aliasName );
        return alias.getSortedSubjectsData();  // use the sorted array
    }


    /**
     * Looks up the alias first, so an unknown alias name throws before the reference id is
     * consulted.
     */
    public EventSource getSubjectFromAlias( String aliasName, String referenceId )
            throws Exception {
        ConnectionAlias alias = getConnectionAlias( aliasName );
        return alias.getEventSource( referenceId ); 
    }



    /**
     * The duplicate check, the add and the package write all run under _updateLock, so two
     * concurrent adds of one reference id cannot both succeed.
     */
    public void addEventSource( String aliasName, String referenceId, EventSource eventSource )
            throws Exception {
        synchronized( _updateLock ) {
            ConnectionAlias alias = getConnectionAlias( aliasName );
            if(alias.containsEventSource(referenceId)) {
                throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_REF_ID_ALREADY_EXISTS, referenceId);
            }
            alias.addSubject( referenceId, eventSource );
            updateAliasInPackage( alias, alias.getPackage() );
        }
    }



    /**
     * Idempotent add: the same reference id with an equal event source does nothing, a different
     * source throws, and an absent id is added.
     */
    public void addEventSourceIgnoreIfSame( 
            String aliasName, 
            String referenceId, 
            EventSource eventSource )
            throws Exception {

        ConnectionAlias alias = getConnectionAlias( aliasName );
        // This check is made without the lock; addEventSource repeats it under _updateLock, so a
        // concurrent add in between surfaces as EVENT_SOURCE_REF_ID_ALREADY_EXISTS.
        if(alias.containsEventSource(referenceId)) {
            EventSource existingEventSource = alias.getEventSource(referenceId);
            if( !existingEventSource.equals(eventSource) ) {
                throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_ALREADY_EXISTS, referenceId);
            }
        }
        else {
            addEventSource( aliasName, referenceId, eventSource );
        }

    }


    /**
     * Any exception, including a blank or unknown alias name, is reported as false rather than
     * thrown.
     */
    public boolean doesEventSourceExist(String aliasName, String referenceId) {
        try{
            ConnectionAlias alias = getConnectionAlias( aliasName );
            return alias.containsEventSource(referenceId);
        } catch(Exception ignore) {}
        return false;

    }


    public void updateSubjectOnAlias( String aliasName, String referenceId, EventSource subject )
            throws Exception {
        synchronized( _updateLock ) {
            ConnectionAlias alias = getConnectionAlias( aliasName );
            // A reference id that is not present is not added; the alias is still written back to
            // its package below.
            if(alias.containsEventSource(referenceId)) {
                alias.addSubject( referenceId, subject );
            }
            updateAliasInPackage( alias, alias.getPackage() );
        }
    }


    /**
     * The removal and the package rewrite happen under one lock, so readers of the package never
     * see the cache and the file disagree for long.
     */
    public void deleteSubjectFromAlias( String aliasName, String referenceId )
            throws Exception {
        synchronized( _updateLock ) {
            ConnectionAlias alias = getConnectionAlias( aliasName );
            alias.deleteSubject( referenceId );
            updateAliasInPackage( alias, alias.getPackage() );
        }
    }

    /**
     * Updates the selected ConnectionAlias from the IData. You cannot change
     * an alias if it is enabled.
     *
     * @param  aliasName  the connection alias name
     * @param  data       IData containing the data
     *
     * @throws Exception if the connection alias does not exist or the alias is
     *                   enabled.
     */
    public void updateConnectionAlias( String aliasName, IData data)
            throws Exception {
        // Blank names are rejected here with MISSING_REQUIRED_PARAMETER before the lock is taken.
        if( aliasName == null || aliasName.length() < 1 )
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        ConnectionAlias alias;
        String originalDataAsString;
        synchronized( _updateLock ) {
            alias = getConnectionAlias( aliasName );
            // An enabled alias must be disabled before its settings can change; this throws before
            // anything is read or written.
            if( alias.isEnabled() )
                throw new StreamingSubsystemException(StreamingBundle.CANNOT_CHANGE_ENABLED_ALIAS);
            // The prior settings are captured as a string, only for the debug log written after
            // the update.
            originalDataAsString = alias.getAsData(false).toString();
            IDataCursor ic = data.getCursor();
            // Writing package and type into the caller's IData makes both the validation copy and
            // setFromData keep the alias's current values; the caller's data is modified.
            IDataUtil.put(ic, "package", alias.getPackage()); // can't change the package name via this method
            IDataUtil.put(ic, "type", alias.getProviderType()); // can't change the alias type via this method
            ic.destroy();
            // A throwaway alias is built and validated first; if validation throws, the live alias
            // and its package file are untouched.
            ConnectionAlias tmpAlias = ConnectionAlias.createConnectionAlias( data, alias.getProviderType() );
            // validation will throw an exception or pass
            tmpAlias.validate();
            // Captured before setFromData so updateAliasInPackage can tell whether the package
            // changed; with package forced above, the names are compared after the update.
            String originalPkgName = alias.getPackage();
            alias.setFromData(data);
            updateAliasInPackage(alias, originalPkgName);
        }
        // Audit is written only after the update completed without an exception.
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,
                    "268", SUCCESS, new Object[] {alias.getName()});
        }
        // Both the new data and the pre-update snapshot are logged so the change can be compared.
        JournalLogger.logDebug(
                28,
                179,
                new String[]{ alias.getProviderType(), alias.getName(), data.toString(), originalDataAsString } );
    }

    /**
     * Rewrites every alias's package configuration by feeding each alias its own data back through
     * setFromData, in sorted order, under _updateLock.
     */
    public void resaveConnectionAliases() throws Exception {
        synchronized( _updateLock ) {
            ConnectionAlias[] aliases =
                    getSortedConnectionAliases();   // use sorted array for consistency
            for(ConnectionAlias alias : aliases) {
                IData origAliasData = alias.getAsData(false); // the alias data just for resaving
                String originalPkgName = alias.getPackage();
                alias.setFromData(origAliasData);
                updateAliasInPackage(alias, originalPkgName);
            }
        }
    }




    /**
     * Deletes a connection alias from memory and from its package.
     *
     * @param aliasName the name of the connection alias to delete
     *
     * @throws StreamingSubsystemException
     */
    public void deleteConnectionAlias( String aliasName ) throws Exception {
        // Unlike getConnectionAlias, the lookup below runs while holding _createAndReadLock, so
        // removal cannot interleave with a create or package load.
        if( aliasName == null || aliasName.length() < 1 )
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        ConnectionAlias alias;
        synchronized( _createAndReadLock ) {
            alias = _connectionAliases.get( aliasName.trim() );
            if( alias == null )
                throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
            else {
                // The connection is stopped before destroy, and the cache entry is removed before
                // the package entry; if the package removal throws, the alias is already gone from
                // memory and no audit is written.
                if( alias.isEnabled() )
                    alias.disableAndStopConnection();
                alias.destroy();
                _connectionAliases.remove( aliasName.trim() );
                removeAliasFromPackage( alias );
            }
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,
                    "267", SUCCESS, new Object[] {alias.getName()});
        }
    }

    /**
     * Disables and stops a connection alias and persists it to its package.
     *
     * @param aliasName the name of the connection alias to disable
     *
     * @throws StreamingSubsystemException
     */
    public void disableAndStopConnectionAlias( String aliasName ) throws Exception {
        // The alias is disabled and stopped first, then its new state is persisted through the
        // one-argument overload, which does nothing when the alias has no package.
        if( aliasName == null || aliasName.length() < 1 )
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        ConnectionAlias alias;
        synchronized( _createAndReadLock ) {
            alias = getConnectionAlias( aliasName );
            if( alias == null )
                throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
            else {
                alias.disableAndStopConnection();
                updateAliasInPackage( alias );
            }
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,
                    "270", SUCCESS, new Object[] {alias.getName()});
        }
    }

    /**
     * Gets the names of the connection aliases.
     *
     * @return the names of the connection aliases
     */
    public String[] getConnectionAliasList() {
        // Returns names sorted alphabetically, or an empty array when there are none; the copy
        // lets callers iterate without the lock.
        if( _connectionAliases.isEmpty() )
            return new String[0];
        String[] aliasList;
        synchronized( _createAndReadLock ) {
            aliasList = new String[_connectionAliases.size()];
            _connectionAliases.keySet().toArray( aliasList );
            Arrays.sort( aliasList );
        }
        return aliasList;
    }

    /**
     * Gets the ConnectionAlias for a given connectionAliasName.
     *
     * @return the ConnectionAlias
     *
     * @throws StreamingSubsystemException
     */
    public ConnectionAlias getConnectionAlias( String aliasName )
            throws StreamingSubsystemException {
        // Looks up by trimmed name without taking a lock, so " orders " finds "orders"; the
        // not-found error reports the name as passed.
        if( aliasName == null || aliasName.length() < 1 )
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        ConnectionAlias alias = _connectionAliases.get( aliasName.trim() );
        if( alias == null )
            throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
        return alias;
    }


    /**
     * Checks to see if connection alias exists
     *
     * @param aliasName name of the alias
     */
    public boolean doesConnectionAliasExist( String aliasName ) {
        // Blank or null names give false; otherwise the key is matched exactly as given, without
        // trimming.
        if( aliasName == null || aliasName.length() <= 0 )
            return false;

        return _connectionAliases.containsKey( aliasName );
    }

    /**
     * Gets all the connection aliases in a data with key "aliasDataList"
     *    Intended for exposing these connection aliases in a UI
     *
     * @return the data
     */

    public IData getAsData() {
        // Aliases appear in their sort order; each is rendered with getAsData(true), whereas
        // persistence paths in this class use false.
        IData out = IDataFactory.create();
        IDataCursor ic = out.getCursor();
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        IData[] aliasDataAry = new IData[aliases.length];
        for( int i=0; i < aliases.length; i++ ) {
            aliasDataAry[i] = aliases[i].getAsData(true);
        }
        IDataUtil.put( ic, "aliasDataList", aliasDataAry );
        ic.destroy();
        return out;
    }

    /**
     * Not synchronised itself. Callers (createConnectionAlias and processPackage) hold
     * _createAndReadLock.
     */
    void startup() {
        // Only the first call after construction or shutdown does work. If every start succeeds
        // the regular monitor is scheduled, otherwise the retry schedule is used, so a failure at
        // startup is retried after RETRY_PERIOD seconds.
        if( !_started ) {
            JournalLogger.logDebug(998, 179, "Streaming subsystem is starting up");

            if( startConnectionAliases() ) {
                monitorConnectionAliases( MONITOR_MODE );
            }
            else {
                monitorConnectionAliases( RETRY_MODE );
            }
            // Set after scheduling, so a concurrent startup caller holding the same lock cannot
            // schedule a second task.
            _started = true;
            JournalLogger.logDebug(0, 179);
            // A new quiesce handler is registered on each real startup, including one after
            // shutdown.
            QuiesceModeManager.getInstance().registerHandler(new StreamingQuiesceHandler());
        }
    }

    /**
     * The background task is cancelled first so no scheduled run can restart aliases while they
     * are being stopped; a run already executing is not interrupted.
     */
    void shutdown() {
        monitorConnectionAliases( CANCEL_MODE );
        synchronized( _createAndReadLock ) {
            // Aliases are stopped and shut down but stay in the cache; clearing _started lets a
            // later startup run again.
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray( aliases );
            for( ConnectionAlias alias : aliases ) {
                alias.stopConnection();
                alias.shutdown();
            }
            _started = false;
        }
    }

    /**
     * The monitor flag only adds a per-alias debug line; otherwise it behaves like
     * startConnectionAliases.
     */
    private boolean startAndMonitorConnectionAliases() {
        return startConnectionAliases( true );
    }

    private boolean startConnectionAliases() {
        return startConnectionAliases( false );
    }

    /**
     * A null alias array means all cached aliases.
     */
    private boolean startConnectionAliases( boolean monitor ) {
        return startConnectionAliases( monitor, null );
    }

    /** Starts the given aliases, or all of them when none are given. */
    private boolean startConnectionAliases( boolean monitor, ConnectionAlias[] given ) {
        // During server shutdown nothing is started, and true is returned so callers do not switch
        // to the retry schedule.
        if( Server.isShuttingDown() )
            return true;
        boolean isTotalSuccess = true;
        synchronized( _startLock ) {
            // Uses a sorted snapshot, so aliases are started in a stable order and the cache lock
            // is not held while connecting.
            ConnectionAlias[] aliases = given != null ? given :
                getSortedConnectionAliases();  // use sorted array for fewer state change messages, etc.
            // Aliases that are already connected get a chance to recover failed triggers before
            // any new connections are attempted.
            for( ConnectionAlias alias : aliases )
                if( alias.isConnected() )
                    alias.checkForFailedTriggers();
            for( ConnectionAlias alias : aliases ) {
                if( monitor )
                    JournalLogger.logDebugPlus( 
                            4,
                            998,
                            179,
                            new String[] { alias.getName() + " in monitor mode. isEnabled=" + alias.isEnabled() } );
                try {
                    // Only enabled aliases in STOPPED state are started; aliases already STARTING
                    // or in any other state are left alone.
                    if( alias.isEnabled() && alias.getStatus().equals( ConnectionAlias.ConnectionStatus.STOPPED ) )
                        alias.startConnection();
                }
                catch( Exception ex ) {
                    // full error on the first failure, retry notice on the second, warnings afterwards
                    switch( alias.getFailedAttempts( ex ) ) {
                        // Worked sequence: first failure sees 0, stores 1 and logs the error with
                        // its stack trace; second sees 1, stores 2 and logs the retry period;
                        // later failures fall to default and only warn.
                        case 0:
                            alias.setFailedAttempts( 1 );
                            JournalLogger.logError(16, 179, new String[] { alias.getName(), ex.toString() } );
                            Server.logError( ex );
                            break;
                        case 1:
                            alias.setFailedAttempts( 2 );
                            JournalLogger.logError(17, 179, new String[] { alias.getName(), String.valueOf(RETRY_PERIOD), ex.toString() } );
                            break;
                        default:
                            JournalLogger.logWarning(18, 179, new String[] { alias.getName(), ex.toString() } );
                            break;
                    }
                    // One failing alias makes the whole pass false, which makes the caller switch
                    // to or stay on the retry schedule.
                    isTotalSuccess = false;
                    alias.setLastError( ex );
                }
            }
        }
        return isTotalSuccess;
    }


    /**
     * Runs without any of this class's locks; the package is rewritten only if the start does not
     * throw.
     */
    public void enableAndStartConnectionAlias( String aliasName ) throws Exception {
        ConnectionAlias alias = getConnectionAlias( aliasName );
        alias.enableAndStartConnection(); // exceptions percolate up to the caller
        updateAliasInPackage(alias);
    }

    /**
     * Sorted copy taken under the lock using ConnectionAlias's own ordering, so callers can
     * iterate without holding _createAndReadLock.
     */
    private ConnectionAlias[] getSortedConnectionAliases() {
        synchronized( _createAndReadLock ) {
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray( aliases );
            if( aliases.length < 1 )
                return new ConnectionAlias[0];
            Arrays.sort( aliases );
            return aliases;
        }
    }

    /**
     * Keys are trimmed, so "orders " and "orders" collide and the second throws
     * CONNECTION_ALIAS_ALREADY_EXISTS; callers in this class invoke it inside _createAndReadLock.
     */
    private void addToCache( ConnectionAlias alias ) throws Exception {
        if( _connectionAliases.containsKey( alias.getName().trim() ) )
            throw new StreamingSubsystemException( StreamingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName() );
        JournalLogger.logDebugPlus( 
                2,
                25,
                179,
                new String[] { alias.getName() } );
        _connectionAliases.put( alias.getName().trim(), alias );
    }

    /**
     * Replaces the background task. For example, MONITOR_MODE with the default schedules the first
     * run 45 seconds from now and every 45 seconds after each run ends; CANCEL_MODE leaves nothing
     * scheduled.
     */
    private void monitorConnectionAliases( int mode ) {
        synchronized( _monitorLock ) {
            if( _monitorHandle != null ) {
                // cancel(false) lets a run already in progress finish; this matters because the
                // monitor task calls this method from inside its own run to switch modes.
                _monitorHandle.cancel( false );
                _monitorHandle = null;
            }
            if( mode == MONITOR_MODE ) {
                _monitorHandle = _scheduler.scheduleWithFixedDelay( 
                        new ConnectionAliasMonitor( mode ), 
                        MONITOR_PERIOD, 
                        MONITOR_PERIOD, 
                        TimeUnit.SECONDS );
            } else if( mode == RETRY_MODE ) {
                _monitorHandle = _scheduler.scheduleWithFixedDelay( 
                        new ConnectionAliasMonitor( mode ), 
                        RETRY_PERIOD, 
                        RETRY_PERIOD, 
                        TimeUnit.SECONDS );
            }
        }
    }

    public QuiesceAssetHandlerReport quiesceConnectionAliases() {
        ResourceBundle bundle = ResourceBundle.getBundle(
                "com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
                AssetType.STREAMING_CONNECTION_ALIAS, bundle.getString("145.1400"));
        // Names are snapshotted before the lock is taken, so an alias deleted in between reaches
        // the not-found branch and is reported as failed.
        String[] aliasList = getConnectionAliasList();
        if (aliasList.length == 0) {
            JournalLogger.logDebugPlus(1, 1402, 145);
            return report;
        }
        synchronized( _createAndReadLock ) {
            for (String aliasName : aliasList) {
                ConnectionAlias alias;
                try {
                    alias = getConnectionAlias(aliasName);
                } catch (StreamingSubsystemException e) {
                    JournalLogger.logWarning(1403, 145, new Object[]{aliasName, e.getMessage()});
                    report.addFailedAsset(new Asset(aliasName, AssetType.COMMON_MESSAGING_ALIAS));
                    continue;
                }

                // Only aliases enabled at quiesce time are recorded, so resume does not enable
                // aliases that were already disabled.
                if(alias.isEnabled()) {
                    _quiescedAliases.add(alias.getName());
                    alias.disableAndStopConnection();
                }

                JournalLogger.logDebugPlus(1, 1404, 145, new Object[]{aliasName});
            }
        }
        return report;
    }

    public QuiesceAssetHandlerReport resumeConnectionAliases() {
        ResourceBundle bundle = ResourceBundle.getBundle(
                "com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
                AssetType.STREAMING_CONNECTION_ALIAS, bundle.getString("145.1401"));

        // Nothing was recorded by quiesce, so an empty report is returned without taking the lock.
        if (_quiescedAliases.isEmpty()) {
            JournalLogger.logDebugPlus(1, 1402, 145);
            return report;
        }

        synchronized( _createAndReadLock ) {
            for (String aliasName : _quiescedAliases) {
                try {
                    ConnectionAlias alias = getConnectionAlias(aliasName);
                    // An alias re-enabled by someone else since quiesce is skipped with a debug
                    // line instead of being started again.
                    if (alias.isEnabled()) {
                            JournalLogger.logDebugPlus(1, 1406, 145, new Object[]{aliasName});
                    } else {
                        // A failure here is recorded in the report and the loop continues with the
                        // remaining aliases.
                        alias.enableAndStartConnection();
                    }
                } catch (Exception e) {
                    JournalLogger.logWarning(1405, 145, new Object[]{aliasName, e.getMessage()});
                    report.addFailedAsset(new Asset(aliasName, AssetType.STREAMING_CONNECTION_ALIAS));
                }
            }
            // Cleared even when some resumes failed, so a later resume does not retry those
            // aliases.
            _quiescedAliases.clear();
        }
        return report;
    }


    /**
     * Scheduled task whose mode, fixed at construction, decides which direction it may switch the
     * schedule.
     */
    class ConnectionAliasMonitor implements Runnable {
        private final int _mode;
        ConnectionAliasMonitor( int mode ) {
            _mode = mode;
        }
        @Override
        public void run() {
            // Runs while the server is not running do nothing and leave the schedule unchanged.
            if( !Server.isRunning() )
                return;
            if( _mode == MONITOR_MODE ) {
                // Monitor runs drop to the retry schedule on any failure; retry runs return to the
                // monitor schedule once a pass fully succeeds. For example, a failure seen at a
                // 45-second check leads to attempts every 20 seconds until all aliases start.
                if( !startAndMonitorConnectionAliases() )
                    monitorConnectionAliases( RETRY_MODE );
            } else {
                if( startConnectionAliases() )
                    monitorConnectionAliases( MONITOR_MODE );
            }
        }
    }

    /**
     * Loads a package's aliases only when the package has an alias config file, is enabled, and
     * WmStreaming itself is present and enabled; otherwise it returns without doing anything.
     */
    public void processPackage( com.wm.app.b2b.server.Package pkg ) {
        if( pkg == null )
            return;
        File config = PkgConfigurationIO.getAliasConfigFile( pkg.getName(), false );
        if( config == null || !config.exists() )
            return;  // The package did not have a config file to be loaded
        if( !pkg.getState().isEnabled() )
            return;  // The package is disabled
        com.wm.app.b2b.server.Package wmStreamingPkg = PackageManager.getPackage( "WmStreaming" );
        if( wmStreamingPkg == null || wmStreamingPkg.getState() == null || !wmStreamingPkg.getState().isEnabled() )
            return;  // WmStreaming is missing or disabled 
        // Aliases are read from the package's configuration through PkgConfigurationIO.
        ConnectionAlias[] pkgAliases = PkgConfigurationIO.getAliasesFromPackage( pkg.getName() );
        if( pkgAliases != null ) {
            List<ConnectionAlias> added = new ArrayList<>();
            synchronized( _createAndReadLock ) {
            for( ConnectionAlias alias : pkgAliases ) {
                try {
                    // A duplicate alias name is logged and skipped; the remaining aliases of the
                    // package are still added.
                    addToCache( alias );
                    added.add( alias );
                    // In quiesce mode a freshly loaded alias is stopped immediately so it does not
                    // stay connected while the server is quiesced.
                    if(QuiesceModeManager.getInstance().isQuiesceMode()) {
                        alias.stopConnection();
                    }
                }
                catch( Exception ex ) {
                    JournalLogger.logError(2, 179, new String[] { ex.toString() });
                }
            }
            }
            // The subsystem starts before the packages load, so its startup found no aliases: a loaded
            // package's enabled aliases start here, unless quiescing; the monitor retries the others.
            if( _started && !QuiesceModeManager.getInstance().isQuiesceMode()
                    && !startConnectionAliases( false, added.toArray( new ConnectionAlias[0] ) ) )
                monitorConnectionAliases( RETRY_MODE );
            // Runs under the cache lock, as startup requires; if the subsystem has not started
            // yet, this call starts all aliases including the ones just added.
            synchronized( _createAndReadLock ) { startup(); }  // might have already been called, but it will be a no-op if it was already called
        }
        if( pkgAliases != null ) {
            // Delay the triggers if aliases are starting
            final int MAX_STARTING_ALIAS_DELAY_SECS = 10;
            // Waits up to about 10 seconds, one second per attempt, while any of the package's
            // aliases is STARTING, logging once on the first wait and once when the cap is hit.
            int waitAttempts = 0;
            while( areAnyAliasesStarting( pkgAliases ) ) {
                try {     
                    // On interruption the interrupt flag is restored and the wait ends early, so
                    // trigger re-registration still runs.
                    Thread.sleep( 1000 ); // 1 second per attempt
                }
                catch( InterruptedException ex ) {
                    Thread.currentThread().interrupt();
                    break;
                }
                waitAttempts++;
                if( waitAttempts == 1 ) {
                    JournalLogger.logDebugPlus(
                            2,
                            998,
                            179,
                            "Waiting for the package's connection aliases to start before loading triggers." );
                }
                else if( waitAttempts == MAX_STARTING_ALIAS_DELAY_SECS ) {
                    JournalLogger.logDebugPlus(
                            2,
                            998,
                            179,
                            "Not all of the package's connection aliases have started yet, but the max wait time has been reached." );
                    break;
                }
            }
            // re-register the triggers associated with each alias
            for( ConnectionAlias alias : pkgAliases ) {
                // Every alias read from the package is handed to re-registration, not only those
                // that were added to the cache.
                TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
                if (tc != null) {
                    tc.reregisterAssociatedTriggers(alias);
                }
            }
        }
    }

    /**
     * Returns true at the first STARTING alias and false for a null or empty array.
     */
    private boolean areAnyAliasesStarting( ConnectionAlias[] aliases ) {
        boolean starting = false;
        if( aliases != null ) {
            for( ConnectionAlias alias : aliases )
                if( alias.getStatus().equals( ConnectionAlias.ConnectionStatus.STARTING ) ) {
                    starting = true;
                    break;
                }
        }
        return starting;
    }

    /**
     * Save the Connection Alias associated with a package
     * 
     * @param alias
     * @throws StreamingSubsystemException
     */
    private void updateAliasInPackage(ConnectionAlias alias) throws StreamingSubsystemException 
    {
        // Silently skips aliases with no package; the two-argument overload also skips packages
        // not known to PackageManager.
        if( alias == null )
            return;
        if( alias.getPackage() == null )
            return;
        updateAliasInPackage(alias, alias.getPackage());
    }


    /**
     * Save the Connection Alias associated with a package, moving it when the package has changed
     * @param alias
     * @throws StreamingSubsystemException
     */
    private void updateAliasInPackage(ConnectionAlias alias, String originalPkgName) throws StreamingSubsystemException 
    {
        // Returns without writing when the alias, its package name, or the installed package is
        // missing, so aliases without a package live only in memory.
        if( alias == null )
            return;
        if( alias.getPackage() == null )
            return;
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage( alias.getPackage() );
        if( pkg == null )
            return;
        // Same package means an in-place update; otherwise, for example from A to B, the entry is
        // removed from A's config and added to B's.
        if (originalPkgName.equals(alias.getPackage()))
        { // Same package
            PkgConfigurationIO.updateInPackage(alias);
        }
        else
        { // Package changed
            PkgConfigurationIO.removeFromPackage(alias.getName(), originalPkgName);
            PkgConfigurationIO.addToPackage(alias);
        }
    }

    /**
     * Applies the same guards as updateAliasInPackage before removing the alias from its package
     * configuration.
     */
    private static void removeAliasFromPackage( ConnectionAlias alias ) throws StreamingSubsystemException {
        if( alias == null )
            return;
        if( alias.getPackage() == null )
            return;
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage( alias.getPackage() );
        if( pkg == null )
            return;
        PkgConfigurationIO.removeFromPackage( alias );
    }


    /**
     * Null packages are ignored; otherwise the package name is used to unload its aliases.
     */
    public void removePackage( com.wm.app.b2b.server.Package pkg ) {
        if( pkg == null )
            return;
        removePackage( pkg.getName() );
    }

    /**
     * Blank names are ignored, matching the guard in disconnectFromProviderOnPackageDisable.
     */
    private void removePackage( String pkgName ) {
        // disconnect from provider
        if (pkgName == null || pkgName.length() == 0) return;

        disconnectFromProviderOnPackageDisable(pkgName);
    }

    
    /**
     * When a package is disabled, all connection aliases registered to that package are disabled,
     * shut down and removed from the cache.
     *
     * @param pkgName name of the package.
     */
    private void disconnectFromProviderOnPackageDisable(String pkgName) {
        // Each alias whose package name matches exactly is disabled if enabled, shut down and
        // audited as deleted, then removed from the cache; its package configuration is left as it
        // is.
        if (pkgName == null || pkgName.length() == 0) return;
        synchronized( _createAndReadLock ) {
        	// Names are collected and removed after the loop, because removing entries while
        	// iterating entrySet would throw ConcurrentModificationException.
        	List<String> connAliasNames = new ArrayList<String>();
            for(Map.Entry<String, ConnectionAlias> stringConnectionAliasEntry : _connectionAliases.entrySet()) {
                ConnectionAlias alias = stringConnectionAliasEntry.getValue();
                if (pkgName.equals(alias.getPackage())) {
                    if (alias.isEnabled()) {
                        alias.disableAndStopConnection();
                    }
                    connAliasNames.add(alias.getName());
                    alias.shutdown();
                    if (AuditLogManager.isSecurityLogEnabled()) {
                        AuditLogManager.securityLog(secEventType,
                                "267", SUCCESS, new Object[] {alias.getName()});
                    }
                }
            }
            for (String name: connAliasNames) {
                _connectionAliases.remove(name);
            }
        }
    }
}
