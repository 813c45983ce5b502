// Stand-in for the maker's auditing library: configuration in config/AuditConfig.xml, records written as JSON lines to file destinations or as rows to database destinations.
package com.talrero.sc.auditing.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.b2b.server.JNDIContextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WmAuditingComponent {
    private static final Administrator ADMIN = new Administrator();
    private static final Configurator CONFIGURATOR = new Configurator();
    private static final TypeManager TYPES = new TypeManager();

    private WmAuditingComponent() {
    }

    public static IWmAuditingAdministrator getAdministrator() {
        return ADMIN;
    }

    public static IWmAuditingConfigurator getConfigurator() {
        return CONFIGURATOR;
    }

    public static IWmAuditTypeManager getTypeManager() {
        return TYPES;
    }

    static File home() {
        return new File(System.getProperty("watt.server.homeDir", "."));
    }

    static File configFile(String name) {
        return new File(new File(home(), "config"), name);
    }

    /** A file: or dir: URI as a file under the server home. */
    static File file(String uri, String loggerName) {
        String path = uri.substring(uri.indexOf(':') + 1);
        if (path.startsWith("//")) {
            path = path.substring(2);
        }
        path = path.replace("%20", " ");
        File f = new File(path);
        if (!f.isAbsolute()) {
            f = new File(home(), path);
        }
        return uri.startsWith("dir:") ? new File(f, loggerName.replace(" ", "") + ".log") : f;
    }

    // ---- record types

    static final class TypeManager implements IWmAuditTypeManager {
        private final Map<String, IWmAuditFieldType> fields = new ConcurrentHashMap<String, IWmAuditFieldType>();

        public IWmAuditFieldType getAuditFieldType(String className) {
            return fields.computeIfAbsent(className, c -> {
                try {
                    Constructor<?> k = Class.forName(c).getConstructor();
                    return (IWmAuditFieldType) k.newInstance();
                } catch (ReflectiveOperationException e) {
                    String simple = c.substring(c.lastIndexOf('.') + 1).replace("FieldType", "");
                    return new Field(simple);
                }
            });
        }
    }

    /**
     * Any field type this stub cannot load by class name becomes a nullable VARCHAR of at most
     * 4000, whatever the class stands for.
     */
    static final class Field implements IWmAuditFieldType {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() { return name; }

        public int getType() { return Types.VARCHAR; }

        public boolean isNullable() { return true; }

        public int getMaxLength() { return 4000; }
    }

    // ---- run time

    static final class Administrator implements IWmAuditingAdministrator {
        private volatile IWmAuditingConfig config;
        private final Map<String, QueueAdmin> queues = new ConcurrentHashMap<String, QueueAdmin>();
        private final ObjectMapper mapper = new ObjectMapper();

        public boolean isAuditingStarted() {
            return config != null;
        }

        public void configure(IWmAuditingConfig cfg) {
            config = cfg;
            for (IWmQueueConfig q : cfg.getQueues()) {
                queues.computeIfAbsent(q.getName(), QueueAdmin::new);
            }
        }

        /**
         * This stub ignores both the format and the time zone. Nothing written here depends on
         * them: file destinations get one JSON line per record, and the file name comes from the
         * URI alone.
         */
        public void setFileDateFormat(String format, TimeZone timeZone) {
        }

        public IWmAuditQueueAdmin getAuditQueueAdmin(String queueName) {
            return queues.get(queueName);
        }

        /**
         * The destination of the logger (its own, else its queue's), or null when the
         * configuration does not hold the logger.
         */
        private IWmDestinationConfig target(String loggerName) throws IOException {
            IWmAuditingConfig cfg = config;
            if (cfg == null) {
                // auditing starts from the stored configuration
                cfg = CONFIGURATOR.readAuditingConfig("AuditConfig.xml");
                configure(cfg);
            }
            for (IWmLoggerConfig l : cfg.getLoggers()) {
                if (l.getName().equals(loggerName)) {
                    String destName = l.getDestination();
                    for (IWmQueueConfig q : cfg.getQueues()) {
                        if (destName == null && q.getName().equals(l.getQueue())) {
                            destName = q.getDestination();
                        }
                    }
                    for (IWmDestinationConfig d : cfg.getDestinations()) {
                        if (d.getName().equals(destName)) {
                            return d;
                        }
                    }
                    throw new IOException("no destination " + destName);
                }
            }
            return null;
        }

        /**
         * Records are written at once, on the calling thread, in this stub. The logger's queue
         * only helps find the destination. The queue's retries, backoff and size, the logger's
         * asynchronous and validate flags, and the destination's rollover and delimiters are never
         * applied.
         */
        public void write(String loggerName, Map<String, Object> record) throws Exception {
            IWmDestinationConfig d = target(loggerName);
            if (d == null) {
                throw new IOException("no logger " + loggerName);
            }
            if (!d.isFile() && !d.isDirectory()) {
                Database.insert(d.getUri(), Database.table(loggerName), record);
                return;
            }
            File f = file(d.getUri(), loggerName);
            f.getParentFile().mkdirs();
            String line = mapper.writeValueAsString(record);
            synchronized (this) {
                try (PrintWriter out = new PrintWriter(new FileWriter(f, true))) {
                    out.println(line);
                }
            }
        }

        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> read(String loggerName) throws Exception {
            IWmDestinationConfig d = target(loggerName);
            if (d == null) {
                return new ArrayList<Map<String, Object>>();
            }
            if (!d.isFile() && !d.isDirectory()) {
                return Database.select(d.getUri(), Database.table(loggerName));
            }
            File f = file(d.getUri(), loggerName);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (f.isFile()) {
                synchronized (this) {
                    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            if (line.trim().length() > 0) {
                                list.add(mapper.readValue(line, LinkedHashMap.class));
                            }
                        }
                    }
                }
            }
            return list;
        }
    }

    /**
     * A database destination: its URI is the JNDI name of a data source of the server. A logger's
     * records go to the table named by its record type (WMERROR for the Error Logger, WMTXIN for
     * the Guaranteed Delivery Inbound Logger), else WM plus the first word of its name, into the
     * columns named like the record's fields.
     */
    static final class Database {
        private static final Map<String, String> RECORD_TYPES = Map.of(
                AuditConfigConstants.SERVICE_LOGGER, AuditConfigConstants.SERVICE_LOGGER_RECORDTYPE,
                AuditConfigConstants.SERVICEASSOC_LOGGER, AuditConfigConstants.SERVICEASSOC_LOGGER_RECORDTYPE,
                AuditConfigConstants.SERVICECUSTFLD_LOGGER, AuditConfigConstants.SERVICECUSTFLD_LOGGER_RECORDTYPE,
                AuditConfigConstants.SESSION_LOGGER, AuditConfigConstants.SESSION_LOGGER_RECORDTYPE,
                AuditConfigConstants.ERROR_LOGGER, AuditConfigConstants.ERROR_LOGGER_RECORDTYPE,
                AuditConfigConstants.DOCUMENT_LOGGER, AuditConfigConstants.DOCUMENT_LOGGER_RECORDTYPE,
                AuditConfigConstants.SECURITY_LOGGER, AuditConfigConstants.SECURITY_LOGGER_RECORDTYPE,
                AuditConfigConstants.TXIN_LOGGER, AuditConfigConstants.TXIN_LOGGER_RECORDTYPE,
                AuditConfigConstants.TXOUT_LOGGER, AuditConfigConstants.TXOUT_LOGGER_RECORDTYPE,
                AuditConfigConstants.MESSAGING_LOGGER, AuditConfigConstants.MESSAGING_LOGGER_RECORDTYPE);

        static String table(String loggerName) {
            return RECORD_TYPES.getOrDefault(loggerName, "WM" + loggerName.split(" ")[0].toUpperCase(Locale.ROOT));
        }

        private static Connection connect(String uri) throws Exception {
            return ((DataSource) JNDIContextHelper.getJNDIContext().lookup(uri)).getConnection();
        }

        static void insert(String uri, String table, Map<String, Object> record) throws Exception {
            try (Connection conn = connect(uri)) {
                List<String> cols = new ArrayList<String>();
                // the table's name as the database stores the unquoted name (PostgreSQL in lower case)
                String stored = conn.getMetaData().storesLowerCaseIdentifiers() ? table.toLowerCase(Locale.ROOT) : table;
                // the columns of the table the connection's database and schema hold, not of every one
                try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), conn.getSchema(), stored, null)) {
                    while (rs.next()) {
                        if (record.containsKey(rs.getString("COLUMN_NAME"))) {
                            cols.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                }
                String q = conn.getMetaData().getIdentifierQuoteString();
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String c : cols) {
                    names.append(names.length() == 0 ? q : ", " + q).append(c).append(q);
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
                    for (int i = 0; i < cols.size(); i++) {
                        ps.setObject(i + 1, record.get(cols.get(i)));
                    }
                    ps.executeUpdate();
                }
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        }

        static List<Map<String, Object>> select(String uri, String table) throws Exception {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            try (Connection conn = connect(uri);
                    PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " ORDER BY "
                            + conn.getMetaData().getIdentifierQuoteString() + "AuditTimestamp" + conn.getMetaData().getIdentifierQuoteString());
                    ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> rec = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        rec.put(md.getColumnName(i), md.getColumnType(i) == Types.BIGINT ? rs.getObject(i) : rs.getString(i));
                    }
                    list.add(rec);
                }
            }
            return list;
        }
    }

    static final class QueueAdmin implements IWmAuditQueueAdmin {
        private final String name;
        private volatile int readers = 1;

        QueueAdmin(String name) {
            this.name = name;
        }

        public String getQueueName() { return name; }

        public int getReaderThreadsCount() { return readers; }

        /**
         * This stub only stores the count; no reader threads exist for it to change.
         */
        public void setReaderThreadsCount(int count) { readers = count; }
    }

    // ---- configuration

    static final class Configurator implements IWmAuditingConfigurator {
        public IWmAuditingConfig readAuditingConfig(String fileName) {
            File f = configFile(fileName);
            Config cfg = new Config();
            if (!f.isFile()) {
                return cfg;
            }
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
                Element root = doc.getDocumentElement();
                cfg.serverId = text(root, "server-id");
                for (Element e : children(root, "logDestinations", "logDestination")) {
                    Dest d = new Dest();
                    d.name = text(e, "name");
                    d.uri = text(e, "uri");
                    d.tz = text(e, "tstimezone");
                    for (Element del : children(e, null, "delimiter")) {
                        d.fieldDelim = del.getAttribute("fieldDelimStr");
                        d.recordDelim = del.getAttribute("recordDelimStr");
                    }
                    List<IWmRolloverConfig> ro = new ArrayList<IWmRolloverConfig>();
                    for (Element r : children(e, null, "rollover")) {
                        Rollover x = new Rollover();
                        x.freq = IWmRolloverConfig.RolloverFreq.valueOf(r.getAttribute("frequency").toUpperCase(Locale.ROOT));
                        x.threshold = r.hasAttribute("threshold") ? Long.parseLong(r.getAttribute("threshold")) : 0;
                        x.maxFiles = r.hasAttribute("maxFiles") ? Integer.parseInt(r.getAttribute("maxFiles")) : 0;
                        ro.add(x);
                    }
                    d.rollover = ro.toArray(new IWmRolloverConfig[0]);
                    cfg.dests.add(d);
                }
                Element queues = first(root, "queues");
                if (queues != null && text(queues, "default-max-size") != null) {
                    cfg.defaultMaxSize = Integer.parseInt(text(queues, "default-max-size"));
                }
                for (Element e : children(root, "queues", "queue")) {
                    Queue q = new Queue();
                    q.name = text(e, "name");
                    q.type = "guaranteed".equalsIgnoreCase(text(e, "type")) ? IWmQueueConfig.QueueType.GUARANTEED
                            : IWmQueueConfig.QueueType.VOLATILE;
                    q.destination = text(e, "destination");
                    q.maxSize = num(text(e, "max-size"));
                    q.retries = num(text(e, "num-retries"));
                    q.backoff = num(text(e, "backoff-millisecs"));
                    Element p = first(e, "provider");
                    if (p != null) {
                        q.provider = new Provider(IWmQueueProvider.QueueProviderType.valueOf(p.getAttribute("type").toUpperCase(Locale.ROOT)),
                                p.getAttribute("uri"), num(p.getAttribute("readers")));
                    }
                    cfg.queues.add(q);
                }
                for (Element e : children(root, "loggers", "logger")) {
                    Logger l = new Logger();
                    l.name = text(e, "name");
                    l.queue = text(e, "queue");
                    l.destination = text(e, "destination");
                    l.validate = "true".equalsIgnoreCase(text(e, "validate"));
                    l.asynchronous = "true".equalsIgnoreCase(text(e, "asynchronous"));
                    cfg.loggers.add(l);
                }
            } catch (Exception e) {
                throw new IllegalStateException("AuditConfig.xml could not be read: " + e, e);
            }
            return cfg;
        }

        private static int num(String s) {
            return s == null || s.trim().length() == 0 ? 0 : Integer.parseInt(s.trim());
        }

        private static Element first(Element parent, String tag) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                    return (Element) n;
                }
            }
            return null;
        }

        private static String text(Element parent, String tag) {
            Element e = first(parent, tag);
            return e == null ? null : e.getTextContent().trim();
        }

        private static List<Element> children(Element parent, String group, String tag) {
            List<Element> list = new ArrayList<Element>();
            Element g = group == null ? parent : first(parent, group);
            if (g != null) {
                NodeList nl = g.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(tag)) {
                        list.add((Element) nl.item(i));
                    }
                }
            }
            return list;
        }

        private static String esc(String s) {
            return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
        }

        public void writeAuditingConfig(IWmAuditingConfig config, String fileName) {
            File f = configFile(fileName);
            try (PrintWriter pw = new PrintWriter(new FileWriter(f))) {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<auditingConfig>");
                pw.println("  <server-id>" + esc(config.getServerId()) + "</server-id>");
                pw.println("  <logDestinations>");
                for (IWmDestinationConfig d : config.getDestinations()) {
                    pw.println("    <logDestination>");
                    pw.println("      <name>" + esc(d.getName()) + "</name>");
                    pw.println("      <uri>" + esc(d.getUri()) + "</uri>");
                    if (d.getTSTimeZone() != null) {
                        pw.println("      <tstimezone>" + esc(d.getTSTimeZone()) + "</tstimezone>");
                    }
                    if (d.getFieldDelimiterString() != null || d.getRecordDelimiterString() != null) {
                        pw.println("      <delimiter fieldDelimStr='" + esc(d.getFieldDelimiterString())
                                + "' recordDelimStr='" + esc(d.getRecordDelimiterString()) + "'/>");
                    }
                    if (d.getRolloverConfig() != null) {
                        for (IWmRolloverConfig r : d.getRolloverConfig()) {
                            pw.println("      <rollover frequency=\"" + r.getFrequency().name().toLowerCase(Locale.ROOT)
                                    + "\" threshold=\"" + r.getThreshold() + "\" maxFiles=\"" + r.getMaxFiles() + "\"/>");
                        }
                    }
                    pw.println("    </logDestination>");
                }
                pw.println("  </logDestinations>");
                pw.println("  <queues>");
                pw.println("    <default-max-size>" + config.getDefaultMaxSize() + "</default-max-size>");
                for (IWmQueueConfig q : config.getQueues()) {
                    pw.println("    <queue>");
                    pw.println("      <name>" + esc(q.getName()) + "</name>");
                    pw.println("      <type>" + (q.isGuaranteed() ? "guaranteed" : "volatile") + "</type>");
                    if (q.getDestination() != null) {
                        pw.println("      <destination>" + esc(q.getDestination()) + "</destination>");
                    }
                    if (q.getMaxSize() > 0) {
                        pw.println("      <max-size>" + q.getMaxSize() + "</max-size>");
                    }
                    pw.println("      <num-retries>" + q.getRetries() + "</num-retries>");
                    pw.println("      <backoff-millisecs>" + q.getBackoff() + "</backoff-millisecs>");
                    IWmQueueProvider p = q.getProvider();
                    if (p != null) {
                        pw.println("      <provider type=\"" + p.getProviderType().name().toLowerCase() + "\" uri=\""
                                + esc(p.getURI()) + "\" readers=\"" + p.getNumReaderThreads() + "\"/>");
                    }
                    pw.println("    </queue>");
                }
                pw.println("  </queues>");
                pw.println("  <loggers>");
                for (IWmLoggerConfig l : config.getLoggers()) {
                    pw.println("    <logger>");
                    pw.println("      <name>" + esc(l.getName()) + "</name>");
                    pw.println("      <queue>" + esc(l.getQueue()) + "</queue>");
                    pw.println("      <destination>" + esc(l.getDestination()) + "</destination>");
                    pw.println("      <validate>" + l.getValidate() + "</validate>");
                    pw.println("      <asynchronous>" + l.isAsynchronous() + "</asynchronous>");
                    pw.println("    </logger>");
                }
                pw.println("  </loggers>");
                pw.println("</auditingConfig>");
            } catch (IOException e) {
                throw new IllegalStateException("AuditConfig.xml could not be written: " + e, e);
            }
            ADMIN.configure(config);
        }

        public IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue,
                IWmDestinationConfig destination) {
            IWmAuditingConfig cfg = readAuditingConfig(fileName);
            if (destination != null) {
                cfg.addDestination(destination);
            }
            if (queue != null) {
                cfg.addQueue(queue);
            }
            cfg.addLogger(logger);
            writeAuditingConfig(cfg, fileName);
            return cfg;
        }

        public IWmLoggerConfig createLoggerConfig() { return new Logger(); }

        public IWmQueueConfig createQueueConfig() { return new Queue(); }

        public IWmDestinationConfig createDestinationConfig() { return new Dest(); }

        public IWmRolloverConfig createRolloverConfig() { return new Rollover(); }

        public IWmQueueProvider createQueueProvider() {
            return new Provider(IWmQueueProvider.QueueProviderType.LWQ, null, 1);
        }

        public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType type, String uri, int readers) {
            return new Provider(type, uri, readers);
        }

        public IWmAltOutputConfig createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination dest, String sourceId) {
            return new AltOutput(dest, true, sourceId, null, null);
        }

        public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination dest, String sourceId,
                String fieldDelimiter, String recordDelimiter) {
            return new AltOutput(dest, false, sourceId, fieldDelimiter, recordDelimiter);
        }
    }

    static final class Config implements IWmAuditingConfig {
        String serverId;
        int defaultMaxSize = 100000;
        final List<IWmLoggerConfig> loggers = new ArrayList<IWmLoggerConfig>();
        final List<IWmQueueConfig> queues = new ArrayList<IWmQueueConfig>();
        final List<IWmDestinationConfig> dests = new ArrayList<IWmDestinationConfig>();

        public String getServerId() { return serverId; }

        public void setServerId(String serverId) { this.serverId = serverId; }

        public int getDefaultMaxSize() { return defaultMaxSize; }

        public IWmLoggerConfig[] getLoggers() { return loggers.toArray(new IWmLoggerConfig[0]); }

        public IWmQueueConfig[] getQueues() { return queues.toArray(new IWmQueueConfig[0]); }

        public IWmDestinationConfig[] getDestinations() { return dests.toArray(new IWmDestinationConfig[0]); }

        public void addLogger(IWmLoggerConfig logger) {
            loggers.removeIf(l -> l.getName().equals(logger.getName()));
            loggers.add(logger);
        }

        public void deleteLogger(IWmLoggerConfig logger) { loggers.removeIf(l -> l.getName().equals(logger.getName())); }

        public void addQueue(IWmQueueConfig queue) {
            queues.removeIf(q -> q.getName().equals(queue.getName()));
            queues.add(queue);
        }

        public void addDestination(IWmDestinationConfig destination) {
            dests.removeIf(d -> d.getName().equals(destination.getName()));
            dests.add(destination);
        }

        private String key() {
            StringBuilder sb = new StringBuilder(String.valueOf(serverId)).append(defaultMaxSize);
            for (IWmLoggerConfig l : loggers) {
                sb.append('|').append(l.getName()).append(l.getQueue()).append(l.getDestination()).append(l.isAsynchronous());
            }
            for (IWmQueueConfig q : queues) {
                sb.append('|').append(q.getName()).append(q.getType()).append(q.getDestination()).append(q.getMaxSize())
                        .append(q.getRetries()).append(q.getBackoff());
            }
            for (IWmDestinationConfig d : dests) {
                sb.append('|').append(d.getName()).append(d.getUri());
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Config && key().equals(((Config) o).key());
        }

        @Override
        public int hashCode() {
            return key().hashCode();
        }
    }

    static final class Logger implements IWmLoggerConfig {
        String name, queue, destination;
        boolean validate, asynchronous;
        IWmAltOutputConfig alt;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getQueue() { return queue; }
        public void setQueue(String queue) { this.queue = queue; }
        public String getDestination() { return destination; }
        public void setDestination(String destination) { this.destination = destination; }
        public boolean isAsynchronous() { return asynchronous; }
        /**
         * This is fixed to false in this stub, and AuditConfig.xml has no element that sets it.
         */
        public boolean isComposite() { return false; }
        public boolean getValidate() { return validate; }
        public void setValidate(boolean validate) { this.validate = validate; }
        public IWmAltOutputConfig getAltOutputConfig() { return alt; }
        public void setAltOutputConfig(IWmAltOutputConfig altOutput) { this.alt = altOutput; }
    }

    static final class Queue implements IWmQueueConfig {
        String name, destination;
        QueueType type = QueueType.VOLATILE;
        int maxSize, retries;
        long backoff;
        IWmQueueProvider provider;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public QueueType getType() { return type; }
        public void setType(QueueType type) { this.type = type; }
        public boolean isGuaranteed() { return type == QueueType.GUARANTEED; }
        public String getDestination() { return destination; }
        public void setDestination(String destination) { this.destination = destination; }
        public int getMaxSize() { return maxSize; }
        public void setMaxSize(int maxSize) { this.maxSize = maxSize; }
        public int getRetries() { return retries; }
        public void setRetries(int retries) { this.retries = retries; }
        public long getBackoff() { return backoff; }
        public void setBackoff(long backoff) { this.backoff = backoff; }
        public IWmQueueProvider getProvider() { return provider; }
        public void setProvider(IWmQueueProvider provider) { this.provider = provider; }
    }

    static final class Provider implements IWmQueueProvider {
        final QueueProviderType type;
        final String uri;
        int readers;

        Provider(QueueProviderType type, String uri, int readers) {
            this.type = type;
            this.uri = uri;
            this.readers = readers;
        }

        public QueueProviderType getProviderType() { return type; }
        public String getURI() { return uri; }
        public int getNumReaderThreads() { return readers; }
        public void setNumReaderThreads(int threads) { readers = threads; }
    }

    static final class Dest implements IWmDestinationConfig {
        String name, uri, fieldDelim, recordDelim, tz;
        IWmRolloverConfig[] rollover = new IWmRolloverConfig[0];

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getUri() { return uri; }
        public void setUri(String uri) { this.uri = uri; }
        public boolean isFile() { return uri != null && uri.startsWith("file:"); }
        public boolean isDirectory() { return uri != null && uri.startsWith("dir:"); }
        public IWmRolloverConfig[] getRolloverConfig() { return rollover; }
        public void setRolloverConfig(IWmRolloverConfig[] rollover) { this.rollover = rollover; }
        public String getFieldDelimiterString() { return fieldDelim; }
        public void setFieldDelimiterString(String delimiter) { fieldDelim = delimiter; }
        public String getRecordDelimiterString() { return recordDelim; }
        public void setRecordDelimiterString(String delimiter) { recordDelim = delimiter; }
        public String getTSTimeZone() { return tz; }
        public void setTSTimeZone(String timeZone) { tz = timeZone; }
    }

    static final class Rollover implements IWmRolloverConfig {
        RolloverFreq freq = RolloverFreq.DAILY;
        long threshold;
        int maxFiles;

        public RolloverFreq getFrequency() { return freq; }
        public void setFrequency(RolloverFreq frequency) { freq = frequency; }
        public long getThreshold() { return threshold; }
        public void setThreshold(long threshold) { this.threshold = threshold; }
        public int getMaxFiles() { return maxFiles; }
        public void setMaxFiles(int maxFiles) { this.maxFiles = maxFiles; }
    }

    static final class AltOutput implements IWmAltOutputConfig {
        final AltDestination dest;
        final boolean json;
        final String sourceId, field, record;

        AltOutput(AltDestination dest, boolean json, String sourceId, String field, String record) {
            this.dest = dest;
            this.json = json;
            this.sourceId = sourceId;
            this.field = field;
            this.record = record;
        }

        public AltDestination getAltDestination() { return dest; }
        public boolean isJSON() { return json; }
        public String getSourceId() { return sourceId; }
        public String getFieldDelimiter() { return field; }
        public String getRecordDelimiter() { return record; }

        @Override
        public boolean equals(Object o) {
            return o instanceof AltOutput && dest == ((AltOutput) o).dest && json == ((AltOutput) o).json
                    && Objects.equals(sourceId, ((AltOutput) o).sourceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dest, json, sourceId);
        }
    }
}
