/*
 * Stores and reads OAuth client registrations, scopes, tokens, access and refresh tokens, and
 * authorization codes in tables reached through the JDBC pool named by JDBC_FN_NAME. Most public
 * methods borrow a pooled connection and build their SQL through getSQL from a column array whose
 * first entry is the key. They bind parameters in that array's order and release the connection in
 * a finally block. Writes that touch a parent row and its child rows (a client with its redirect
 * URLs and scopes, or a base token with its access token) turn off auto-commit and then commit or
 * roll back as one unit. The load methods push each row into a CacheCallbackHandler. The lazy
 * loaders and removers return Functions that open their own connection on every call, so the
 * caching layer can fetch or purge single entries on demand. The class holds no instance state and
 * works with ConfigStore, whose cache it reads when loading access tokens and updates when an
 * access token is detached from its base token.
 */
package com.talrero.is.oauth.cache.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.cache.OAuthPersistorException;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AllowedGrants;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.resources.OAuthErrorBundle;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.passman.PasswordManagerException;
import com.wm.util.CipherUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes OAuth clients, scopes, tokens and authorization codes
 * in the IS internal database.
 */
public class DBOAuthPersistor implements OAuthPersistor {

	/**
	 * Pool alias handed to JDBCConnectionManager for get, release and remove. The three helpers
	 * below use the same name so that a connection goes back to the pool it came from.
	 */
	private static final String JDBC_FN_NAME = "ISInternal";

	/**
	 * getSQL compares against these keywords and also writes them into the SQL text, so each
	 * spelling doubles as the SQL keyword. OPERATION_SELECT_WITH_WHERE is the exception: it is
	 * only a marker that makes getSQL emit a plain SELECT followed by a filter on the key column.
	 */
	private static final String OPERATION_INSERT = "INSERT";
	private static final String OPERATION_UPDATE = "UPDATE";
	private static final String OPERATION_SELECT = "SELECT";
	private static final String OPERATION_SELECT_WITH_WHERE = "SELECTwithWHERE";
	private static final String OPERATION_DELETE = "DELETE";

	/**
	 * Padded with a space on each side so it can sit directly between a keyword or column list and
	 * a table name.
	 */
	private static final String FROM = " FROM ";


	/**
	 * Get a connection from the IS internal JDBC pool.
	 */
	static Connection getConnection()
			throws SQLException {
		// Callers handle the result differently. checkOAuthTablesExist, encryptClientSecrets and
		// isScopeAssoctiatedWithToken test it for null and throw ServiceException with message
		// ISS.0010.9014. The other callers use it directly.
		return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
	}

	/**
	 * Release a connection back into the IS internal JDBC pool.
	 */
	static void releaseConnection(Connection conn)
			throws SQLException {
		// Null is accepted and ignored. This lets finally blocks release a connection that was
		// never obtained because getConnection threw.
		if (conn == null)
			return;
		JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
	}

	/**
	 * Remove a connection from the IS internal JDBC pool.
	 */
	static void removeConnection(Connection conn)
			throws SQLException {
		// Unlike releaseConnection, this has no null check. The connection goes to the pool
		// manager for removal, not for reuse.
		JDBCConnectionManager.removeConnection(JDBC_FN_NAME, conn);
	}

	/**
	 * The table probe runs before the secret pass. A missing IS_OAUTH_SCOPE table therefore stops
	 * the migration with an exception before any client row is read or rewritten.
	 */
	@Override
	public void migrate() throws Exception {
		checkOAuthTablesExist(); // fails if the OAuth tables are missing
		encryptClientSecrets(null); // per-client failures are logged
	}

	@Override
	public void reencryptSecrets(WmSecureString newPw) throws Exception {
		// The new password's bytes become the key spec that encryptClientSecrets passes down to
		// CipherUtil.encrypt. Only secrets that CipherUtil.isEncrypted does not accept get
		// rewritten, because both the selection loop and encryptOneClientSecret test for that.
		SecretKeySpec destinationSpec = CipherUtil.constructSecretKeySpec(newPw.toByteArray());
		encryptClientSecrets(destinationSpec); // per-client failures are logged
	}

