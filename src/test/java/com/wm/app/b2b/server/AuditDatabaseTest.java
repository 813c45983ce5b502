/*
 * Starts a server on a copied home with error auditing switched on by a System property. It then
 * sends error records to a database destination. One test reads them from the embedded ISCoreAudit
 * pool; the other rebinds ISCoreAudit to an in-memory H2 database that turns unquoted names to
 * lower case, and restores the embedded pool afterwards. Both tests change the shared Error Logger
 * to write to the database, and that change stays for the rest of the class.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Audit records in the embedded database: the shipped ISCoreAudit function points at the embedded
 * pool, whose core audit tables the server creates at start.
 */
class AuditDatabaseTest {

	/**
	 * Static, so JUnit makes one folder for the whole class, which holds the copied home.
	 */
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		// Set before start so the server reads it at startup, and cleared again in stop.
		System.setProperty("watt.server.auditlog.error", "true");
		StartedServer.start(StartedServer.copyHome(tmp, true));
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("watt.server.auditlog.error");
		StartedServer.stop();
	}

	@Test
	void errorRecordsOfADatabaseDestinationLandInTheTableAndAreReadBack() throws Exception {
		StartedServer.asAdministrator();
		AuditConfigurator loggers = AuditConfigurator.instance();
		AuditLoggerDefaultConfig error = loggers.getAuditLogger("Error Logger");
		// Sends the Error Logger's records to the database as well, through updateLogger. The
		// change is global and outlasts this test.
		error.setDestinationDatabase(true);
		loggers.updateLogger(error);

		AuditLogManager.errorLog(new IllegalStateException("audit database probe"));

		// The count reads through the ISCoreAudit function's own pool and must be exactly one. The
		// probe text therefore has to be unique in that database.
		try (Connection c = JDBCConnectionManager.getConnection("ISCoreAudit");
				PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM WMERROR WHERE \"ErrorMessage\" LIKE ?")) {
			ps.setString(1, "%audit database probe%");
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next() && rs.getInt(1) == 1);
			}
		}
		// The newest entry read back through AuditLogManager must be the same probe.
		IData[] entries = AuditLogManager.getErrorLog(1, true, null, null);
		String[] msg = IDataUtil.getStringArray(entries[0].getCursor(), "ErrorMessage");
		assertTrue(msg[0].contains("audit database probe"), String.valueOf(entries[0]));
	}

	@Test
	void errorRecordsLandInTheConnectionsSchemaOfADatabaseThatKeepsNamesInLowerCase() throws Exception {
		StartedServer.asAdministrator();
		// An in-memory H2 database named lowerAudit. DATABASE_TO_LOWER stores unquoted names in
		// lower case, and DB_CLOSE_DELAY=-1 keeps it while the JVM lives, so the pool and the
		// later check both see the tables made here.
		String url = "jdbc:h2:mem:lowerAudit;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			// The unquoted table name becomes wmerror, while the quoted column names keep their
			// mixed case.
			st.execute("CREATE TABLE WMERROR (\"AuditTimestamp\" BIGINT NOT NULL, \"ServerID\" VARCHAR(256), \"ErrorMessage\" VARCHAR(4000))");
			// another schema holds the table too, as another database the user sees does on MariaDB/MySQL
			st.execute("CREATE SCHEMA OTHER");
			// This second table has no ServerID column, so its columns differ from the one in the
			// connection's own schema.
			st.execute("CREATE TABLE OTHER.WMERROR (\"AuditTimestamp\" BIGINT NOT NULL, \"ErrorMessage\" VARCHAR(4000))");
		}
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		// The current ISCoreAudit configuration is kept so that finally can bind the function back
		// to it.
		IJDBCFunctionConfig core = admin.getFunctionConfig("ISCoreAudit");
		JDBCDriverConfig h2 = new JDBCDriverConfig();
		h2.setName("H2");
		h2.setDriverClass("org.h2.Driver");
		IJDBCConnPoolConfig pc = admin.createConnPoolConfig();
		pc.setName("lowerPool");
		pc.setURL(url);
		JDBCFunctionConfig fc = new JDBCFunctionConfig();
		fc.setName("ISCoreAudit");
		fc.setConnPoolAlias("lowerPool");
		// Binds ISCoreAudit to lowerPool on the H2 driver. From here, audit records for that
		// function go to the H2 URL.
		JDBCConnectionManager.createConnPool(h2, pc, fc);
		try {
			AuditConfigurator loggers = AuditConfigurator.instance();
			AuditLoggerDefaultConfig error = loggers.getAuditLogger("Error Logger");
			error.setDestinationDatabase(true);
			loggers.updateLogger(error);

			// The é checks that non-ASCII text reaches the column intact.
			AuditLogManager.errorLog(new IllegalStateException("lower case probe \u00e9"));

			try (Connection c = DriverManager.getConnection(url);
					PreparedStatement ps = c.prepareStatement("SELECT \"ErrorMessage\" FROM WMERROR")) {
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next() && rs.getString(1).contains("lower case probe \u00e9"));
				}
			}
		} finally {
			// Runs even when the test fails: it binds ISCoreAudit back to the embedded driver and
			// pool with the saved function configuration, so the other test of the class finds the
			// embedded pool again.
			JDBCConnectionManager.createConnPool(admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM),
					admin.getConnPoolConfig(EmbeddedDBCreator.DERBY_POOL), core);
		}
	}
}
