/*
 * Sends journal log entries to an output, in one of two modes chosen by the type of the manager
 * passed in. With an SCLogManager, it builds Log4j2 layouts and appenders (a rolling file
 * appender, optionally asynchronous or durable, plus console or JSON console appenders) and
 * attaches them to the "IS" logger and the configured orphan loggers. It then applies levels from
 * loggers.cnf and forwards each consumer event to a Log4j2 logger named "IS." plus the event's
 * logger, tagged with a tenant id. With any other manager, it formats entries itself and writes
 * them to a daily file or standard output, either directly or through a queue drained by a
 * background thread. reloadConfiguration repeats the Log4j2 setup steps in the constructor's
 * order, and destroy drains the thread, detaches the listener, closes the writer and detaches and
 * stops the appenders.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import com.wm.app.b2b.server.util.TenantUtils;
import com.wm.app.b2b.server.util.log.Log4jPropertyChangeListener;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.app.log.impl.sc.SCLogUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.io.DailyFileUtil;
import com.wm.util.sync.SimpleQueue;
import com.wm.util.text.Strings;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LoggingException;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.CronTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.PatternProcessor;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileCount;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

/**
 * Fields fall into two groups: the stream, queue and roll-time fields serve the direct-write mode,
 * and the layout and appender fields serve the Log4j2 mode.
 */
public class ServerLogHandler implements JournalLogHandler {

	

    /**
     * Environment key for the LaaS pattern id
     */
    static final String LAAS_PATTERN_ID_ENV_KEY = "id";
    /**
     * Default Pattern Id for Integration Server
     */
    static final String LAAS_PATTERN_ID_DEFAULT_VALUE = "PIE";
	/**
	 * Pattern Layout for default format
	 */
	String DEFAULT_G8B_LAYOUT_PATT = "(%c) [%scgComp.%scgSubComp.%scgMsgCode{4}] %d{yyyy-MM-dd HH:mm:ss.SSS zzz} %level: %m%n";
	
	/**
	 * Used when no watt.debug.logPattern is configured and the watt.debug.layout system property
	 * is "new".
	 */
	String	ALIGNED_G8B_LAYOUT_PATT = "(%scgLogger{50}) [%scgComp.%scgSubComp.%scgMsgCode{4}] %level: %m %xEx{full}%n";
	
	/**
	 * Pattern Layout for IS specific Log Format.
	 */
	String DEFAULT_IS_LAYOUT_PATT = "[%scgComp.%scgSubComp.%scgMsgCode{4}%level{FATAL=C, WARN=W, DEBUG=D, ERROR=E, TRACE=T, INFO=I}] %m %xEx{full}%n";

	/**
	 * Journal log manager and the consumer created from it.
	 */
	JournalLogManager _logMan;
	/**
	 * Created by the manager in the constructor. In the Log4j2 mode it is an SCLogConsumer, which
	 * getSCLogConsumer and configureLoggersFromFile cast it to.
	 */
	JournalLogConsumer _logCon;

	/**
	 * Pattern used to generate the name of the log file.
	 */
	String _filenamePattern;

	/**
	 * File to which this handler writes output.
	 */
	String _filename;

	/**
	 * Time (in millis) when logs need to be rolled-over.
	 */
	long _rollTime;

	/**
	 * File stream for writing output.
	 */
	FileOutputStream _fos = null;

	/**
	 * Converts output to the necessary bytes.
	 */
	OutputStreamWriter _osw = null;

	/**
	 * Platform specific line separator.
	 */
	String _newLine;

	/**
	 * Flag indicating if the failure notification was already sent to the
	 * consumer.
	 */
	boolean _notifySent = false;

	/**
	 * Classloader context to use for generating messages that contain resolvable
	 * tokens.
	 */
	ServerClassLoader _loader = null;

	/**
	 * queue of log messages
	 */
	SimpleQueue _queue = null;

	/**
	 * thread to remove messages form _queue
	 */
	LogThread _logThread;

	/**
	 * Flag for destroy
	 */
	int _destroyState = 0;

	/**
	 * Output encoding.
	 */
	String _encoding;
    
    /**
     * Every appender this handler created and registered in the Log4j2 configuration. The add,
     * remove and close helpers walk it. createAppenders replaces it, and destroy sets it to null,
     * which turns those helpers into no-ops.
     */
    ArrayList<Appender> _appenders =null;

	/**
	 * File layout built by createLayouts; the console appender also falls back to it when
	 * console_layout is null.
	 */
	Layout< ? extends Serializable> layout = null;

	/**
	 * Built only when console output is requested, either through the JSON log format with no log
	 * file argument or through the command-line log switch; otherwise it stays null.
	 */
	Layout< ? extends Serializable> console_layout = null;

	/**
	 * Set when the pattern argument is "both" or when there is no file pattern; in the Log4j2 mode
	 * it adds the plain console appender.
	 */
	boolean useConsoleAppender = false;
	
	/**
	 * In the Log4j2 mode it chooses whether the rolling appender is wrapped by
	 * enableAsyncAppender. reloadConfiguration re-reads it from watt.server.log.queued, defaulting
	 * to true.
	 */
	boolean queued = false;
	
	boolean sclogger =  true;
	
	/**
	 * Static, so each construction overwrites it; setFilterLevel compares new IS level codes
	 * against it before touching the root logger.
	 */
	public static int rootLoggerInitialLevel;
	/**
	 * Null when "com.talrero.is" had no explicit level at construction, which is the case where
	 * setFilterLevel makes it follow the IS level.
	 */
	public static Level sagLoggerInitialLevel;
	private String optLog;

	/**
	 * Comma-separated logger names, used when watt.server.log.orphanLoggers is unset. Tokens are
	 * trimmed before use.
	 */
	private String defaultOrphanLoggers ="WEBMETHODS.DEFAULT,log4j.logger.com.webmethods.wsstack,log4j.logger.com.webmethods.is.security,Debug.com.webmethods.lwq,com.talrero.portal.jms.db.DbJMSClient";

	/**
	 * Computed once per class load. processEntry joins it with the host name; for example, tenant
	 * "dev" on host "node1" gives "dev_node1", and a null tenant gives just "node1".
	 */
	private static final String tenantId = TenantUtils.getEnvNameOrTenantId();

