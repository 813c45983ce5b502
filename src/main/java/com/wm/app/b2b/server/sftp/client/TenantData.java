/*
 * Holds one tenant's SFTP client state: its config directories, its server alias repository, and
 * the user alias registry with the aliases loaded from it. The constructor builds these in a fixed
 * order under the tenant's package config dir. It makes sure the sftp dir exists, resolves the
 * identities and temp dirs, passes the temp dir to cleanupDir, and opens the server alias
 * repository. It then loads user aliases from sftpUserAliases.cnf and finally runs the
 * server-alias self-migration for the same tenant.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.sftp.client.common.SFTPClientSelfMigrator;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TenantData {

	private File identitiesDir;
	private File sftpTempDir;
	private SFTPServerAliasRepository sftpSvrAliasManager;
	private IDataRegistry userAliasesRegistry = null;
	private String tenantID;
	private Resources resources;

	/**
	 * The synchronized map is only a starting value; the constructor replaces it with whatever
	 * loadUserAliases returns, and setUserAliases can replace it again.
	 */
	private Map<String, SFTPUserAlias> userAliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());

	public TenantData(String tenantID, Resources resources) throws IOException {
		this.tenantID = tenantID;
		this.resources = resources;

		File tenantConfigDir = resources.getPackageConfigDir(tenantID);
		File sftpConfigDir = resources.getDir(tenantConfigDir, "sftp");

		// mkdir creates only the last path level, so the tenant config dir must already exist for
		// this to produce the sftp dir.
		if (!sftpConfigDir.exists()) {
			sftpConfigDir.mkdir();
		}

		identitiesDir = resources.getDir(sftpConfigDir, "identities");

		// create sftp temp Dir
		sftpTempDir =  resources.getDir(sftpConfigDir, "temp");
		// Runs on every construction, so files left in the temp dir from earlier use go through
		// cleanupDir here.
		SFTPClientUtil.cleanupDir(sftpTempDir);

		String sftpUserAliasesConfigFile =  sftpConfigDir +  SFTPClientConstants.FILE_SEPARATOR + "sftpUserAliases.cnf";

		sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);

		userAliasesRegistry = new IDataRegistry(sftpUserAliasesConfigFile, new IDataXMLCoder());
		this.userAliases = SFTPClientUtil.loadUserAliases(userAliasesRegistry);
		
		// A null root makes migrate fall back to the server home dir and resolve the same tenant
		// sftp dir used above.
		SFTPClientSelfMigrator.migrate(null, tenantID);
	}

	public Map<String, SFTPUserAlias> getUserAliases() {
		return userAliases;
	}

	public void setUserAliases(Map<String, SFTPUserAlias> userAliases) {
		this.userAliases = userAliases;
	}

	public File getIdentitiesDir() {
		// Checked on every call rather than only at construction; mkdirs also creates missing
		// parents, and a false return ends in IllegalStateException.
		if (!identitiesDir.exists()) {
			boolean created = identitiesDir.mkdirs();
			if(!created){
				throw  new IllegalStateException("SFTP identities dir does not exist.");
			}
		}
		return identitiesDir;
	}

	public void setIdentitiesDir(File identitiesDir) {
		this.identitiesDir = identitiesDir;
	}

	public SFTPServerAliasRepository getSftpSvrAliasManager() {
		return sftpSvrAliasManager;
	}

	public void setSftpSvrAliasManager(SFTPServerAliasRepository sftpSvrAliasManager) {
		this.sftpSvrAliasManager = sftpSvrAliasManager;
	}

	public IDataRegistry getUserAliasesRegistry() {
		return userAliasesRegistry;
	}

	public void setUserAliasesRegistry(IDataRegistry userAliasesRegistry) {
		this.userAliasesRegistry = userAliasesRegistry;
	}

	public File getSftpTempDir() {
		// Same lazy recreation as the identities dir, including the exception when mkdirs returns
		// false.
		if (!sftpTempDir.exists()) {
			boolean created = sftpTempDir.mkdirs();
			if(!created){
				throw  new IllegalStateException("SFTP temp dir does not exist.");
			}
		}
		return sftpTempDir;
	}

	public void setSftpTempDir(File sftpTempDir) {
		this.sftpTempDir = sftpTempDir;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

}
