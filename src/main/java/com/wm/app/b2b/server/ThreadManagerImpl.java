package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jms.consumer.ControlledConsumerThreadPool;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.StackWalkerUtil;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.text.UUID;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Optional;

/**
 * Thread manager that runs targets on threads of its pool and exposes
 * control over the pool.
 */
public class ThreadManagerImpl implements IControlObject {

	private TMThreadPool pool;
	private Hashtable jobs;
	private int threadPriority = Thread.NORM_PRIORITY;
	private String id;
	private LatchedSemaphore controlLatch;

	{
		id="Default";
		// Starts signaled, so runTarget does not block until suspend() is called.
		controlLatch = new LatchedSemaphore(true);
	}

	/**
	 * Initialize the pool from the server thread pool settings.
	 */
	public void init()
	{
		/**
		 * Set our minimum and maximum using the default pool bounds.
		 */
		int tPoolMax = 0;
		int tPoolMin = 0;

		// A non-numeric value in either property resets both bounds to 10 and 75, not just the bad
		// one.
		try
		{
			/**
			 * Read the main server thread pool bounds from the system properties.
			 */
			tPoolMin = Integer.parseInt(System.getProperty("watt.server.threadPoolMin", "10"));
			tPoolMax = Integer.parseInt(System.getProperty("watt.server.threadPool", "75"));
		} catch (Exception e) {
			/**
			 * Fall back to the hard coded server thread pool settings.
			 */
			tPoolMin = Integer.parseInt("10");
			tPoolMax = Integer.parseInt("75");
		}

		/**
		 * Store the bounds in use in the server configuration.
		 */
		Config.setProperty("watt.server.threadPoolMin", String.valueOf(tPoolMin));
		Config.setProperty("watt.server.threadPool", String.valueOf(tPoolMax));

		init(tPoolMin, tPoolMax);		
	}