	private final String hostName;

	/**
	 * Same as the three-argument form with append false, which in turn uses queued true.
	 */
	public ServerLogHandler(JournalLogManager logMan, String filenamePattern)
		throws IOException {
		this(logMan, filenamePattern, false);
	}

	public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append)
		throws IOException {
			this(logMan, filenamePattern, append, true);
		}

		/**
		 * Instantiates a new server log handler.
		 *
		 * @param logMan the log man
		 * @param filenamePattern the filename pattern
		 * @param append the append
		 * @param queued the queued
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append, boolean queued)
		throws IOException {
			hostName = Config.getLocalHost().getHostName();
			// Stored as an IS level code rather than a Log4j2 Level, so setFilterLevel can compare
			// it with the integer level it receives.
			rootLoggerInitialLevel = LevelTranslator.findISLevelCode(org.apache.logging.log4j.LogManager.getRootLogger().getLevel());
			sagLoggerInitialLevel = org.apache.logging.log4j.LogManager.getLogger("com.talrero.is").getLevel();
			optLog = filenamePattern;
			// The manager's type selects the mode for the handler's whole life; sclogger records
			// the choice for setFilterLevel.
			if(logMan instanceof SCLogManager){
				_logMan = (SCLogManager)logMan;
				_logCon = ((SCLogManager)_logMan).createConsumer();
				sclogger=true;
			}
			else{
				_logMan =logMan;
				_logCon = _logMan.createConsumer();
				sclogger=false;
			}
			// "both" takes the file name from the watt.debug.logfile system property and also
			// turns on the console appender. If that property is unset, the file pattern ends up
			// null and createAppenders adds only console output.
			if(filenamePattern !=null && filenamePattern.equals("both")){
				_filenamePattern =System.getProperty("watt.debug.logfile");
				useConsoleAppender  = true ;
			}
			else
				_filenamePattern = filenamePattern;
			_appenders = new ArrayList<Appender>();

			/*
			 * Log Encoding.
			 */
			_encoding = Config.getProperty("UTF-8", ENCODING_PROP);
			if (Strings.isEmpty(_encoding)) {
				_encoding = "UTF-8";
			}
			// Must run before createAppenders, which reads layout and console_layout.
			createLayouts();
			// The order matters. Appenders must exist before linking attaches _appenders to
			// loggers, loggers.cnf levels are applied after linking sets IS-derived levels, and
			// the LaaS clean-up runs last because linking attaches both LaaS console appenders to
			// every linked logger.
			if(sclogger){
				JournalLogger.setSCLogConsumer((SCLogConsumer)_logCon);
				this.queued = queued;
				createAppenders();
				linkAppendersToLoggers();
				configureLoggersFromFile(Server.getConfDir());
				// Initialize a Log4j Property Change Listener
				getLog4j2Context(false).addPropertyChangeListener(new Log4jPropertyChangeListener());		
				removeLaasAppendersFromLogger();

				((SCLogConsumer)_logCon).setListener(
						new SCLogListener(){
							@Override
							public void processEntry(Message inEvent, Level inLevel, String inLogger) {
								try{

									// The "tenantID" key is set for this one call. clearMap then
									// empties the whole thread context of this thread, not only
									// that key.
									ThreadContext.put("tenantID", tenantId != null? tenantId + "_" + hostName : hostName);
									// Prefixing "IS." makes the event's logger a child of "IS", so
									// it reaches the appenders attached there. Because linking
									// turns off the additivity of "IS", the event stops there
									// instead of also going to the root.
									org.apache.logging.log4j.LogManager.getLogger("IS."+inLogger).log(inLevel, inEvent);
									ThreadContext.clearMap();
								}
								catch(LoggingException le){
									// Appenders here are built with ignoreExceptions false, so
									// appender failures can surface as LoggingException. The
									// message is echoed to standard output, and the stack trace is
									// printed only when JournalLogger.isLogEnabled(35, 9) holds.
									System.out.println(String.format("Log4j exception {%s} when Integration Server attempted to log this message: %s", le.getMessage(), inEvent.getFormattedMessage()));
									if(JournalLogger.isLogEnabled(35, 9)){
										le.printStackTrace();
									}
								}

							}
						}
				);
			}
			else{
				/*
				 * Open the log file stream & writer.
				 */
				if (null != _filenamePattern) {
					// The append flag is honoured only for this first open; later rollovers in
					// handleEntry1 open the new file without append.
					_filename = DailyFileUtil.generateFilename(_filenamePattern);
					_rollTime = DailyFileUtil.getMidnightTime();
					_fos = new FileOutputStream(_filename, append);
					_osw = new OutputStreamWriter(_fos, _encoding);
				} else {
					// Without a file pattern, output goes to standard output in the platform
					// default charset, not _encoding.
					_osw = new OutputStreamWriter(System.out);
				}

				/*
				 * Get the end-of-line String.
				 */
				_newLine = System.getProperty("line.separator", "\n");

				/*
				 * Create the queue used by the logging thread.
				 */
				if (queued) {

					_queue = new SimpleQueue();

					/*
					 * Default queue size unless configured.
					 */
					int queueSize = 8192;
					// A non-numeric watt.server.serverlogQueueSize falls back to 8192.
					try {
						queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
					} catch (NumberFormatException nfe) {
						// fall thru and use default
					}
					_queue.setMax(queueSize);

					/*
					 * Now start the logging thread.
					 * 
					 */
					_logThread = new LogThread();
					// Started only in queued mode; it is then the only caller of handleEntry1, and
					// handleEntry just enqueues.
					_logThread.start();
				}
				/*
				 * Listen for log entries from the consumer.
				 */
				_logCon.setListener(new JournalLogListener() {

					public void processEntry(JournalLogEntry entry) {
						// Every consumer entry goes through handleEntry, which either queues it or
						// writes it at once.
						handleEntry(entry);
					}
				});
			}
		}

		/**
		 * Registers the given appender in the configuration and adds a front for it to _appenders.
		 * If watt.server.logAppender.enableDurableAppender is true, the synchronous appender
		 * itself goes into _appenders, and a DurableServerLogAppender is constructed on it.
		 */
		private void enableAsyncAppender(Appender syncApp) {
			if (syncApp != null) {
				if (Config.getBooleanProperty(false, "watt.server.logAppender.enableDurableAppender")) {
					this.getLog4j2Configuration().addAppender(syncApp);
					_appenders.add(syncApp);
					new DurableServerLogAppender(syncApp);
				} else {
					AppenderRef ref = AppenderRef.createAppenderRef(syncApp.getName(), null, null);

					// The synchronous appender must be in the configuration before the async one
					// is built, because the AppenderRef names it by "IS.ServerLogSync".
					this.getLog4j2Configuration().addAppender(syncApp);

					AsyncAppender.Builder builder2 = AsyncAppender.newBuilder();
					builder2.setConfiguration(getLog4j2Configuration());
					builder2.setAppenderRefs(new AppenderRef[] { ref });
					// Blocking with an 8192-event buffer: when the buffer is full, the logging
					// thread waits instead of the event being dropped. Only this async appender
					// goes into _appenders, so loggers reach the file only through it.
					builder2.setBlocking(true);
					builder2.setBufferSize(8192);
					builder2.setName("IS.ServerLogASync");
					builder2.setIgnoreExceptions(false);
					Appender myApp = builder2.build();
					myApp.start();

					this.getLog4j2Configuration().addAppender(myApp);
					_appenders.add(myApp);
				}
			}
		}

		/**
		 * Builds the appender named "IS.ServerLogSync" writing to _filenamePattern, which rolls on
		 * a cron schedule and, if logSize is non-empty, also on size. When filesToKeep is
		 * positive, it deletes older matching files. For example, "logs/server.log" with the
		 * default pattern and no size rolls to "logs/server.log.<yyyyMMdd>", and with a size it
		 * rolls to "logs/server.log.<yyyyMMdd>.<index>".
		 */
		RollingFileAppender createRollingFileAppender( Layout<? extends Serializable> layout,
				String logSize, int filesToKeep)
		{
			String rolloverPattern = Config.getProperty(".%d{yyyyMMdd}","watt.debug.logRolloverPattern");
			String rolloverSchedule = Config.getProperty("watt.debug.logRolloverSchedule");

			RollingFileAppender.Builder<? extends RollingFileAppender.Builder<?>> builder = RollingFileAppender.newBuilder();
			builder.setConfiguration(getLog4j2Configuration());
			builder.withFileName(_filenamePattern);
			builder.withAppend(true);

			TimeBasedTriggeringPolicy.Builder timeBuilder = TimeBasedTriggeringPolicy.newBuilder();
			timeBuilder.withModulate(false);
			timeBuilder.withInterval(24);
			final File logFile = new File(_filenamePattern);
			boolean evaluateOnStartup = false;

			// If the existing log was last modified before the start of today in the system zone,
			// the cron policy is told to evaluate on startup, so a stale file from an earlier day
			// is rolled as soon as the appender starts. Any error while checking leaves that off.
			try {
				if (logFile.exists()) {
					final long timestamp = logFile.lastModified();
					Date serverLogModifiedDate = new Date(timestamp);

					LocalDate today = LocalDate.now();
					Date todayTimeParsed = Date.from(today
							.atStartOfDay(ZoneId.systemDefault()).toInstant());

					if ((serverLogModifiedDate.before(todayTimeParsed))) {
						evaluateOnStartup = true;
					}
				}
			} catch (final Exception e) {
				evaluateOnStartup = false;
				System.out.println("Error on log rollover: \n" + e);
			}
			DefaultRolloverStrategy.Builder rolloverBuilder = DefaultRolloverStrategy.newBuilder();

			CronTriggeringPolicy cronTrigPolicy = CronTriggeringPolicy.createPolicy(getLog4j2Configuration(), evaluateOnStartup?"true":"false",rolloverSchedule == null? null :rolloverSchedule);
			// logSize is a size string read from watt.server.serverlogRotateSize. When present,
			// the composite policy triggers on whichever of schedule or size fires first, and the
			// ".%i" index keeps several size rolls on the same day apart.
			if (Strings.isEmpty(logSize)) {
				builder.withFilePattern(_filenamePattern + rolloverPattern);
				builder.withPolicy(cronTrigPolicy);
			} else {
				CompositeTriggeringPolicy compositePolicy = CompositeTriggeringPolicy.createPolicy(
						(TriggeringPolicy)cronTrigPolicy,
						SizeBasedTriggeringPolicy.createPolicy(logSize));

				builder.withFilePattern(_filenamePattern + rolloverPattern + ".%i");
				builder.withPolicy(compositePolicy);
			}
			// Deletes files in the log's directory, depth 1, whose names match the log file name
			// followed by anything, newest first by modification time. The accumulated-count
			// condition selects every file after the first filesToKeep. For example, with
			// filesToKeep 3 and five matching files, the two oldest are deleted; the glob also
			// matches the active file itself.
			if (filesToKeep > 0) {

				String logFileName = 
						Paths.get(_filenamePattern).getFileName()
						.toString();
				PathCondition[] pathConditions = java.util.Collections
						.singletonList(

								IfFileName.createNameCondition(logFileName + "*", null,
										IfAccumulatedFileCount.createFileCountCondition(filesToKeep)))
						.toArray(new PathCondition[1]);

				Action[] actions = java.util.Collections.singletonList(

						org.apache.logging.log4j.core.appender.rolling.action.DeleteAction
						.createDeleteAction(logFile.getParent(), true, 1, false,
								new PathSortByModificationTime(true), pathConditions, null,
								((LoggerContext) org.apache.logging.log4j.LogManager.getContext(false))
								.getConfiguration()))
						.toArray(new Action[1]);
				rolloverBuilder.withCustomActions(actions);

				rolloverBuilder.withMax(String.valueOf(filesToKeep));

			} else {
				// A non-positive filesToKeep (createAppenders turns it into -1) means no delete
				// action and an effectively unbounded index.
				rolloverBuilder.withMax(String.valueOf(Integer.MAX_VALUE));
			}	
			rolloverBuilder.withFileIndex("1");

			// The wrapper adjusts the pattern processor's previous file time before each rollover;
			// the flag tells it whether size rolling is active.
			builder.withStrategy(new WmISRolloverStrategy(rolloverBuilder.build(), !Strings.isEmpty(logSize)));
			builder.withLayout(layout);
			builder.withName("IS.ServerLogSync");
			builder.withIgnoreExceptions(false);
			return builder.build();

		}

		static final String ENCODING_PROP = "watt.server.logEncoding";

		private static final String DATE_PATTERN = "'.'yyyyMMdd";

		/**
		 * The System property value involved in determining which layout to use
		 */
		public static final String PROP_LOG_LAYOUT = "watt.debug.layout";

		/**
		 * Setting value for the legacy layout
		 */
		private static final String LOG_LAYOUT_LEGACY = "legacy";

		/**
		 * Setting value for the new aligned layout
		 */
		private static final String LOG_LAYOUT_NEW = "new";

		/**
		 * The current default layout negotiated from the environment settings and property value
		 */
		public static final String LOG_LAYOUT_CURRENT = ServerLogHandler.LOG_LAYOUT_LEGACY;
		private static final String ORPHAN_LOGGER_KEY = "watt.server.log.orphanLoggers";

		/**
		 * Chooses the pattern in this order: watt.debug.logPattern, then the aligned pattern if
		 * watt.debug.layout is "new", then the IS pattern. It then adds a date prefix when the
		 * pattern has no "%d{", and a thread id before the first "%m" unless "tid=" is already
		 * present. For example, the IS pattern with the defaults becomes "%d{yyyy-MM-dd HH:mm:ss
		 * z} [...] (tid=%threadId) %m %xEx{full}%n".
		 */
		private void createLayouts(){
			String setting = System.getProperty(PROP_LOG_LAYOUT, LOG_LAYOUT_LEGACY);
			String logPattern = Config.getProperty("watt.debug.logPattern");
			
			if(Strings.isEmpty(logPattern)){
				if ( LOG_LAYOUT_NEW.equals(setting) ) {
					logPattern =  ALIGNED_G8B_LAYOUT_PATT;
				} else {
					logPattern =  DEFAULT_IS_LAYOUT_PATT;	
				}
			}

			PatternLayout.Builder layoutBuilder = PatternLayout.newBuilder();
			StringBuilder pattern = new StringBuilder();
			if(!logPattern.contains("%d{")){
				String dateStampFmt = Config.getProperty(getTimestampFormat(),"watt.debug.dateStampFmt");
				pattern.append("%d{").append(dateStampFmt).append("} ");
			}
			boolean includeThreadId = Config.getBooleanProperty(true,"watt.serverlog.includeThreadID");
			if(includeThreadId && !logPattern.contains("tid=")) {
				StringBuilder sb = new StringBuilder();
				// A configured pattern must contain "%m" when thread ids are included, since
				// indexOf would return -1 and substring(0, -1) throws.
				int msgPos = logPattern.indexOf("%m");
				sb.append(logPattern.substring(0, msgPos));
				sb.append("(tid=%threadId) ");
				sb.append(logPattern.substring(msgPos));
				pattern.append(sb.toString());
			}
			else
				pattern.append(logPattern);
			layoutBuilder.withPattern(pattern.toString());
			layoutBuilder.withCharset(java.nio.charset.Charset.forName(_encoding));
			layout = layoutBuilder.build();
			// The JSON console pattern replaces the file pattern entirely. The non-JSON console
			// pattern is the file pattern prefixed with the server log source identifier, its
			// delimiter and a space.
			if((optLog == null && Config.isLogFormatJSON(Server.getArgs())) || Config.resolveCommandLineLogSwitch(Server.getArgs()) ){
				PatternLayout.Builder consolelayoutBuilder = PatternLayout.newBuilder();
				if(Config.isLogFormatJSON(Server.getArgs())){ 
					String laaSPattern = buildLaaSPattern();
					consolelayoutBuilder.withPattern(laaSPattern);
				}
				else{
					StringBuilder consolePattern = new StringBuilder(JournalLogger.SERVERLOG_SOURCE_IDENTIFIER)
							.append(JournalLogger.SERVERLOG_SOURCE_IDENTIFIER_DELIMITER)
							.append(" ").
							append(pattern.toString());
					consolelayoutBuilder.withPattern(consolePattern.toString());
				}

				consolelayoutBuilder.withCharset(java.nio.charset.Charset.forName(_encoding));
				consolelayoutBuilder.withConfiguration(getLog4j2Configuration());
				console_layout = consolelayoutBuilder.build();
			}
		}

		/**
		 * Pattern Layout for Laas format.
		 */
		String LAAS_PATT_START = "{";
		/**
		 * Each piece is one JSON member. %encode{...}{JSON} escapes the value, ${env:ACCOUNT_ID}
		 * is looked up from the environment by Log4j2, and the closing brace in LAAS_PATT_END is
		 * escaped so the pattern parser treats it as text.
		 */
		String LAAS_PATT_ACC_ID = "\"accid\":\"%encode{${env:ACCOUNT_ID}}{JSON}\",";
		String LAAS_PATT_ENV_NAME = "\"envname\":\"%encode{%tenantID}{JSON}\",";
		/**
		 * Evaluated once per handler instance, from the environment variable "id" with the default
		 * "PIE".
		 */
		String LAAS_PATT_ID = "\"id\":\"%encode{" + System.getenv().getOrDefault(LAAS_PATTERN_ID_ENV_KEY, LAAS_PATTERN_ID_DEFAULT_VALUE) + "}{JSON}\",";
		String LAAS_PATT_FILE = "\"file\":\"%encode{server.log}{JSON}\",";
		String LAAS_PATT_TIMESTAMP = "\"timestamp\":\"%d{yyyy-MM-dd'T'HH:mm:ss.SSSXXX}\",";
		String LAAS_PATT_LEVEL = "\"level\":\"%level\",";
		String LAAS_PATT_LOGGER = "\"logger\":\"%encode{[%logger]}{JSON}\",";
		String LAAS_PATT_THREAD = "\"thread\":\"%encode{%threadId}{JSON}\",";
		String LAAS_PATT_MESSAGE = "\"message\":\"%encode{[%scgComp.%scgSubComp.%scgMsgCode{4}%level{FATAL=C, WARN=W, DEBUG=D, ERROR=E, TRACE=T, INFO=I}] %m %xEx{separator(|)}}{JSON}\",";
		String LAAS_PATT_LANG = "\"lang\":\"en\"";
		String LAAS_PATT_END = "\\}%n";

		/**
		 * Builds one JSON object per event line. The account and envname members appear only when
		 * their values are non-empty, and the remaining members always follow in a fixed order
		 * ending with "lang".
		 */
		private String buildLaaSPattern(){
			final StringBuilder pattern = new StringBuilder(LAAS_PATT_START);
			String accId = TenantUtils.getAccountId();
			if (null != accId && accId.length() > 0) {
				pattern.append(LAAS_PATT_ACC_ID);
			}

			String tenantID = TenantUtils.getEnvNameOrTenantId();

			if(!Strings.isEmpty(tenantID)){
				// Reassigning the field replaces the placeholder permanently, so a later call, for
				// example on reload, finds no "%tenantID" left and keeps the first tenant id.
				LAAS_PATT_ENV_NAME = LAAS_PATT_ENV_NAME.replace("%tenantID", tenantID);
				pattern.append(LAAS_PATT_ENV_NAME);
			}

			pattern.append(LAAS_PATT_ID)
			.append(LAAS_PATT_FILE)
			.append(LAAS_PATT_TIMESTAMP)
			.append(LAAS_PATT_LEVEL)
			.append(LAAS_PATT_LOGGER)
			.append(LAAS_PATT_THREAD)
			.append(LAAS_PATT_MESSAGE)
			.append(LAAS_PATT_LANG)
			.append(LAAS_PATT_END);

			return pattern.toString();
		}

		/**
		 * Attaches every appender in _appenders to "IS" and to each orphan logger, and gives each
		 * orphan the current IS level. It then turns off additivity of "IS", refreshes the loggers
		 * and starts the "IS" logger configuration if needed.
		 */
		private void linkAppendersToLoggers() {

			// Associate appenders with the IS logger
			Logger logger = org.apache.logging.log4j.LogManager.getLogger("IS");
			this.addAppendersToLogger(logger);

			// Associate orphan loggers with IS appender.
			Logger orphanLogger = null;
			String propValue =  Config.getProperty(ORPHAN_LOGGER_KEY);
			String orphanLoggerList = "";
			if(propValue == null)
				orphanLoggerList = defaultOrphanLoggers;
			else
				orphanLoggerList = propValue;

			// set the property and populate it with all the loggers.
			Config.setProperty(ORPHAN_LOGGER_KEY, orphanLoggerList);

			if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {

				StringTokenizer	list = new StringTokenizer(orphanLoggerList, ",");
				if (list != null) {

					String		orphan = null;

					Level ISLogLevel = org.apache.logging.log4j.LogManager.getLogger("IS").getLevel();

					while (list.hasMoreTokens()) {
						orphan = list.nextToken();
						if (orphan != null) {
							orphan = orphan.trim();
							orphanLogger = org.apache.logging.log4j.LogManager.getLogger(orphan);
							this.addAppendersToLogger(orphanLogger);
							SCLogUtil.updateLevel(orphan, ISLogLevel.name(), false);
						}
					}
				}
			}

			// updateLoggers is needed for the appender and additivity changes to reach the live
			// loggers.
			Log4j2ConfigurationTools.setLoggerAdditivity("IS", false,getLog4j2Context(false));		
			getLog4j2Context(false).updateLoggers();
			this.startLog4j2Logger("IS");
		}


		/**
		 * Rebuilds _appenders: a rolling file appender when a file pattern exists, otherwise
		 * console output. It adds both LaaS console appenders in JSON mode when a console layout
		 * exists, and the plain "IS.ConsoleLog" appender outside JSON mode when console output is
		 * on.
		 */
		private void createAppenders() {

			_appenders = new ArrayList<Appender>();
			if (null != _filenamePattern) {  				 

				String logSize = Config.getProperty("watt.server.serverlogRotateSize");
				// Read from JVM system properties through Integer.getInteger, not from Config. A
				// value of 0 or anything below -1 is normalised to -1; for example, 0 becomes -1
				// and so means keep everything.
				int filesToKeep = Integer.getInteger("watt.server.serverlogFilesToKeep", -1);
				if (filesToKeep == 0 || filesToKeep < -1) {
					filesToKeep = -1;
				}

				Appender syncApp = null; 
				// Each appender is started before it is registered, so it can take events as soon
				// as loggers reference it.
				if(queued){
					syncApp =  createRollingFileAppender(layout, logSize, filesToKeep);
					syncApp.start();
					enableAsyncAppender(syncApp);
				}
				else{

					Appender rollingApp = createRollingFileAppender( layout, logSize, filesToKeep);
					rollingApp.start();
					this.getLog4j2Configuration().addAppender(rollingApp);
					_appenders.add(rollingApp);
				}

			} else
				useConsoleAppender = true;

			// The LaaS console appenders, on the JSON layout built when the log goes to the console.
			if(Config.isLogFormatJSON(Server.getArgs()) && console_layout != null)
				for(String name : new String[] {"LaasConsoleLog", "ShortLaasConsoleLog"}){
					Appender laasApp = ConsoleAppender.newBuilder().setConfiguration(getLog4j2Configuration())
							.setLayout(console_layout).setName(name).setIgnoreExceptions(false).build();
					laasApp.start();
					this.getLog4j2Configuration().addAppender(laasApp);
					_appenders.add(laasApp);
				}

			if(!Config.isLogFormatJSON(Server.getArgs()))
				if(useConsoleAppender){ 


					ConsoleAppender.Builder<?> builder = ConsoleAppender.newBuilder();
					builder.setConfiguration(getLog4j2Configuration());
					builder.setTarget(ConsoleAppender.Target.SYSTEM_OUT);
					// A console layout, when built, is preferred so console lines carry the source
					// identifier prefix.
					if(console_layout == null)
						builder.setLayout(layout);
					else
						builder.setLayout(console_layout);
					builder.setName("IS.ConsoleLog");
					builder.setIgnoreExceptions(false);
					Appender consoleApp = builder.build();
					consoleApp.start();

					this.getLog4j2Configuration().addAppender(consoleApp);
					_appenders.add(consoleApp);
				}		
		}


		/*
		 * Returns a handler that reloads the configuration when a changed
		 * property value differs from the old one.
		 */
		@Override
		public Function<PropertyChangeEvent, Boolean> handleConfigurationChange() throws Exception {

			// Events whose old and new values are equal, including both null, return FALSE without
			// reloading.
			Function<PropertyChangeEvent, Boolean> handleConfigurationChange = propertyChangeEvent -> {
				if(java.util.Objects.equals(propertyChangeEvent.getNewValue(), propertyChangeEvent.getOldValue())){
					return Boolean.FALSE;
				}
				return reloadConfiguration();
			};

			return handleConfigurationChange;

		}

		/**
		 * Reload configuration.
		 *
		 * @return true, if successful
		 */
		public boolean reloadConfiguration(){
			// Repeats the constructor's Log4j2 setup in the same order, but does not reinstall the
			// consumer listener or the property change listener.
			queued =  Config.getBooleanProperty(true, "watt.server.log.queued");

			createLayouts();
			createAppenders();
			linkAppendersToLoggers();
			configureLoggersFromFile(Server.getConfDir());
			removeLaasAppendersFromLogger();

			return true;
		}


		/**
		 * Configure loggers from file.
		 *
		 * @param configDir the config dir
		 */
		public void configureLoggersFromFile(File configDir) {
			// Reads loggers.cnf from the given directory. A missing or unreadable file leaves the
			// properties empty, so nothing changes. Each key is a logger name without the "IS."
			// prefix; for example, "Foo=WARN" sets the Log4j2 logger "IS.Foo" to WARN and the
			// consumer filter for "Foo" to WARN. Level.toLevel maps an unknown name to DEBUG.
			Properties currentProps = new Properties();
			try (FileInputStream fis = new FileInputStream(new File(configDir, "loggers.cnf"));
				) {

				currentProps.load(fis);
			} catch (IOException e) {
				//currentProps.load failed. Using whatever is already loaded.
			}
			String prefix = "IS.";
			Enumeration keys = currentProps.keys();
			String logger = null;
			String val = null;
			Level level = null;
			SCLogConsumer scLogConsumer = getSCLogConsumer();
			while(keys.hasMoreElements()) {
				logger = (String)keys.nextElement();
				val = currentProps.getProperty(logger);
				if (val != null) {
					level = Level.toLevel(val);
				} else {
					level = null;
				}
				SCLogUtil.updateLevel(prefix+logger, val, true);
				scLogConsumer.setFilter(logger, level);
			}
		}

		/**
		 * @return the Log4j2Configuration
		 */
		private Configuration getLog4j2Configuration() {
			return getLog4j2Context(false).getConfiguration();			
		}

		/**
		 * getLoggerConfig returns the nearest configured ancestor when the name has no exact
		 * entry. It is started only if it is neither started nor starting, so repeated reloads are
		 * harmless.
		 */
		private void startLog4j2Logger(String loggerName) {
			final LoggerConfig loggerConfig = getLog4j2Configuration().getLoggerConfig(loggerName);
			if (!loggerConfig.isStarted() && !loggerConfig.isStarting()) {
				loggerConfig.start();
			}			
		}

		/**
		 * Every caller here passes false, so all calls resolve the same context that the rest of
		 * the Log4j2 setup uses.
		 */
		private LoggerContext getLog4j2Context(boolean currentContext) {
			return (LoggerContext) org.apache.logging.log4j.LogManager.getContext(currentContext);			
		}

		/**
		 * linkAppendersToLoggers attaches both LaaS console appenders to every linked logger; this
		 * keeps at most one. Outside JSON mode both are removed; in JSON mode
		 * watt.server.log.shortkey true keeps "ShortLaasConsoleLog" and false keeps
		 * "LaasConsoleLog".
		 */
		private void removeLaasAppendersFromLogger() {
			if(!Config.isLogFormatJSON(Server.getArgs())){
				this.getLog4j2Configuration().getLoggers().values().forEach(c -> {
					c.removeAppender("LaasConsoleLog");
					c.removeAppender("ShortLaasConsoleLog");
				});
				this.getLog4j2Configuration().getRootLogger().removeAppender("LaasConsoleLog");
				this.getLog4j2Configuration().getRootLogger().removeAppender("ShortLaasConsoleLog");
				this.getLog4j2Context(false).updateLoggers();
			}else{
				if(Config.getBooleanProperty(false, "watt.server.log.shortkey")){
					this.getLog4j2Configuration().getLoggers().values().forEach(c -> c.removeAppender("LaasConsoleLog"));
					this.getLog4j2Configuration().getRootLogger().removeAppender("LaasConsoleLog");
					this.getLog4j2Context(false).updateLoggers();
				}else{
					this.getLog4j2Configuration().getLoggers().values().forEach(c -> c.removeAppender("ShortLaasConsoleLog"));
					this.getLog4j2Configuration().getRootLogger().removeAppender("ShortLaasConsoleLog");
					this.getLog4j2Context(false).updateLoggers();
				}

			}
		}


		/**
		 * Release resources associated with this log handler.
		 */
		@Override
		public void destroy() {
			// Stopping the thread first lets it drain the queue through the writer before the
			// writer is closed below.
			if (null != _logThread)
				_logThread.shutdown();

			if (null != _logCon)
				_logCon.setListener(null);

			try {
				// The writer over standard output is flushed, not closed, so the console stays open.
				if (null != _osw && null == _filenamePattern)
					_osw.flush();
				else if (null != _osw)
					_osw.close();
			} catch (IOException ioe) {
				/*
				 * noop
				 */
			}

			// Falls back to the default orphan list if the property is unset, then detaches this
			// handler's appenders from each listed logger.
			String orphanLoggerList = Config.getProperty(defaultOrphanLoggers, ORPHAN_LOGGER_KEY);
			if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {

				StringTokenizer	list = new StringTokenizer(orphanLoggerList, ",");
				if (list != null) {
					String		orphan = null;
					while (list.hasMoreTokens()) {
						orphan = list.nextToken();
						if (orphan != null) {
							orphan = orphan.trim();
							this.removeAppendersFromLogger(orphan);
						}
					}
				}
			}			

			// After detaching from "IS" and the three named loggers, each appender is stopped;
			// setting the list to null afterwards makes the helper methods no-ops.
			if(_appenders != null){

				removeAppendersFromLogger("IS");
				removeAppendersFromLogger("WEBMETHODS.DEFAULT");
				removeAppendersFromLogger("log4j.logger.com.webmethods.wsstack");
				removeAppendersFromLogger("log4j.logger.com.webmethods.is.security");
				closeAppenders();
			}
			_appenders = null;
			_osw = null;
			_fos = null;
		}

		/**
		 * Get the name of the file to which this handler writes output.
		 * 
		 * @return The name of the file to which this handler writes output.
		 */
		public String getFilename() {
			return _filename;
		}

		/**
		 * Update level
		 */
		@Override
		public void setFilterLevel(int level) {
			// The consumer filter is always updated. In the Log4j2 mode, the IS logger gets the
			// translated level, and the root logger gets it too only when the new code is at or
			// above the code recorded at construction. Each orphan logger then copies the IS
			// logger's resulting level.
			_logCon.setFilterLevel(level);
			if(sclogger){
				Level log4jLvl = LevelTranslator.findLog4jLevel(level);
				Log4j2ConfigurationTools.setLoggerLevel("IS", log4jLvl,false,getLog4j2Context(false));

				if(level >= rootLoggerInitialLevel)
					Log4j2ConfigurationTools.setLoggerLevel(org.apache.logging.log4j.LogManager.getRootLogger().getName(), log4jLvl,false,getLog4j2Context(false));
				// "com.talrero.is" follows the IS level only if it had no explicit level at
				// construction.
				if(sagLoggerInitialLevel == null)
					Log4j2ConfigurationTools.setLoggerLevel("com.talrero.is",log4jLvl,false ,getLog4j2Context(false));
				// update orphan loggers
				String orphanLoggerList = Config.getProperty(ORPHAN_LOGGER_KEY);
				if (orphanLoggerList != null && orphanLoggerList.trim().length() > 0) {

					StringTokenizer	list = new StringTokenizer(orphanLoggerList, ",");
					if (list != null) {
						String		orphan = null;
						Level ISLogLevel = org.apache.logging.log4j.LogManager.getLogger("IS").getLevel();

						while (list.hasMoreTokens()) {
							orphan = list.nextToken();
							if (orphan != null) {
								orphan = orphan.trim();
								Log4j2ConfigurationTools.setLoggerLevel(orphan, ISLogLevel,false,getLog4j2Context(false));
							}
						}
					}
				}

			}

		}

		/**
		 * Add a product id to the consumer's filter.
		 */
		public void addFilterProductId(String prodId) {
			_logCon.addFilterProductId(prodId);
		}

		/**
		 * Add a product id with its major versions to the consumer's filter.
		 */
		public void addFilterProductId(String prodId, int[] majors) {
			_logCon.addFilterProductId(prodId, majors);
		}

		/**
		 * Remove a product id from the consumer's filter.
		 */
		public void removeFilterProductId(String prodId) {
			_logCon.removeFilterProductId(prodId);
		}

		/**
		 * current log level
		 */
		@Override
		public int getFilterLevel() {
			return _logCon.getFilterLevel();
		}

		/**
		 * Get the product ids for logging.
		 */
		public Hashtable getFilterProductIds() {
			return _logCon.getFilterProductIds();
		}


		/**
		 * Get timestamp format from system property
		 * 
		 * @return the timestamp format
		 */
		public static String getTimestampFormat() {
			// An unset or empty watt.server.dateStampFmt gives "yyyy-MM-dd HH:mm:ss z";
			// createLayouts uses this as the fallback for watt.debug.dateStampFmt.
			String format = System.getProperty("watt.server.dateStampFmt");
			if (format==null || format.length()==0) format = "yyyy-MM-dd HH:mm:ss z";
			return format;
		}

		private String getTimestampPattern() {
			StringBuilder sb = new StringBuilder("%d{");
			sb.append(getTimestampFormat());
			sb.append("}");
			return sb.toString();
		} 

		/**
		 * Relies on the Log4j2 mode, where the consumer was created by an SCLogManager.
		 */
		public SCLogConsumer getSCLogConsumer() {
			return ((SCLogConsumer)_logCon);
		}
		/**
		 * Queue the entry for the logging thread, or write it now if there
		 * is no queue.
		 */
		private synchronized void handleEntry(JournalLogEntry entry) {

			/*
			 * If we have a queue, defer the write.
			 */
			if (_queue != null)
				_queue.enq(entry);

			/*
			 * If we don't have a queue, do it now.
			 */
			else {
				handleEntry1(entry);
			}

		}

		/**
		 * Write an entry to the log file, rolling the file over when its
		 * roll time has passed.
		 * 
		 * @param entry the entry
		 */
		private void handleEntry1(JournalLogEntry entry) {

			// Called only from handleEntry when there is no queue, or from the LogThread, so it is
			// never run by two threads at once.
			try {

				/*
				 * Check for log rollover.
				 */
				if (_filenamePattern != null
						&& System.currentTimeMillis() >= _rollTime) {

					_osw.close();

					_filename = DailyFileUtil.generateFilename(_filenamePattern);
					_rollTime = DailyFileUtil.getMidnightTime();
					// Opened without append, so an existing file with the generated name is
					// overwritten.
					_fos = new FileOutputStream(_filename);
					_osw = new OutputStreamWriter(_fos, _encoding);
				}

				/*
				 * Determine what classloader to use for generating the message.
				 * If none is set or it is defunct, use the current one.
				 */
				if (_loader == null || _loader.isDefunct()) {
					// A missing or defunct class loader is replaced with the current one before
					// the message is built.
					_loader = ServerClassLoader.getCurrent();
				}

				/*
				 * write the message and a newline
				 */
				String msg = entry.getMessage(_loader, JournalLogger.getDateFormat());
				_osw.write(msg);
				_osw.write(_newLine);
				// Flushing after each entry puts every line on disk before the next one is
				// handled.
				_osw.flush();

				/*
				 * Reset the notification flag.
				 */
				_notifySent = false;
			} catch (IOException e) {

				/*
				 * Issue a log notification but only if it wasn't already done.
				 */
				if (!_notifySent) {
					_notifySent = true;
					// Only the first failure of a run is reported; the flag stays set until a
					// write succeeds.
					_logCon.failureNotify(e);
				}
			}
		}

		/**
		 * Each appender is attached at the logger's own current level.
		 */
		private void addAppendersToLogger(Logger logger) {

			if ((logger == null) || (_appenders == null))
				return;

			for(Appender appender : _appenders)
				if(appender != null){
					Log4j2ConfigurationTools.addAppender(logger, appender, logger.getLevel(),getLog4j2Context(false));
				}
		}

		/**
		 * Detaches by appender name; an empty logger name or a null list does nothing.
		 */
		private void removeAppendersFromLogger(String loggerName) {

			if (Strings.isEmpty(loggerName)||(_appenders == null))
				return;
			for(Appender appender : _appenders)
				if(appender != null)
					Log4j2ConfigurationTools.removeAppender(loggerName, appender.getName(),getLog4j2Context(false));
		}

		private void closeAppenders(){

			if(_appenders == null)
				return;

			for(Appender appender : _appenders)
				if(appender != null){
					appender.stop();
				}
		}

		/**
		 * shutdownState moves from 0 (running) to 1 (shutdown asked) to 2 (exited); it is volatile
		 * so shutdown sees the thread's change.
		 */
		private class LogThread extends Thread {
			volatile int shutdownState = 0;

			LogThread() {
				setName("Log Thread");
			}

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				while (true) {
					/*
					 * If we have been commanded to shutdown, toggle the
					 * shutdown state code and exit the thread when the queue is
					 * empty so no messages are lost.
					 */
					if (shutdownState == 1 && _queue.isEmpty()) {
						shutdownState = 2;
						return;
					}

					JournalLogEntry entry = (JournalLogEntry) _queue.deq();
					// The null that shutdown enqueues only wakes the loop, so it is skipped here.
					if (entry == null)
						continue;

					/*
					 * Handle the entry.
					 */
					handleEntry1(entry);
				}
			}

			/**
			 * Command the thread to shutdown and wait for it to do so. Note
			 * that if the thread never returns, we never return either.
			 */
			public void shutdown() {
				shutdownState = 1;
				// The null entry wakes the thread if it is waiting on the queue, so it sees the
				// new state.
				_queue.enq(null);
				// Busy-waits until run() sets shutdownState to 2, which happens only once the
				// queue is empty, or until the thread has died. If the thread is stuck in a write,
				// this loop never exits and destroy() hangs with it.
				while (shutdownState == 1 && isAlive())
					Thread.yield();
			}
		}

		/**
		 * Delegates rollover to a DefaultRolloverStrategy, after adjusting the pattern processor's
		 * previous file time, and logs the times around each step when debug logging is enabled.
		 */
		static class WmISRolloverStrategy implements org.apache.logging.log4j.core.appender.rolling.RolloverStrategy {
			DefaultRolloverStrategy realStrategy;
			boolean sizeBasedRollingEnabled = false;
			public WmISRolloverStrategy(DefaultRolloverStrategy inStrategy, boolean inSizeBasedRollingEnabled) {
				realStrategy = inStrategy;
				sizeBasedRollingEnabled = inSizeBasedRollingEnabled;
			}
			/**
			 * @param inMgr 
			 * Performs the rollover.
			 * @return The description of the rollover.
			 */
			@Override
			public RolloverDescription rollover(RollingFileManager inMgr) {
				boolean log = JournalLogger.isLogEnabled(35, 9);
				if (log) { dumpTimes(inMgr, "entering rollover()"); }
				//Adjust the previous file time before the default strategy rolls over.
				setPrevFileTime(inMgr, log);
				if (log) { dumpTimes(inMgr, "Begin rollover()"); }

				RolloverDescription returnDesc = realStrategy.rollover(inMgr);
				if (log) { dumpTimes(inMgr, "after the real rollover"); }
				return returnDesc;
			}
			/**
			 * Without size rolling, the previous time is the processor's current file time. With
			 * size rolling, the manager's file time is used instead when it is more than one day
			 * plus 1 ms later. For example, with a current time of 0 and a file time of 86,400,002
			 * ms, the gap exceeds 86,400,001, so 86,400,002 is used.
			 */
			private void setPrevFileTime(RollingFileManager inMgr, boolean log) {
				PatternProcessor pp = inMgr.getPatternProcessor();
				long currentTime = pp.getCurrentFileTime();
				long prevFileTime = currentTime;
				if (sizeBasedRollingEnabled) {
					long fileTime = inMgr.getFileTime();
					long oneDay = 60 * 60 * 24 * 1000; //daily rolling in millis
					if ((fileTime - currentTime) > oneDay+1) {  //got sizeRolled and the next file is tomorrow's
						if (log) { log("Size based rolling enabled; Mgr filetime is next day; setting mgr filetime as prev filetime: %s (%d)", new Date(fileTime), fileTime); }
						prevFileTime = fileTime;
					} else {
						if (log) { log("Size based rolling enabled; Mgr filetime is the same day; setting current filetime as prev filetime: %s (%d)", new Date(currentTime), currentTime); }
					}
				} else {
					if (log) { log("Size based rolling is not enabled; setting current filetime as prev filetime: %s (%d)", new Date(currentTime), currentTime); }
				}
				pp.setPrevFileTime(prevFileTime);
			}

			/**
			 * Logs the manager's file time and the processor's previous, current and next times,
			 * both as dates and as raw milliseconds.
			 */
			private void dumpTimes(RollingFileManager inMgr, String inLabel) {

				long fileTime = inMgr.getFileTime();
				log("%s - mgr file time: %s (%d)", inLabel, new Date(fileTime), fileTime);
				PatternProcessor pp = inMgr.getPatternProcessor();
				log("...pattProc file times:");
				long prevTime = pp.getPrevFileTime();
				log("......prev: %s (%d)", new Date(prevTime), prevTime);
				long currentTime = pp.getCurrentFileTime();
				log("......current: %s (%d)", new Date(currentTime), currentTime);
				long nextTime = pp.getNextFileTime();
				log("......next: %s (%d)", new Date(nextTime), nextTime);
			}

			static String format(String inPatt, Object ... inSubs) {
				return String.format(inPatt, inSubs);
			}
			/**
			 * Every message goes through JournalLogger.logDebugPlus with fixed arguments after
			 * being formatted with String.format.
			 */
			static void log(String inPatt, Object ... inSubs) {
				JournalLogger.logDebugPlus(4, 9999, 35, WmISRolloverStrategy.format(inPatt, inSubs));
			}
		}

	}