	/**
	 * Probes the schema by counting rows in IS_OAUTH_SCOPE and discarding the count. The useful
	 * outcome is whether execute throws: a missing table reaches the caller as an SQLException.
	 */
	public static void checkOAuthTablesExist() throws Exception {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection();
			if (conn == null) {
				String msg = new OAuthErrorBundle().getString("ISS.0010.9014");
				throw new ServiceException(msg);
			}
			stmt = conn.createStatement();
			stmt.execute("SELECT COUNT(*) FROM IS_OAUTH_SCOPE");
		} finally {
			if (stmt != null) closeStatement(stmt);
			if (conn != null) releaseConnection(conn);
		}
	}

	/**
	 * Encrypts, with the given key, all client secrets in the database that
	 * are not encrypted yet.
	 */
	private static void encryptClientSecrets(SecretKeySpec newPw) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			if (conn == null) {
				String msg = new OAuthErrorBundle().getString("ISS.0010.9014");
				throw new ServiceException(msg);
			}

			// NULL secrets are excluded, and the NOT LIKE filter with the bound pattern oauth%
			// excludes secrets that begin with oauth. Each remaining row is checked again with
			// isEncrypted before it is rewritten.
			String sql = "SELECT CLIENT_ID, CLIENT_SECRET FROM IS_OAUTH_CLIENTS " +
					"WHERE CLIENT_SECRET IS NOT NULL AND CLIENT_SECRET NOT LIKE ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "oauth%");
			rs = stmt.executeQuery();

			// Failures for one client are logged inside encryptOneClientSecret and are not
			// rethrown. The loop therefore moves on to the next row instead of ending.
			while (rs.next()) {
				String clientId = rs.getString(1);
				String clientSecret = rs.getString(2);
				if (!CipherUtil.isEncrypted(clientSecret))
					encryptOneClientSecret(conn, clientId, clientSecret, newPw);
			}
		} finally {
			// Closing a JDBC statement also closes its current result set, so rs is not closed
			// separately.
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Resolves the plain secret for one client, then encrypts it with newPw and writes it back.
	 * For a secret with the oauth.client. prefix, the password manager is asked for the value
	 * under the client ID. A null answer becomes an empty string and is logged as ISS.0010.9027. A
	 * PasswordManagerException is logged as ISS.0010.9022 and leaves secret null, so nothing is
	 * written. Any other stored value is used as the plain secret.
	 */
	private static void encryptOneClientSecret(Connection conn, String clientId, String clientSecret, SecretKeySpec newPw) {
		// Retrieve the stored client secret from the password manager,
		// or fall back to an empty secret if it is not there
		String secret = null;
		if (clientSecret.startsWith("oauth.client.")) {
			try {
				secret = ConfigStore.getSecretFromPassMan(clientId);
				if (secret == null) {
					secret = "";
					Exception e = new Exception(OAuthUtil.formatMessage(
							"ISS.0010.9027", new String[] { clientId }));
					Server.logError(e);
				}
			} catch (PasswordManagerException e) {
				String msg = OAuthUtil.formatMessage(
						"ISS.0010.9022", new String[] { clientId });
				Server.logError(e, msg);
			}
		} else {
			secret = clientSecret;
		}

		// store new secret to DB
		try {
			// The null check covers the password-manager failure case, and the isEncrypted check
			// keeps an encrypted value from being encrypted again. Any exception from encryption
			// or from the update is logged with ISS.0010.9023 and swallowed.
			if (secret != null && !CipherUtil.isEncrypted(secret)) {
				String encryptedSecret = CipherUtil.encrypt(secret, newPw);
				updateClientSecret(conn, clientId, encryptedSecret);
			}
		} catch (Exception e) {
			String msg = OAuthUtil.formatMessage(
					"ISS.0010.9023", new String[] { clientId });
			Server.logError(e, msg);
		}
	}

	/**
	 * Writes the new secret first, then removes the client's password manager entry. The removal
	 * runs even when the UPDATE matched no row. An SQLException from the UPDATE skips the removal
	 * and reaches encryptOneClientSecret, which logs it.
	 */
	private static void updateClientSecret(Connection conn, String clientId, String encryptedSecret)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			// update encrypted secret value in DB
			String sql = "UPDATE IS_OAUTH_CLIENTS SET CLIENT_SECRET=? WHERE CLIENT_ID=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, encryptedSecret);
			stmt.setString(2, clientId);
			if (stmt.executeUpdate() == 0) {
				// no matching client row; nothing more to do here
			}
			// remove the secret from the password manager
			ConfigStore.removeSecretFromPassMan(clientId);
		} catch (PasswordManagerException e) {
			// let the loop continue
			String msg = OAuthUtil.formatMessage("ISS.0010.9024", new String[] { clientId });
			Server.logError(e, msg);
		} finally {
			if (stmt != null)
				closeStatement(stmt);
			if (conn != null) {
				try {
					releaseConnection(conn);
				} catch (SQLException e) {
					Server.logError(e);
				}
			}
		}
	}

	@Override
	public void deleteToken(Token token) throws SQLException {
		if (token == null)
			return;

		Connection conn = null;
		try {
			conn = getConnection();
			deleteToken(token.getTokenId(), conn);
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * The caller owns conn and its transaction state; this method only prepares, runs and closes
	 * one statement. The bound value is matched against the first entry of Token.TOKEN_COLUMNS,
	 * because getSQL's DELETE filters on COLUMNS[0].
	 */
	public void deleteToken(String tokenId, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS));
			stmt.setString(1, tokenId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Detaches an access token from its base token once the access token row is gone. Replaced
	 * access tokens are skipped. When the access token carries no base token, the token is read
	 * from the database through the lazy loader, which uses a connection of its own.
	 */
	private void removeSubToken(AccessToken accessToken, boolean deleteToken) throws SQLException {
		// If the base token still points at this access token, clear its
		// access token ID in the cache and in the DB.
		if (deleteToken)
			return; // we've called delete-token already

		if (accessToken.isReplaced())
			return;

		Token token = accessToken.getBaseToken();
		if (token == null)
			token = getLazyTokenLoader().apply(accessToken.getTokenId());
		if (token == null)
			return;
		// The ID comparison handles a base token that already points at a newer access token. Only
		// a match is cleared. Example: if the base token holds A2 and the deleted access token is
		// A1, nothing changes.
		if (token.getAccessTokenId() != null &&
				token.getAccessTokenId().equals(accessToken.getAccessTokenId())) {
			token.setAccessTokenId(null);
			token.setUpdate(true);

			// update the cached token asynchronously
			final Token finalToken = token;
			// The cache write runs on a new thread and is not waited for. The database update
			// below can finish before or after it, and both carry the same cleared access token
			// ID.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ConfigStore.getInstance().storeToken(finalToken.getTokenId(), finalToken);
				}
			}).start();
			// Takes a separate pooled connection. When called from deleteAccessToken, two
			// connections are therefore held at once.
			removeSubTokenIdFromToken(token.getTokenId(), true, false);
		}
	}

	/**
	 * Deletes the rows whose first TOKEN_SCOPE_COLUMNS column equals tokenId; insertTokenScopes
	 * fills that column with the token ID. updateToken calls this before insertTokenScopes so that
	 * the stored scope set is replaced rather than merged.
	 */
	static void deleteTokenScopes(String tokenId, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN_SCOPE", Token.TOKEN_SCOPE_COLUMNS));
			stmt.setString(1, tokenId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * A null ID returns before any connection is taken. The client's tokens, redirect URLs and
	 * scopes are deleted first and the client row last, all on one connection. Unlike
	 * insertClientRegistration, this method does not switch off auto-commit and does not roll back
	 * if a later delete fails.
	 */
	@Override
	public void deleteClientRegistration(String clientId)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		if (clientId == null)
			return;

		try {
			conn = getConnection();
			// remove the client's tokens, redirect URLs and scopes first
			deleteClientTokens(clientId, conn);
			deleteClientRedirUrls(clientId, conn);
			deleteClientScopes(clientId, conn);

			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS));
			stmt.setString(1, clientId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Delete all tokens referencing the specified client ID.
	 */
	public static void deleteClientTokens(String clientId, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Built by hand instead of through getSQL because the filter is on CLIENT_ID.
			// insertToken puts CLIENT_ID in the second column, while getSQL's DELETE would filter
			// on the first. Only IS_OAUTH_TOKEN rows are removed; the scope, access and refresh
			// rows of those tokens remain.
			StringBuilder sb = new StringBuilder();
			sb.append(OPERATION_DELETE);
			sb.append(FROM);
			sb.append("IS_OAUTH_TOKEN");
			sb.append(" WHERE CLIENT_ID=?");
			stmt = conn.prepareStatement(sb.toString());
			stmt.setString(1, clientId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Filters on the first CLIENT_REDIR_COLUMNS entry, which insertClientRedirUrls fills with the
	 * client ID. Every redirect row of the client is therefore removed.
	 */
	static void deleteClientRedirUrls(String clientId, Connection conn)
			throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_REDIR", ClientRegistration.CLIENT_REDIR_COLUMNS));
			stmt.setString(1, clientId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Same pattern as the redirect delete: insertClientScopes fills the first CLIENT_SCOPE_COLUMNS
	 * entry with the client ID, so that entry is the filter.
	 */
	static void deleteClientScopes(String clientId, Connection conn)
			throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_SCOPE", ClientRegistration.CLIENT_SCOPE_COLUMNS));
			stmt.setString(1, clientId);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * With deleteToken set, only the IS_OAUTH_TOKEN row is deleted and the method returns early;
	 * the finally block still releases the connection. Otherwise the access token row is deleted
	 * by its ID and the base token is detached through removeSubToken.
	 */
	@Override
	public void deleteAccessToken(AccessToken accessToken, boolean deleteToken)
			throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();

			if (deleteToken) {
				deleteToken(accessToken.getTokenId(), conn);
				JournalLogger.logDebugPlus(9999, 10,
						"DBOAauthPersistor deleted token=" + accessToken.getTokenId() +
								" to delete access token=" + accessToken.getAccessTokenId());
				return;
			}

			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));
			stmt.setString(1, accessToken.getAccessTokenId());
			stmt.executeUpdate();
			// Closed early so the statement is not held open while removeSubToken does its own
			// database work. closeStatement's isClosed check makes the second close in finally
			// harmless.
			closeStatement(stmt);

			// clear the access token ID on the base token
			removeSubToken(accessToken, deleteToken);

			JournalLogger.logDebugPlus(9999, 10,
					"DBOAauthPersistor deleted access token=" + accessToken.getAccessTokenId());

		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Deletes the refresh token row, then sets REFRESHTOKEN_ID to NULL on the base token through
	 * removeSubTokenIdFromToken. That call takes a second pooled connection while this one is
	 * still held, so the two changes do not share a transaction.
	 */
	@Override
	public void deleteRefreshToken(RefreshToken refreshToken)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS));
			stmt.setString(1, refreshToken.getRefreshTokenId());
			stmt.executeUpdate();

			// clear the refresh token ID on the base token
			removeSubTokenIdFromToken(refreshToken.getTokenId(), false, true);
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}


	/**
	 * Returns the IDs of the tokens linked to scopeName in IS_OAUTH_TOKEN_SCOPE, or an empty list
	 * when there are none. An SQLException is logged, and whatever was gathered up to that point
	 * is returned.
	 */
	private List<String> getTokenbyScopeName (String scopeName,Connection connection) {
		List < String> tokenList = new ArrayList<>();
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement("SELECT TOKEN_ID FROM IS_OAUTH_TOKEN_SCOPE WHERE SCOPE_NAME = ?");
			stmt.setString(1, scopeName);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				tokenList.add(resultSet.getString(1));
			}
		} catch (SQLException sqlException) {
			Server.logError(sqlException);
		} finally {
			closeStatement(stmt);
			try {
				releaseConnection(connection);
			} catch (SQLException sqlException) {
				Server.logError(sqlException);
			}
		}
		return tokenList;
	}

	/**
	 * Returns true if the token has an expired access token (its token rows
	 * are then deleted) or if an error occurs, false otherwise.
	 */
	private boolean checkExpiryAndDeleteTokens(String tokenId, Connection connection) {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(
					"SELECT TOKEN_ID,ACCESSTOKEN_ID FROM IS_OAUTH_ACCESSTOKEN WHERE EXPIRE_TIME < ?"
							+ " AND  EXPIRE_TIME <> -1 AND TOKEN_ID=?");
			// The current time in milliseconds is the cutoff, and EXPIRE_TIME -1 marks a
			// never-expiring access token, which is excluded. Example: at time 1000 a row with
			// EXPIRE_TIME 900 matches, while rows with 1500 or -1 do not.
			statement.setLong(1, System.currentTimeMillis());
			statement.setString(2, tokenId);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// The token row is deleted only when it has no refresh token attached. The token's
				// scope rows are deleted in either case.
				connection.createStatement().executeUpdate(
						"DELETE FROM IS_OAUTH_TOKEN WHERE ACCESSTOKEN_ID = '" + resultSet.getString(2)
								+ "' AND REFRESHTOKEN_ID IS NULL");
				connection.createStatement().executeUpdate(
						"DELETE FROM IS_OAUTH_TOKEN_SCOPE WHERE TOKEN_ID = '" + resultSet.getString(1) + "'");
				return true;
			}
		} catch (SQLException e) {
			Server.logError(e);
			// Treating an error as true lets the loop in isScopeAssoctiatedWithToken go on to the
			// next token instead of returning false.
			return true;
		} finally {
			closeStatement(statement);
			try {
				releaseConnection(connection);
			} catch (SQLException sqlException) {
				Server.logError(sqlException);
			}
		}

		return false;
	}

	/**
	 * Goes through the tokens that carry the given scope, deleting those whose
	 * access token has expired.
	 * @return false as soon as a token without an expired access token is found,
	 * true otherwise (also on errors)
	 */
	@Override
	public boolean isScopeAssoctiatedWithToken(String scopeName) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection();
			if (conn == null) {
				String msg = new OAuthErrorBundle().getString("ISS.0010.9014");
				throw new ServiceException(msg);
			}

			stmt = conn.createStatement();
			List<String> tokenIds = getTokenbyScopeName(scopeName,conn);
			// Example: for tokens T1, whose access token has expired, and T2, which is still live,
			// T1's rows are deleted and the check returns true, then T2's check returns false and
			// the method returns false. An empty token list ends with true.
			for (String tokenId : tokenIds) {
				if (checkExpiryAndDeleteTokens(tokenId, conn) == false)
					return false;
			}

		} catch (SQLException | ServiceException e) {
			Server.logError(e);
		} finally {
			if (stmt != null)
				closeStatement(stmt);
			if (conn != null) {
				try {
					releaseConnection(conn);
				} catch (SQLException sqlException) {
					Server.logError(sqlException);
				}
			}
		}
		return true;
	}

	/**
	 * Empties the four token tables with unfiltered DELETEs: access tokens, then refresh tokens,
	 * then token-scope links, then tokens. All four run on one connection without switching off
	 * auto-commit. sb holds only "DELETE FROM " and is reused with each table name appended.
	 */
	@Override
	public void deleteAllTokens() throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append(OPERATION_DELETE);
			sb.append(FROM);

			// Delete access tokens
			stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_ACCESSTOKEN");
			stmt.executeUpdate();
			closeStatement(stmt);

			// Delete refresh tokens
			stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_REFRESHTOKEN");
			stmt.executeUpdate();
			closeStatement(stmt);

			// Delete token/scope assocs
			stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN_SCOPE");
			stmt.executeUpdate();
			closeStatement(stmt);

			// Delete token table rows
			stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN");
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void insertScopeData(Scope scope) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS));

			// Binds in the order the insert's column list gives: name, serialized values,
			// description, serialized URL templates.
			stmt.setString(1, scope.getName());
			stmt.setBytes(2, scope.getValuesAsBytes());
			stmt.setString(3, scope.getDescription());
			stmt.setBytes(4, scope.getUrlTemplatesAsBytes());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void updateScopeData(Scope scope) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS));

			// getSQL's UPDATE moves the key to the end. The three non-key columns bind first, and
			// the scope name binds last into WHERE.
			stmt.setBytes(1, scope.getValuesAsBytes());
			stmt.setString(2, scope.getDescription());
			stmt.setBytes(3, scope.getUrlTemplatesAsBytes());
			stmt.setString(4, scope.getName());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void deleteScopeData(String scopeName)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		// A null name returns before any connection is taken.
		if (scopeName == null)
			return;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS));
			stmt.setString(1, scopeName);
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * The caller owns conn. In insertAccessToken and updateAccessToken this runs inside their
	 * transaction, so a failure here rolls back together with the access token write. The nine
	 * parameters follow TOKEN_COLUMNS order, token ID first.
	 */
	static void insertToken(Token token, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS));

			stmt.setString(1, token.getTokenId());
			stmt.setString(2, token.getClientId());
			stmt.setString(3, token.getOwnerId());
			stmt.setString(4, token.getGrantType());
			stmt.setString(5, token.getAuthCode());
			stmt.setString(6, token.getTokenType());
			stmt.setString(7, token.getAccessTokenId());
			stmt.setString(8, token.getRefreshTokenId());
			stmt.setString(9, token.getTokenLabel());
			stmt.executeUpdate();

			// Closed before insertTokenScopes prepares its own statement. The close in finally
			// then finds it closed and does nothing.
			closeStatement(stmt);

			insertTokenScopes(token, conn);

		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * A null or empty scope array inserts nothing. One prepared statement is reused, with
	 * clearParameters between rows, and each array element becomes its own row, duplicates
	 * included.
	 */
	static void insertTokenScopes(Token token, Connection conn)
			throws SQLException {
		String[] scopes = token.getScopes();
		if (scopes == null || scopes.length == 0)
			return;

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN_SCOPE", Token.TOKEN_SCOPE_COLUMNS));
			for (String scope : scopes) {
				stmt.setString(1, token.getTokenId());
				stmt.setString(2, scope);
				stmt.executeUpdate();
				stmt.clearParameters();
			}
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Uses the same column order as insertToken, shifted by one: columns two to nine bind as
	 * parameters one to eight, and the token ID binds ninth, into WHERE. Scopes are replaced by
	 * deleting the token's scope rows and inserting the current array, so a null or empty array
	 * leaves the token with no scope rows.
	 */
	static void updateToken(Token token, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS));

			stmt.setString(1, token.getClientId());
			stmt.setString(2, token.getOwnerId());
			stmt.setString(3, token.getGrantType());
			stmt.setString(4, token.getAuthCode());
			stmt.setString(5, token.getTokenType());
			stmt.setString(6, token.getAccessTokenId());
			stmt.setString(7, token.getRefreshTokenId());
			stmt.setString(8, token.getTokenLabel());
			stmt.setString(9, token.getTokenId());
			stmt.executeUpdate();

			closeStatement(stmt);

			deleteTokenScopes(token.getTokenId(), conn);
			insertTokenScopes(token, conn);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Sets the access token ID or the refresh token ID of the given token row to null.
	 * @param tokenId
	 * @param removeAccessTokenid
	 * @param removeRefreshTokenId
	 * @throws SQLException
	 */
	public static void removeSubTokenIdFromToken(String tokenId,
			boolean removeAccessTokenid, boolean removeRefreshTokenId)
					throws SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();

			// The access-token flag takes precedence when both flags are true. The chosen column
			// is set to SQL NULL as parameter one, and the token ID is parameter two.
			StringBuilder sb = new StringBuilder("UPDATE IS_OAUTH_TOKEN SET ");
			if (removeAccessTokenid)
				sb.append("ACCESSTOKEN_ID = ?");
			else if (removeRefreshTokenId)
				sb.append("REFRESHTOKEN_ID = ?");

			sb.append(" WHERE TOKEN_ID = ?");
			stmt = conn.prepareStatement(sb.toString());
			stmt.setNull(1, Types.VARCHAR);
			stmt.setString(2, tokenId);

			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Each row becomes a Token flagged with setUpdate(true). insertAccessToken and
	 * updateAccessToken check that flag, together with isDbUpdatePending, to choose UPDATE over
	 * INSERT for the base token. Scopes are read with one extra query per token on the same
	 * connection while the outer result set stays open, and the finished token then goes to the
	 * callback.
	 */
	@Override
	public void loadTokens(CacheCallbackHandler<Token> callbackHandler)
			throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS));

			String tokenId = null;
			while (rs.next()) {
				Token token = new Token();
				token.setUpdate(true);
				tokenId = rs.getString(1);
				token.setTokenId(tokenId);
				token.setClientId(rs.getString(2));
				token.setOwnerId(rs.getString(3));
				token.setGrantType(rs.getString(4));
				token.setAuthCode(rs.getString(5));
				token.setTokenType(rs.getString(6));
				token.setAccessTokenId(rs.getString(7));
				token.setRefreshTokenId(rs.getString(8));
				token.setTokenLabel(rs.getString(9));
				loadTokenScopes(token, conn);
				callbackHandler.process(token);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Reads the scope name from column two, where insertTokenScopes puts it. Scopes are set only
	 * when at least one row exists, so a token without scope rows keeps the value it already had.
	 */
	static void loadTokenScopes(Token token, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE,
					"IS_OAUTH_TOKEN_SCOPE", Token.TOKEN_SCOPE_COLUMNS));
			stmt.setString(1, token.getTokenId());
			rs = stmt.executeQuery();

			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(2));
			}
			if (!list.isEmpty()) {
				String[] values = new String[list.size()];
				list.toArray(values);
				token.setScopes(values);
			}
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}

	/**
	 * Writes the base token and the access token row in one transaction. The base token is first
	 * pointed at the new access token ID. It is then updated if it is marked as loaded and has a
	 * pending change, and inserted otherwise. Example: a token from loadTokens (isUpdate true)
	 * with isDbUpdatePending true takes the UPDATE path, while a token with isUpdate false takes
	 * INSERT.
	 */
	@Override
	public void insertAccessToken(AccessToken accesstok)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;
		Token token = null;

		try {
			conn = getConnection();
			conn.setAutoCommit(false);

			// store the base token first (insert or update)
			token = accesstok.getBaseToken();
			token.setAccessTokenId(accesstok.getAccessTokenId());

			if (token.isUpdate() && token.isDbUpdatePending()) {
				updateToken(token, conn);
			} else {
				insertToken(token, conn);
			}

			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));

			// The parameters follow ACCESSTOKEN_COLUMNS order: access token ID, base token ID,
			// created time and expire time, the last two in milliseconds.
			stmt.setString(1, accesstok.getAccessTokenId());
			stmt.setString(2, accesstok.getTokenId());
			stmt.setLong(3, accesstok.getCreatedTime());
			stmt.setLong(4, accesstok.getExpireTime());
			stmt.executeUpdate();

			success = true;

		} finally {
			closeStatement(stmt);
			// The pending flag is cleared only on success and before the commit. After a rollback
			// the base token still reports a pending change.
			if (success) {
				if (token != null)
					token.setDbUpdatePending(false);
				conn.commit();
			} else {
				conn.rollback();
			}
			// Auto-commit is restored before release because the connection goes back to the
			// shared pool.
			conn.setAutoCommit(true);
			releaseConnection(conn);
		}
	}

	/**
	 * Handles the base token the same way insertAccessToken does. The access token row is then
	 * updated by ID: base token ID, created time and expire time are parameters one to three, and
	 * the access token ID is last. If no row has that ID, executeUpdate returns zero and the
	 * method still commits.
	 */
	@Override
	public void updateAccessToken(AccessToken accesstok)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;
		Token token = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);

			// now storing the base token (insert or update)
			token = accesstok.getBaseToken();
			token.setAccessTokenId(accesstok.getAccessTokenId());

			if (token.isUpdate() && token.isDbUpdatePending()) {
				updateToken(token, conn);
			} else {
				insertToken(token, conn);
			}

			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));

			stmt.setString(1, accesstok.getTokenId());
			stmt.setLong(2, accesstok.getCreatedTime());
			stmt.setLong(3, accesstok.getExpireTime());
			stmt.setString(4, accesstok.getAccessTokenId());
			stmt.executeUpdate();

			success = true;

		} finally {
			if (success) {
				if (token != null)
					token.setDbUpdatePending(false);
				conn.commit();
			} else {
				conn.rollback();
			}
			conn.setAutoCommit(true);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void updateRefreshToken(RefreshToken refreshtok)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		try {
			conn = getConnection();
			conn.setAutoCommit(false);

			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS));

			// getSQL's UPDATE drops the refresh token ID from SET, so the four remaining columns
			// bind first and the ID binds fifth, into WHERE.
			stmt.setString(1, refreshtok.getTokenId());
			stmt.setInt(2, refreshtok.getRemainingRefreshes());
			stmt.setLong(3, refreshtok.getCreatedTime());
			stmt.setLong(4, refreshtok.getLastRefreshedTime());
			stmt.setString(5, refreshtok.getRefreshTokenId());
			stmt.executeUpdate();

			success = true;

		} finally {
			if (success)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Writes the client row, its redirect URLs and its scopes in one transaction, so a failure in
	 * any of them also rolls back the client row. encryptClientSecret is called during binding and
	 * also stores the encrypted value back on clientReg.
	 */
	@Override
	public void insertClientRegistration(ClientRegistration clientReg)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS));

			stmt.setString(1, clientReg.getClientId());
			stmt.setString(2, clientReg.getName());
			stmt.setString(3, clientReg.getVersion());
			stmt.setInt(4, clientReg.getTypeAsInt());
			stmt.setInt(5, clientReg.getTokenLifetime());
			stmt.setInt(6, clientReg.getTokenRefreshLimit());
			stmt.setString(7, encryptClientSecret(clientReg));
			stmt.setInt(8, clientReg.getEnabledAsInt());
			stmt.setString(9, clientReg.getNotes());
			stmt.setString(10, clientReg.getApprovalPageTitle());
			stmt.setString(11, clientReg.getApprovalPageHeading());
			stmt.setString(12, clientReg.getApprovalPageLogoFilename());
			stmt.setString(13, clientReg.getApprovalPageFooter());
			stmt.setString(14, clientReg.getApprovalPageFilename());
			// The bitmask must fit in 16 bits. The cast drops any higher bits, and the readers
			// rebuild AllowedGrants from getShort.
			stmt.setShort(15, (short) clientReg.getAllowedGrants().getBitmask());
			stmt.setShort(16, (short) clientReg.getRequirePKCE());
			stmt.executeUpdate();
			closeStatement(stmt);

			insertClientRedirUrls(clientReg, conn);
			insertClientScopes(clientReg, conn);

			success = true;

		} finally {
			if (success)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Encrypts the client secret if it is not encrypted yet and stores the
	 * result back on the registration. Returns the (encrypted) secret.
	 */
	private static String encryptClientSecret(ClientRegistration clientReg) {
		// A null secret stays null, and an already encrypted value passes through unchanged, so
		// calling this twice on one registration encrypts only once. Otherwise CipherUtil.encrypt
		// is called without a key spec and the result is written back onto the registration. An
		// encryption error is logged with ISS.0010.9022.
		String secret = clientReg.getClientSecret(false);
		if (secret == null)
			return secret;

		if (CipherUtil.isEncrypted(secret))
			return secret; // nothing to do

		try {
			secret = CipherUtil.encrypt(secret);
			clientReg.setClientSecret(secret);
		} catch (Exception e) {
			String msg = OAuthUtil.formatMessage("ISS.0010.9022",
					new String[] { clientReg.getClientId() });
			Server.logError(e, msg);
		}
		return secret;
	}

	static void insertClientRedirUrls(ClientRegistration clientReg, Connection conn)
			throws SQLException {

		// A null or empty array inserts nothing. Each URL, duplicates included, becomes its own
		// row keyed by the client ID, using one reused statement with parameters cleared between
		// rows.
		String[] redirUrls = clientReg.getRedirectURIs();
		if (redirUrls == null || redirUrls.length == 0)
			return;

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_REDIR", ClientRegistration.CLIENT_REDIR_COLUMNS));
			for (String redirUrl : redirUrls) {
				stmt.setString(1, clientReg.getClientId());
				stmt.setString(2, redirUrl);
				stmt.executeUpdate();
				stmt.clearParameters();
			}
		} finally {
			closeStatement(stmt);
		}
	}

	static void insertClientScopes(ClientRegistration clientReg, Connection conn)
			throws SQLException {

		// Follows the same pattern as insertClientRedirUrls, with scope names instead of URLs.
		String[] scopes = clientReg.getScopes();
		if (scopes == null || scopes.length == 0)
			return;

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(
					getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_SCOPE", ClientRegistration.CLIENT_SCOPE_COLUMNS));
			for (String scope : scopes) {
				stmt.setString(1, clientReg.getClientId());
				stmt.setString(2, scope);
				stmt.executeUpdate();
				stmt.clearParameters();
			}
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Updates the client row with the client ID bound last, as parameter 16. Its redirect URLs and
	 * scopes are then replaced by deleting and reinserting from the registration's arrays, all in
	 * one transaction. A null array leaves the client with no rows in that table.
	 */
	@Override
	public void updateClientRegistration(ClientRegistration clientReg)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS));

			stmt.setString(1, clientReg.getName());
			stmt.setString(2, clientReg.getVersion());
			stmt.setInt(3, clientReg.getTypeAsInt());
			stmt.setInt(4, clientReg.getTokenLifetime());
			stmt.setInt(5, clientReg.getTokenRefreshLimit());
			stmt.setString(6, encryptClientSecret(clientReg));
			stmt.setInt(7, clientReg.getEnabledAsInt());
			stmt.setString(8, clientReg.getNotes());
			stmt.setString(9, clientReg.getApprovalPageTitle());
			stmt.setString(10, clientReg.getApprovalPageHeading());
			stmt.setString(11, clientReg.getApprovalPageLogoFilename());
			stmt.setString(12, clientReg.getApprovalPageFooter());
			stmt.setString(13, clientReg.getApprovalPageFilename());
			stmt.setShort(14, (short) clientReg.getAllowedGrants().getBitmask());
			stmt.setShort(15, (short) clientReg.getRequirePKCE());
			stmt.setString(16, clientReg.getClientId());
			stmt.executeUpdate();

			closeStatement(stmt);
			deleteClientRedirUrls(clientReg.getClientId(), conn);
			deleteClientScopes(clientReg.getClientId(), conn);
			insertClientRedirUrls(clientReg, conn);
			insertClientScopes(clientReg, conn);

			success = true;

		} finally {
			if (success)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void insertRefreshToken(RefreshToken refreshtok)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS));

			// The parameters follow REFRESHTOKEN_COLUMNS order: refresh token ID, base token ID,
			// remaining refreshes, created time and last refreshed time.
			stmt.setString(1, refreshtok.getRefreshTokenId());
			stmt.setString(2, refreshtok.getTokenId());
			stmt.setInt(3, refreshtok.getRemainingRefreshes());
			stmt.setLong(4, refreshtok.getCreatedTime());
			stmt.setLong(5, refreshtok.getLastRefreshedTime());
			stmt.executeUpdate();

			success = true;

		} finally {
			if (success)
				conn.commit();
			else
				conn.rollback();
			conn.setAutoCommit(true);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Get an SQL statement based on operation type, table name, and column names.
	 * Updates, selects with WHERE and deletes filter on the first column only.
	 */
	private static String getSQL(String operation,
			String TABLENAME, String[] COLUMNS) {
		// Example for table T with columns {A,B,C}: INSERT gives "INSERT INTO T (A,B,C)
		// VALUES(?,?,?)", UPDATE gives "UPDATE T SET B=?,C=? WHERE A = ?", SELECT gives "SELECT
		// A,B,C FROM T", SELECTwithWHERE adds " WHERE A = ?", and DELETE gives "DELETE FROM T
		// WHERE A = ?". Callers bind in this order, which is why update callers bind the key last.
		StringBuilder sb = new StringBuilder();

		boolean insert = false;
		boolean update = false;
		boolean select = false;
		boolean selectwWhere = false;

		if (OPERATION_INSERT.equals(operation)) {
			sb.append(OPERATION_INSERT);
			sb.append(" INTO");
			insert = true;
		} else if (OPERATION_UPDATE.equals(operation)) {
			sb.append(OPERATION_UPDATE);
			update = true;
		} else if (OPERATION_SELECT.equals(operation) || OPERATION_SELECT_WITH_WHERE.equals(operation)) {
			sb.append(OPERATION_SELECT);
			sb.append(" ");
			select = true;
			if (OPERATION_SELECT_WITH_WHERE.equals(operation)) {
				selectwWhere = true;
			}
		} else if (OPERATION_DELETE.equals(operation)) {
			// DELETE returns here, because only the key column appears in its text and the column
			// loop below is not needed.
			sb.append(OPERATION_DELETE);
			sb.append(FROM);
			sb.append(TABLENAME);
			sb.append(" WHERE ");
			sb.append(COLUMNS[0]);
			sb.append(" = ?");
			return sb.toString();
		}

		if (insert) {
			sb.append(" ");
			sb.append(TABLENAME);
			sb.append(" (");
		} else if (update) {
			sb.append(" ");
			sb.append(TABLENAME);
			sb.append(" SET ");
		}
		// for updates the first column is the key and goes into the WHERE clause
		StringBuilder sb_values = new StringBuilder("VALUES(");
		// Starting at index 1 for UPDATE is what moves the key out of the SET list. The comma test
		// compares against startIndex, so the first listed column gets no leading comma in either
		// mode.
		int startIndex = update ? 1 : 0;
		for (int i = startIndex; i < COLUMNS.length; i++) {
			if (i != startIndex) {
				sb.append(',');
				if (insert)
					sb_values.append(',');
			}
			sb.append(COLUMNS[i]);
			if (insert)
				sb_values.append('?');
			if (update)
				sb.append("=?");
		}
		if (select) {
			sb.append(FROM);
			sb.append(TABLENAME);
		} else if (insert) {
			sb.append(") ");
			sb.append(sb_values.toString());
			sb.append(")");
		}

		if (update || selectwWhere) {
			sb.append(" WHERE ");
			sb.append(COLUMNS[0]);
			sb.append(" = ?");
		}
		return sb.toString();
	}


	/**
	 * Attempt to close the specified result set, but return quietly if an exception is thrown.
	 */
	private static void closeResultSet(ResultSet rs) {
		// Null is accepted so finally blocks can pass a result set that was never opened.
		if (rs == null)
			return;
		try {
			rs.close();
		} catch (SQLException e) { }
	}

	/**
	 * Attempt to close the specified statement, but return quietly if an exception is thrown.
	 */
	private static void closeStatement(Statement stmt) {
		if (stmt == null)
			return;
		try {
			// The isClosed check lets a method close a statement early and again in finally
			// without error. Close failures are swallowed.
			if (!stmt.isClosed())
				stmt.close();
		} catch (SQLException e) {
		}
	}


	@Override
	public void loadAccessToken(CacheCallbackHandler<AccessToken> callbackHandler)
			throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			StringBuilder sql = new StringBuilder();
			sql.append(getSQL(OPERATION_SELECT, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));
			// Keeps never-expiring rows (-1) and rows whose expiry is still ahead. Example: at
			// time 1000, rows with EXPIRE_TIME -1 or 1500 load and a row with 900 does not. The
			// time is written into the SQL as a number, not bound.
			sql.append(" WHERE EXPIRE_TIME = -1 OR EXPIRE_TIME > " + System.currentTimeMillis());
			
			rs = stmt.executeQuery(sql.toString());

			String accessTokenId = null;
			while (rs.next()) {
				AccessToken token = new AccessToken();
				token.setUpdate(true);
				accessTokenId = rs.getString(1);
				token.setAccessTokenId(accessTokenId);
				token.setTokenId(rs.getString(2));
				token.setCreatedTime(rs.getLong(3));
				token.setExpireTime(rs.getLong(4));
				// The base token comes from ConfigStore's cache, not from the database. What gets
				// attached depends on what that cache holds when this runs.
				Token baseToken = ConfigStore.getInstance().getToken(token.getTokenId());
				token.setBaseToken(baseToken);
				callbackHandler.process(token);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void loadRefreshToken(CacheCallbackHandler<RefreshToken> callbackHandler)
			throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// No expiry filter is applied, unlike loadAccessToken, so every refresh token row is
			// loaded.
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS));

			String refreshTokenId = null;
			while (rs.next()) {
				RefreshToken token = new RefreshToken();
				token.setUpdate(true);
				refreshTokenId = rs.getString(1);
				token.setRefreshTokenId(refreshTokenId);
				token.setTokenId(rs.getString(2));
				token.setRemainingRefreshes(rs.getInt(3));
				token.setCreatedTime(rs.getLong(4));
				token.setLastRefreshedTime(rs.getLong(5));
				callbackHandler.process(token);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}


	@Override
	public void loadScopeData(CacheCallbackHandler<Scope> callbackHandler)
			throws SQLException, IOException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS));

			String scopeName = null;
			while (rs.next()) {
				Scope scope = new Scope();
				scope.setUpdate(true);
				scopeName = rs.getString(1);
				scope.setName(scopeName);
				// Values and URL templates are stored as bytes and rebuilt by the Scope setters.
				scope.setValuesFromBytes(rs.getBytes(2));
				scope.setDescription(rs.getString(3));
				scope.setUrlTemplatesFromBytes(rs.getBytes(4));
				callbackHandler.process(scope);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}


	@Override
	public Scope getScopeMappingbyName(String scopeName)
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_SCOPE", Scope.SCOPE_COLUMNS));
			stmt.setString(1, scopeName);
			rs = stmt.executeQuery();
			// Returns the first matching row as a Scope, or null when none matches; the loop ends
			// on its first pass through the return.
			while (rs.next()) {
				Scope scope = new Scope();
				scope.setUpdate(true);
				scope.setName(rs.getString(1));
				scope.setValuesFromBytes(rs.getBytes(2));
				scope.setDescription(rs.getString(3));
				scope.setUrlTemplatesFromBytes(rs.getBytes(4));

				return scope;
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
		return null;
	}

	@Override
	public ClientRegistration getClientRegbyId(String clientId)
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// look up the client registration by client ID
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS));
			stmt.setString(1, clientId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientRegistration clientreg = new ClientRegistration();
				clientreg.setUpdate(true);
				clientId = rs.getString(1);
				clientreg.setClientId(clientId);
				clientreg.setName(rs.getString(2));
				clientreg.setVersion(rs.getString(3));
				clientreg.setTypeFromInt(rs.getInt(4));
				clientreg.setTokenLifetime(rs.getInt(5));
				clientreg.setTokenRefreshLimit(rs.getInt(6));
				clientreg.setClientSecret(rs.getString(7));
				clientreg.setEnabledFromInt(rs.getInt(8));
				clientreg.setNotes(rs.getString(9));
				clientreg.setApprovalPageTitle(rs.getString(10));
				clientreg.setApprovalPageHeading(rs.getString(11));
				clientreg.setApprovalPageLogoFilename(rs.getString(12));
				clientreg.setApprovalPageFooter(rs.getString(13));
				clientreg.setApprovalPageFilename(rs.getString(14));
				AllowedGrants grants = new AllowedGrants(rs.getShort(15));
				clientreg.setAllowedGrants(grants);
				clientreg.setRequirePKCE(rs.getInt(16));
				loadClientRedirUris(clientreg, conn);
				loadClientScopes(clientreg, conn);

				return clientreg;
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
		return null;
	}

	@Override
	public AccessToken getAccessTokenByTokenId(String tokenId) throws Exception {
		AccessToken accessToken = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Appends its own filter on TOKEN_ID instead of the key column that SELECTwithWHERE
			// would use, and returns the first match. SQL errors are logged rather than thrown.
			String sql = getSQL(OPERATION_SELECT, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS) + " WHERE TOKEN_ID=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tokenId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				accessToken = new AccessToken();
				accessToken.setAccessTokenId(rs.getString(1));
				accessToken.setTokenId(rs.getString(2));
				accessToken.setCreatedTime(rs.getLong(3));
				accessToken.setExpireTime(rs.getLong(4));
				return accessToken;
			}
		} catch (SQLException sqlException) {
			Server.logError(sqlException);
		} finally {
			closeStatement(stmt);
			try {
				releaseConnection(conn);
			} catch (SQLException sqlException) {
				Server.logError(sqlException);
			}
		}
		return accessToken;
	}

	@Override
	public RefreshToken getRefreshTokenByTokenId(String tokenId) {
		RefreshToken refreshToken = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Same approach as getAccessTokenByTokenId, filtering refresh tokens on TOKEN_ID and
			// returning the first match.
			String sql = getSQL(OPERATION_SELECT, "IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS) + " WHERE TOKEN_ID=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tokenId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				refreshToken = new RefreshToken();
				refreshToken.setRefreshTokenId(rs.getString(1));
				refreshToken.setTokenId(rs.getString(2));
				refreshToken.setRemainingRefreshes(rs.getInt(3));
				refreshToken.setCreatedTime(rs.getLong(4));
				refreshToken.setLastRefreshedTime(rs.getLong(5));
				return refreshToken;
			}
		} catch (SQLException sqlException) {
			Server.logError(sqlException);
		} finally {
			closeStatement(stmt);
			try {
				releaseConnection(conn);
			} catch (SQLException sqlException) {
				Server.logError(sqlException);
			}
		}
		return refreshToken;
	}

	@Override
	public List<Token> getTokenByAuthCode(String authCode) {
		// Collects every token row whose AUTH_CODE equals the argument. An empty list means either
		// no match or a failed query, because SQLException is only logged. Only the first eight
		// columns are read and no scope query runs.
		List <Token> tokenList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = getSQL(OPERATION_SELECT, "IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS) + " WHERE AUTH_CODE=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, authCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Token token = new Token();
				token.setTokenId(rs.getString(1));
				token.setClientId(rs.getString(2));
				token.setOwnerId(rs.getString(3));
				token.setGrantType(rs.getString(4));
				token.setAuthCode(rs.getString(5));
				token.setTokenType(rs.getString(6));
				token.setAccessTokenId(rs.getString(7));
				token.setRefreshTokenId(rs.getString(8));
				tokenList.add(token);
			}
		} catch (SQLException sqlException) {
			Server.logError(sqlException);
		} finally {
			closeStatement(stmt);
			try {
				releaseConnection(conn);
			} catch (SQLException sqlException) {
				Server.logError(sqlException);
			}
		}
		return tokenList;
	}

	@Override
	public ClientRegistration getClientRegUsingClientName(String clientName,String version)
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// look up the client registration by name and version
			String sql = getSQL(OPERATION_SELECT, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS) 
					+ " WHERE APPL_NAME=? AND APPL_VERSION=?";
			// Name and version together select the client. If several rows share them, the first
			// row the database returns is used.
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, clientName);
			stmt.setString(2, version);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientRegistration clientreg = new ClientRegistration();
				clientreg.setUpdate(true);
				clientreg.setClientId(rs.getString(1));
				clientreg.setName(rs.getString(2));
				clientreg.setVersion(rs.getString(3));
				clientreg.setTypeFromInt(rs.getInt(4));
				clientreg.setTokenLifetime(rs.getInt(5));
				clientreg.setTokenRefreshLimit(rs.getInt(6));
				clientreg.setClientSecret(rs.getString(7));
				clientreg.setEnabledFromInt(rs.getInt(8));
				clientreg.setNotes(rs.getString(9));
				clientreg.setApprovalPageTitle(rs.getString(10));
				clientreg.setApprovalPageHeading(rs.getString(11));
				clientreg.setApprovalPageLogoFilename(rs.getString(12));
				clientreg.setApprovalPageFooter(rs.getString(13));
				clientreg.setApprovalPageFilename(rs.getString(14));
				AllowedGrants grants = new AllowedGrants(rs.getShort(15));
				clientreg.setAllowedGrants(grants);
				clientreg.setRequirePKCE(rs.getInt(16));
				loadClientRedirUris(clientreg, conn);
				loadClientScopes(clientreg, conn);

				return clientreg;
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
		return null;
	}



	/**
	 * Reads column two, where insertClientRedirUrls puts the URL. The URIs are set only when rows
	 * exist, so an empty result leaves the registration's current value unchanged.
	 */
	static void loadClientRedirUris(ClientRegistration clientreg, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_REDIR", ClientRegistration.CLIENT_REDIR_COLUMNS));
			stmt.setString(1, clientreg.getClientId());
			rs = stmt.executeQuery();

			List<String> urls = new ArrayList<String>();
			while (rs.next()) {
				urls.add(rs.getString(2));
			}
			if (!urls.isEmpty()) {
				String[] values = new String[urls.size()];
				urls.toArray(values);
				clientreg.setRedirectURIs(values);
			}
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}

	/**
	 * Follows the same pattern as loadClientRedirUris for scope names.
	 */
	static void loadClientScopes(ClientRegistration clientreg, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_SCOPE", ClientRegistration.CLIENT_SCOPE_COLUMNS));
			stmt.setString(1, clientreg.getClientId());
			rs = stmt.executeQuery();

			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(2));
			}
			if (!list.isEmpty()) {
				String[] values = new String[list.size()];
				list.toArray(values);
				clientreg.setScopes(values);
			}
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}

	/**
	 * Maps each client row the same way getClientRegbyId does. Two extra queries per client fetch
	 * redirect URIs and scopes on the same connection while the outer result set is open.
	 */
	@Override
	public void loadClientRegistrations(CacheCallbackHandler<ClientRegistration> callbackHandler)
			throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_REG_COLUMNS));

			String clientId = null;
			while (rs.next()) {
				ClientRegistration clientreg = new ClientRegistration();
				clientreg.setUpdate(true);
				clientId = rs.getString(1);
				clientreg.setClientId(clientId);
				clientreg.setName(rs.getString(2));
				clientreg.setVersion(rs.getString(3));
				clientreg.setTypeFromInt(rs.getInt(4));
				clientreg.setTokenLifetime(rs.getInt(5));
				clientreg.setTokenRefreshLimit(rs.getInt(6));
				clientreg.setClientSecret(rs.getString(7));
				clientreg.setEnabledFromInt(rs.getInt(8));
				clientreg.setNotes(rs.getString(9));
				clientreg.setApprovalPageTitle(rs.getString(10));
				clientreg.setApprovalPageHeading(rs.getString(11));
				clientreg.setApprovalPageLogoFilename(rs.getString(12));
				clientreg.setApprovalPageFooter(rs.getString(13));
				clientreg.setApprovalPageFilename(rs.getString(14));
				AllowedGrants grants = new AllowedGrants(rs.getShort(15));
				clientreg.setAllowedGrants(grants);
				clientreg.setRequirePKCE(rs.getInt(16));
				loadClientRedirUris(clientreg, conn);
				loadClientScopes(clientreg, conn);

				callbackHandler.process(clientreg);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}


	@Override
	public Function<String,AccessToken> getLazyAccessTokenLoader() throws SQLException {

		// Each apply opens and releases its own connection and returns null for an ID that is
		// unknown or expired. SQLExceptions are wrapped in OAuthPersistorException because
		// Function.apply cannot declare checked exceptions.
		return (String accessTokenId) -> {
			AccessToken token = null;
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				conn = getConnection();
				StringBuilder sql = new StringBuilder();
				sql.append(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));
				// The parentheses keep the OR inside the expiry test; without them, any
				// never-expiring row would match regardless of ID. Example: at time 1000, an ID
				// whose EXPIRE_TIME is 900 gives null, while 1500 or -1 returns the token.
				sql.append(" AND (EXPIRE_TIME = -1 OR EXPIRE_TIME > " + System.currentTimeMillis()+")");

				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, accessTokenId);
				rs = stmt.executeQuery();

				String tokenId = null;

				if (rs.next()) {
					token = new AccessToken();
					token.setUpdate(true);
					accessTokenId = rs.getString(1);
					token.setAccessTokenId(accessTokenId);
					tokenId = rs.getString(2);
					token.setTokenId(tokenId);
					token.setCreatedTime(rs.getLong(3));
					token.setExpireTime(rs.getLong(4));
				}
			} catch (SQLException sqle) {
				throw new OAuthPersistorException(sqle);
			} finally {
				closeResultSet(rs);
				closeStatement(stmt);
				try {
					releaseConnection(conn);
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}

			return token;
		};
	}


	@Override
	public Function<String,Token> getLazyTokenLoader() throws SQLException {

		// Each apply loads one token and its scopes by ID on its own connection, or returns null
		// when the ID is absent.
		return (String tokenId) -> {
			Token token = null;
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				conn = getConnection();

				stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE,
						"IS_OAUTH_TOKEN", Token.TOKEN_COLUMNS));
				stmt.setString(1, tokenId);
				rs = stmt.executeQuery();

				if (rs.next()) {
					token = new Token();
					token.setUpdate(true);
					tokenId = rs.getString(1);
					token.setTokenId(tokenId);
					token.setClientId(rs.getString(2));
					token.setOwnerId(rs.getString(3));
					token.setGrantType(rs.getString(4));
					token.setAuthCode(rs.getString(5));
					token.setTokenType(rs.getString(6));
					token.setAccessTokenId(rs.getString(7));
					token.setRefreshTokenId(rs.getString(8));

					// The outer result set and statement are closed before loadTokenScopes
					// prepares its statement on the same connection. The repeated closes in
					// finally then do nothing.
					closeResultSet(rs);
					closeStatement(stmt);

					loadTokenScopes(token, conn);
				}
			} catch (SQLException sqle) {
				throw new OAuthPersistorException(sqle);
			} finally {			
				closeResultSet(rs);
				closeStatement(stmt);
				try {
					releaseConnection(conn);
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}

			return token;
		};
	}

	@Override
	public Function<String,RefreshToken> getLazyRefreshTokenLoader() throws SQLException {

		// No expiry filter is applied; an unknown ID gives null.
		return (String refreshTokenId) -> {
			RefreshToken token = null;
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				conn = getConnection();

				stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE,
						"IS_OAUTH_REFRESHTOKEN", RefreshToken.REFRESHTOKEN_COLUMNS));
				stmt.setString(1, refreshTokenId);
				rs = stmt.executeQuery();

				String tokenId = null;

				if (rs.next()) {
					token = new RefreshToken();
					token.setUpdate(true);
					refreshTokenId = rs.getString(1);
					token.setRefreshTokenId(refreshTokenId);
					tokenId = rs.getString(2);
					token.setTokenId(tokenId);
					token.setRemainingRefreshes(rs.getInt(3));
					token.setCreatedTime(rs.getLong(4));
					token.setLastRefreshedTime(rs.getLong(5));
				}
			} catch (SQLException sqle) {
				throw new OAuthPersistorException(sqle);
			} finally {
				closeResultSet(rs);
				closeStatement(stmt);
				try {
					releaseConnection(conn);
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}

			return token;
		};
	}

	@Override
	public Function<Integer,Long> expiredAccessTokensRemover() throws Exception {
		// Scans for expired access token IDs (EXPIRE_TIME before now and not -1) and deletes, in
		// batches, the token rows that point at them and have no refresh token. maxRows caps how
		// many IDs are processed, and zero or less means no cap. The return value is the sum of
		// the update counts from the token-table batches.
		return (Integer maxRows) -> {
			Connection conn = null;
			PreparedStatement queryStmt = null;
			PreparedStatement deleteTokenStmt = null;
			PreparedStatement deleteTokenScopeStmt = null;
			String querySql = "SELECT ACCESSTOKEN_ID FROM IS_OAUTH_ACCESSTOKEN WHERE EXPIRE_TIME < ? AND EXPIRE_TIME <> -1";
			String deleteTokenSql = "DELETE FROM IS_OAUTH_TOKEN WHERE ACCESSTOKEN_ID = ? AND REFRESHTOKEN_ID IS NULL";
			String deleteTokenScopeSql = "DELETE FROM IS_OAUTH_TOKEN_SCOPE WHERE TOKEN_ID = ?";
			// Read from a JVM system property; 1000 when the property is unset.
			int batchSize = Integer.getInteger("watt.server.oauth.token.removal.batchSize", 1000);
			long rowsDeleted = 0;
			try {
				conn = DBOAuthPersistor.getConnection();
				// A scrollable result set is requested because the loop calls isLast, which JDBC
				// drivers need not support on forward-only result sets. isLast lets the final
				// partial batch be flushed as soon as its last row is read.
				queryStmt = conn.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryStmt.setLong(1,  System.currentTimeMillis());
				ResultSet resultSet = queryStmt.executeQuery();

				deleteTokenStmt = conn.prepareStatement(deleteTokenSql);
				deleteTokenScopeStmt = conn.prepareStatement(deleteTokenScopeSql);
				// Auto-commit is switched off only after the statements are prepared. Each flushed
				// batch is committed on its own, so rows deleted in earlier batches stay deleted
				// if a later batch fails.
				conn.setAutoCommit(false);
				int selectCount = 0;
				int[] delCounts = null;
				while(resultSet.next() && !maxRowsReached(selectCount, maxRows)) {
					String accessTokenId = resultSet.getString(1);
					deleteTokenStmt.setString(1, accessTokenId);
					deleteTokenStmt.addBatch();
					deleteTokenScopeStmt.setString(1, accessTokenId);
					deleteTokenScopeStmt.addBatch();
					selectCount++;
					// Example with batchSize 1000 and 2500 expired IDs: with maxRows 0, batches
					// flush at 1000, at 2000 and, through isLast, at 2500. With maxRows 1500 they
					// flush at 1000 and 1500, and the next loop test stops the scan.
					if ( (selectCount % batchSize == 0) || 
							maxRowsReached(selectCount, maxRows) || 
							resultSet.isLast() || 
							resultSet.isAfterLast()) {
						// Each batch size, execute the deletes for both tables and commit the changes.
						delCounts = deleteTokenStmt.executeBatch();
						for (int delCount : delCounts) {
							rowsDeleted += delCount;
						}
						deleteTokenScopeStmt.executeBatch();
						conn.commit();
						deleteTokenStmt.clearBatch();
						deleteTokenScopeStmt.clearBatch();
					} 
				}
			} catch (SQLException e) {
				throw new OAuthPersistorException(e);
			} finally {
				closeStatement(queryStmt);
				closeStatement(deleteTokenStmt);
				closeStatement(deleteTokenScopeStmt);
				try {
					if (conn != null) {
						// Restored before release so the pooled connection goes back with
						// auto-commit on.
						conn.setAutoCommit(true);
					}
					releaseConnection(conn);
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}

			return rowsDeleted;
		};
	}

	private boolean maxRowsReached(long rowsProcessed, long maxRows) {
		// Example: with maxRows 500 this gives false for 499 rows and true from 500 onward; with 0
		// or -1 it gives false for any count.
		if (maxRows <= 0) {
			return false;
		}
		// Zero or less means no limit, otherwise only process max rows.
		return (rowsProcessed >= maxRows);
	}

	@Override
	public Function<String,Boolean> deleteTokenUsingId() throws Exception {
		// Deletes only the IS_OAUTH_TOKEN row for the ID. The Function returns true on success or
		// throws OAuthPersistorException wrapping the cause, and it logs both outcomes at debug
		// level.
		return (String tokenId) -> {
			JournalLogger.logDebugPlus(9999, 10,
					"DBOAauthPersistor is handling request to delete token=" + tokenId);
			Connection conn = null;
			boolean success = false;
			try {
				conn = getConnection();
				deleteToken(tokenId, conn);
				success = true;
				JournalLogger.logDebugPlus(9999, 10,
						"DBOAauthPersistor deleted token=" + tokenId);

			} catch (Exception e) {
				JournalLogger.logDebugPlus(9999, 10,
						"DBOAauthPersistor failed to deleted token=" + tokenId + " due to exception: " + e.getMessage());
				throw new OAuthPersistorException(e);
			} finally {
				try {
					releaseConnection(conn);
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}
			return success;
		};
	}

	@Override
	public Function<String,Boolean> deleteAccessTokenUsingId() throws Exception {
		return (String accessTokenId) -> {
			JournalLogger.logDebugPlus(9999, 10,
					"DBOAauthPersistor is handling request to delete access token=" + accessTokenId);
			// An empty ID yields false with no database work. An ID that retrieveAccessTokenFromDB
			// cannot find also yields false. That lookup ignores expiry, so expired access tokens
			// are handled here too.
			if (Strings.isEmpty(accessTokenId)) {
				return false;
			}

			Connection conn = null;			
			PreparedStatement stmt = null;
			boolean success = false;
			try {
				AccessToken accessToken = retrieveAccessTokenFromDB(accessTokenId);
				if (accessToken == null) {
					JournalLogger.logDebugPlus(9999, 10,
							"DBOAauthPersistor is not removing access token=" + accessTokenId + " because it is not found in the database.");
					return false;
				}
				conn = getConnection();
				// The base token comes from a fresh database read, not from the cache. When the
				// token is missing, the access token row is deleted by its ID.
				Token token = getLazyTokenLoader().apply(accessToken.getTokenId());
				if (token == null) {
					stmt = conn.prepareStatement(
							getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));
					stmt.setString(1, accessToken.getAccessTokenId());
					stmt.executeUpdate();
				} else {

					// The token belongs to this access token only (no refresh token): delete the whole token.
					if (accessTokenId.equals(token.getAccessTokenId()) && Strings.isEmpty(token.getRefreshTokenId())) {
						deleteToken(token.getTokenId(), conn);
						success = true;
						JournalLogger.logDebugPlus(9999, 10,
								"DBOAauthPersistor deleted token=" + token.getTokenId() + " to delete access token=" + accessTokenId);

					} else {

						// Otherwise only clear the access token ID on the token.
						removeSubTokenIdFromToken(token.getTokenId(), true, false);
						success = true;
						JournalLogger.logDebugPlus(9999, 10,
								"DBOAauthPersistor deleted access token=" + accessTokenId);
					}
				}
			} catch (Exception e) {
				JournalLogger.logDebugPlus(9999, 10,
						"DBOAauthPersistor failed to deleted access token=" + accessTokenId + " due to exception: " + e.getMessage());
				throw new OAuthPersistorException(e);
			} finally {
				closeStatement(stmt);
				try {
					if (conn != null) {
						releaseConnection(conn);
					}
				} catch (SQLException sqle) {
					throw new OAuthPersistorException(sqle);
				}
			}

			return success;
		};

	}

	@Override
	public void regenerateClientSecret(ClientRegistration clientRegistration) 
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			// Updates only the secret column. getSQL's UPDATE puts the first entry of
			// CLIENT_SECRET_COLUMN into WHERE and binds the rest first, so the secret is parameter
			// one and the client ID is parameter two. The secret is encrypted on the registration
			// first if it is not already.
			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_CLIENTS", ClientRegistration.CLIENT_SECRET_COLUMN));
			stmt.setString(1, encryptClientSecret(clientRegistration));
			stmt.setString(2, clientRegistration.getClientId());
			stmt.executeUpdate();			
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Obtains the access token from the DB.
	 * @param accessTokenId
	 * @return the access token, or null if not found
	 * @throws Exception
	 */
	public AccessToken retrieveAccessTokenFromDB(String accessTokenId) throws Exception {
		AccessToken token = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sql = new StringBuilder();
			// Unlike the lazy access token loader, no expiry filter is applied, so expired rows
			// are returned too. An absent ID gives null, and an SQLException is wrapped in
			// OAuthPersistorException.
			sql.append(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, accessTokenId);
			rs = stmt.executeQuery();

			String tokenId = null;

			if (rs.next()) {
				token = new AccessToken();
				token.setUpdate(true);
				accessTokenId = rs.getString(1);
				token.setAccessTokenId(accessTokenId);
				tokenId = rs.getString(2);
				token.setTokenId(tokenId);
				token.setCreatedTime(rs.getLong(3));
				token.setExpireTime(rs.getLong(4));
			}
		} catch (SQLException sqle) {
			throw new OAuthPersistorException(sqle);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			try {
				releaseConnection(conn);
			} catch (SQLException sqle) {
				throw new OAuthPersistorException(sqle);
			}
		}

		return token;
	}

	@Override
	public void storeAuthorizationCodeInformation(String authCode, AuthCode authInfo)
			throws SQLException, IOException{

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_AUTH_CODE", AuthCode.AUTH_CODE_COLUMNS));

			// All stored values come from authInfo in AUTH_CODE_COLUMNS order, with the computed
			// expiry time last.
			stmt.setString(1, authInfo.getAuthCode());
			stmt.setString(2, authInfo.getClientId());
			stmt.setString(3, authInfo.getScope());
			stmt.setString(4, authInfo.getState());
			stmt.setString(5, authInfo.getResourceOwner());
			stmt.setString(6, authInfo.getRedirectUri());
			stmt.setString(7, authInfo.getCodeChallenge());
			stmt.setString(8, authInfo.getCodeChallengeMethod());
			// The setting is in seconds and EXPIRE_TIME in milliseconds, hence the factor 1000: a
			// setting of 600 stores now plus 600000. A non-numeric setting makes parseLong throw
			// NumberFormatException before the insert runs.
			long expiretime = Long.parseLong(Config.getProperty("600", "watt.server.oauth.authCode.expirySeconds"));
			stmt.setLong(9,System.currentTimeMillis() + expiretime *1000l);
			stmt.executeUpdate();

		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}

	}

	@Override
	public void removeAuthorizationCodeInformation(String authcode)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();
			// Filters on the first entry of AuthCode.AUTH_CODE, because getSQL's DELETE keys on
			// COLUMNS[0].
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_AUTH_CODE", AuthCode.AUTH_CODE));
			stmt.setString(1, authcode);

			stmt.executeUpdate();

		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	@Override
	public void removeExpiredAuthorizationCodeInformation() throws SQLException {
		Connection conn = null;

		try {
			conn = getConnection();

			// Compares the stored absolute expiry times with the current time.
			// storeAuthorizationCodeInformation writes now plus the configured lifetime, so a code
			// is removed once that moment has passed. The time is written into the SQL as a
			// number.
			conn.createStatement().executeUpdate("DELETE FROM IS_OAUTH_AUTH_CODE WHERE EXPIRE_TIME < " +
					System.currentTimeMillis());

		} finally {
			releaseConnection(conn);
		}
	}

	@Override
	public AuthCode getAuthCodeInformationByCode(String authCode)
			throws Exception {
		AuthCode authInfo = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_AUTH_CODE", AuthCode.AUTH_CODE_COLUMNS));
			stmt.setString(1, authCode);
			rs = stmt.executeQuery();
			// Returns null when no row matches; with several rows, the loop keeps the last one
			// read.
			while (rs.next()) {
				authInfo = new AuthCode();
				authInfo.setAuthCode(rs.getString(1));
				authInfo.setClientId(rs.getString(2));
				authInfo.setScope(rs.getString(3));
				authInfo.setState(rs.getString(4));
				authInfo.setResourceOwner(rs.getString(5));
				authInfo.setRedirectUri(rs.getString(6));
				authInfo.setCodeChallenge(rs.getString(7));
				authInfo.setCodeChallengeMethod(rs.getString(8));
				authInfo.setExpire_time(rs.getLong(9));
			} 
		} catch (SQLException sqle) {
			throw new OAuthPersistorException(sqle);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			try {
				releaseConnection(conn);
			} catch (SQLException sqle) {
				throw new OAuthPersistorException(sqle);
			}
		}
		return authInfo;
	}

	@Override
	public void loadAuthorizationCodes(CacheCallbackHandler<AuthCode> callbackHandler) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// No time filter is applied, so every stored code is loaded, expired ones included.
			// Each code's stored expiry time is passed through to the callback.
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_AUTH_CODE", AuthCode.AUTH_CODE_COLUMNS));

			String authCode = null;
			while (rs.next()) {
				AuthCode authInfo = new AuthCode();
				authCode = rs.getString(1);
				authInfo.setAuthCode(authCode);
				authInfo.setClientId(rs.getString(2));
				authInfo.setScope(rs.getString(3));
				authInfo.setState(rs.getString(4));
				authInfo.setResourceOwner(rs.getString(5));
				authInfo.setRedirectUri(rs.getString(6));
				authInfo.setCodeChallenge(rs.getString(7));
				authInfo.setCodeChallengeMethod(rs.getString(8));
				Long.parseLong(Config.getProperty("600", "watt.server.oauth.authCode.expirySeconds"));
				authInfo.setExpire_time(rs.getLong(9));

				callbackHandler.process(authInfo);
			}
		} finally {
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}
}