	/**
	 * Must run before any other method, since pool and jobs are null until then.
	 */
	public void init(int min, int max) {
		pool = new TMThreadPool(min, max);
		pool.setThreadManagerImpl(this);
		jobs = new Hashtable();
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * sets the low water mark for the thread pool
	 * @param minPool the minimum thread pool size
	 */
	public void setPoolMin( int minPool ) {
		pool.setBounds( minPool, pool.getMaxSize() );
	}

	/**
	 * sets the high water mark for the thread pool
	 * @param maxPool the maximum thread pool size
	 */
	public void setPoolMax( int maxPool ) {
		pool.setBounds( pool.getMinSize(), maxPool );
	}

	/**
	 * sets the pool bounds for this thread manager
	 * @param minPool pool minimum
	 * @param maxPool pool maximum
	 */
	public void setBounds( int minPool, int maxPool ) {
		pool.setBounds( minPool, maxPool );
	}

	/**
	 * gets the low water mark of the thread pool
	 * @return the minimum number of pooled threads
	 */
	public int getPoolMin( ) {
		return pool.getMinSize( );
	}

	/**
	 * gets the high water mark of the thread pool
	 * @return the maximum number of pooled threads
	 */
	public int getPoolMax( ) {
		return pool.getMaxSize( );
	}

	public void setPriority( int priority ) {
		threadPriority = priority;
	}

	public String runTarget( Runnable target ) {
		return runTarget(target, 0,  threadPriority);
	}

	public String runTarget( Runnable target, long time ) {
		return runTarget(target, time, threadPriority);
	}

	public String runTarget( Runnable target, long time, int priority ) throws ISRuntimeException  {
		String id;
		try {
			// Blocks while suspended; an exception from the wait is ignored and the target still
			// runs.
			controlLatch.semWait();
		} catch( Exception e ) {
		}

		// time is passed to allocate; a null result means no thread could be obtained and is
		// reported as SRV_NO_THREAD.
		TMPooledThread newThread = (TMPooledThread)pool.allocate(time);
		if(newThread == null)
		{
			throw new ISRuntimeException(ServerExceptionBundle.SRV_NO_THREAD, "com.wm.app.b2b.server.resources.ServerExceptionBundle", true);
		}
		ClassLoader loader = newThread.getThread().getContextClassLoader();

		// Release is opt-in via watt.server.threadPool.releasePkgThreads and only applies when the
		// thread carries a ServerClassLoader.
		if(loader instanceof ServerClassLoader && Config.getBooleanProperty(false, "watt.server.threadPool.releasePkgThreads")) {
			newThread = releasePackageContextThreads(newThread, time, loader);
		}
		
		id = UUID.generate();
		newThread.setId(id);
		newThread.setPriority(priority);
		// Registered before the target starts so the job can be found and interrupted by its id.
		jobs.put( id, newThread );
		newThread.runTarget( target );
		return id;
	}

	/***
	 * Releases threads whose context class loader is a package class loader, detected by "code/classes" in
	 * the toString() of the ServerClassLoader, and allocates new ones from the pool until one without
	 * package context is found.
	 * 
	 * @return the thread to run the target on
	 */
	private TMPooledThread releasePackageContextThreads(TMPooledThread newThread, long time, ClassLoader loader) {

		// Release happens only when JMSTrigger or ControlledConsumerThreadPool is on the call
		// stack; other callers keep the first thread.
		Optional<StackWalker.StackFrame> stackFrame = StackWalkerUtil.findStackFrameByClass(Arrays.asList(new Class[]{JMSTrigger.class, ControlledConsumerThreadPool.class}));

		/**
		 * Only release the threads if it is a JMS Trigger threads
		 */
		if (stackFrame.isPresent()) {
			String classDetails = ((ServerClassLoader) loader).toString();
			JournalLogger.logDebugPlus(2, 9999, 59, "watt.server.threadPool.releasePkgThreads is set to true, all threads with package code classes in the search context will be released from the pool.");
			// Each thread whose loader names "code/classes" is released and a new one allocated;
			// if the new loader is not a ServerClassLoader classDetails is unchanged, so the loop
			// continues until a ServerClassLoader without "code/classes" appears.
			while (classDetails.contains("code/classes")) {
				newThread.poolRelease();
				// Unlike runTarget, a null result here is not checked.
				newThread = (TMPooledThread) pool.allocate(time);
				loader = newThread.getThread().getContextClassLoader();
				if (loader instanceof ServerClassLoader) {
					classDetails = ((ServerClassLoader) loader).toString();
					JournalLogger.logDebugPlus(2, 9999, 59, "releasePkgThreads is set to true, inspecting the package thread, code/classes = " + classDetails.contains("code/classes")+ " " + classDetails);
				}
			}
		}
		return newThread;
	}

	public ThreadPool getThreadPool() {
		return pool;
	}

	/**
	 * The cleanup method can be invoked by the calling thread to signal that
	 * its job is done.
	 * 
	 * @param id the identity of the calling thread
	 */
	void cleanup( String id )
	{
		// A null id is ignored because Hashtable rejects null keys.
		if( id != null ) jobs.remove( id );
	}

	public Thread getThread( String jobId )
	{
		TMPooledThread pt = (TMPooledThread) jobs.get( jobId );
		if ( pt != null ) {
			Thread t = pt.getThread();
			return t;
		}
		return null;
	}

	/***
	 * Removes the job from the job table and interrupts its pooled thread.
	 */
	public void interrupt(String jobId) {
		if (jobId == null) {
			return;
		}
		final TMPooledThread pt = (TMPooledThread) jobs.get(jobId);
		if (pt != null) {
			// Removed before interrupting, so the thread's own cleanup finds nothing left.
			cleanup(jobId);
			pt.interrupt();
		}
	}
	
	@Override
	public int getActive( ) throws ControlException
	{
		return pool.used();
	}

	@Override
	public int getMax( ) throws ControlException
	{
		return pool.getMaxSize();
	}

	@Override
	public int getMin( )  throws ControlException
	{
		return pool.getMinSize();
	}

	@Override
	public int getStepSize( )  throws ControlException
	{
		return pool.getStepSize();
	}

	@Override
	public boolean isActive() throws ControlException
	{
		return ! isSuspended();
	}

	@Override
	public boolean isSuspended() throws ControlException
	{
		// Suspended means the latch is not signaled; suspend() resets it and resume() posts it.
		return !controlLatch.isSignaled();
	}

	@Override
	public void setMax( int max )  throws ControlException
	{
		setPoolMax( max );
	}

	@Override
	public void setMin( int min )  throws ControlException
	{
		setPoolMin( min );
	}

	@Override
	public void setStepSize( int size )  throws ControlException
	{
		pool.setStepSize(size);
	}

	@Override
	public void stepTo( int value )  throws ControlException
	{
		// Zero or negative values leave the maximum unchanged but are still logged.
		if (value > 0) setPoolMax( value );

		Object[] args = new Object[2];
		args[0] = getId();
		args[1] = Integer.toString(getPoolMax());
		JournalLogger.logDebug(46, 14, args);
	}

	@Override
	public String getIdentity( )  throws ControlException
	{
		return pool.getPoolName( );
	}

	@Override
	public int getPriority() {
		return threadPriority;
	}

	@Override
	public void reset( ) throws ControlException
	{
		pool.reset();
	}

	@Override
	public void resume( ) throws ControlException
	{
		controlLatch.semPost();
	}

	@Override
	public void stepDown() throws ControlException
	{
		pool.stepDown();
	}

	@Override
	public void stepDown(int units)  throws ControlException
	{
		pool.stepDown(units);
	}

	@Override
	public void stepUp( ) throws ControlException
	{
		pool.stepUp();
	}

	@Override
	public void stepUp( int units)  throws ControlException
	{
		pool.stepUp(units);
	}

	@Override
	public void suspend( ) throws ControlException
	{
		controlLatch.semReset();
	}
}
