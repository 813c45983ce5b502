/*
 * Turns vault connection definitions found in properties into per-package vaults.json files.
 * process parses the properties into DTOs and keeps those whose type class can be loaded and
 * constructed. It groups them by package, where a null package stands for the server-level
 * configuration. For each group it merges them with the DTOs already stored in that group's
 * vaults.json, checks the primary-connection rules, keeps connections that pass their own
 * validation and writes them back as JSON. For a package group, the primary connection also
 * becomes the package's password store, and existing passman handles are copied into the vault
 * secret.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.processors.util.vault.DTO;
import com.talrero.is.dynamicvariables.processors.util.vault.Parser;
import com.talrero.is.vault.serde.JSON;
import com.talrero.is.vault.spi.AbstractVaultConnection;
import com.talrero.is.vault.spi.VaultConnection;
import com.talrero.is.vault.spi.VaultOperations;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.vault.PassManBuilder;
import com.wm.util.Files;
import com.wm.util.PackageVariables;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for the "vault" asset type. Server-level errors and server-level primary-connection
 * errors raise DynamicVariablesException, while most package-level errors are logged and only that
 * package is skipped.
 */
public class VaultDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

    public static final String ASSET_TYPE = "vault";

    public static final String DOT = ".";

    public String getType() {
        return ASSET_TYPE;
    }

    /**
     * The steps run in a fixed order: load check, grouping, primary check against stored DTOs,
     * merge, global check, per-connection filter, then write. A package group that fails a step is
     * dropped with a 174 log before its file is touched.
     */
    @Override
    public void process(Properties props) throws DynamicVariablesException {
        Collection<DTO> allDtosFromProps = Parser.fromProperties(props);
        // Duplicates by DTO equality collapse here, and the later grouping follows this set's hash
        // iteration order, not the order in the properties.
        Set<DTO> dtosFromProps = new HashSet<>();
        for (final DTO dtoFromProps : allDtosFromProps) {
            if (null != dtoFromProps.type) {
                try {
                    // The connection built here only proves that the type has a (String, Map)
                    // constructor and can be instantiated, and supplies the alias for the log. The
                    // DTO, not the connection, is what is kept.
                    Class<VaultConnection> clazz = (Class<VaultConnection>) ServerClassLoader.getCurrent().loadClass(dtoFromProps.type);
                    Constructor<VaultConnection> constr = clazz.getDeclaredConstructor( String.class, Map.class );
                    VaultConnection conn = (VaultConnection) constr.newInstance(dtoFromProps.alias, dtoFromProps.properties);
                    dtosFromProps.add(dtoFromProps);
                    DynamicVariablesLogger.logInfo(127, conn.alias());
                } catch (Exception e) {
                    String errorText = Server.getErrorText(e);
                    // Only a server-level primary connection makes a load failure fatal; any other
                    // failing DTO is logged and left out.
                    if (dtoFromProps.pkg == null && dtoFromProps.primary) {
                        throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(133, new Object[]{errorText}));
                    }
                    DynamicVariablesLogger.logCritical(133, errorText);
                }

            } else {
                // A DTO with no type is dropped under the same rule, using message 132 instead of
                // 133.
                if (dtoFromProps.pkg == null && dtoFromProps.primary) {
                    throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(132, new Object[0]));
                }
                DynamicVariablesLogger.logCritical(132);
            }
        }
        Map<String, Set<DTO>> dtos = new LinkedHashMap<>();
        for (DTO dtoFromProps : dtosFromProps) {
            // LinkedHashMap accepts the null key, so all server-level DTOs share one group.
            dtos.computeIfAbsent(dtoFromProps.pkg, k -> new LinkedHashSet<>());
            dtos.get(dtoFromProps.pkg).add(dtoFromProps);
        }
        for(String pkg : dtos.keySet()){
            Set<DTO> dtosFromProp = dtos.get(pkg);
            // This may create an empty vaults.json when none exists yet, and it throws even for
            // package groups if the stored file cannot be read.
            Set<DTO> dtosFromJson = getDtosFromJson(pkg);
            try {
                validatePrimaryVaultConn(dtosFromProp, dtosFromJson);
            } catch (Exception e) {
                // pkg != null - можно не выбрасывать исключение.
                if (pkg == null) {
                    throw e;
                }
                DynamicVariablesLogger.logCritical(174, new Object[]{pkg, Server.getErrorText(e)});
                continue;
            }
            // A non-empty stored set means the existing connections will be merged with the ones
            // from properties.
            if (!dtosFromJson.isEmpty()) {
                DynamicVariablesLogger.logWarning(128);
            }
            // Property DTOs go in first, so when a stored DTO is equal to one from properties, the
            // property instance is the one kept.
            Set<DTO> mergedDtosSet = new LinkedHashSet<>();
            mergedDtosSet.addAll(dtosFromProp);
            mergedDtosSet.addAll(dtosFromJson);
            DTO[] mergedDtos = mergedDtosSet.toArray(DTO[]::new);
            // Serializing the DTOs and reading them back as VaultConnection[] turns plain
            // definitions into connection objects through the JSON mapping.
            String json = JSON.toJson(mergedDtos, DTO[].class);
            VaultConnection[] allConns = (VaultConnection[]) JSON.fromJson(json, VaultConnection[].class);
            try {
                validateAllVaultConns(allConns, dtosFromJson);
            } catch (Exception e) {
                // pkg != null - можно не выбрасывать исключение.
                if (pkg == null) {
                    throw e;
                }
                DynamicVariablesLogger.logCritical(174, new Object[]{pkg, Server.getErrorText(e)});
                continue;
            }
            // Not wrapped in a try, so a server-level primary that fails validation ends process
            // here.
            List<VaultConnection> vaultConns = filterValidConns(pkg, allConns);
            VaultConnection[] validVaultConns = vaultConns.toArray(VaultConnection[]::new);
            // Only validated connections are written, so connections that fail validation
            // disappear from vaults.json on this run.
            String jsonString = JSON.toJson(validVaultConns, VaultConnection[].class);
            if (pkg != null) {
                // The primary is looked up in allConns, not in the filtered list, so it is used
                // for the package alias even if it failed per-connection validation.
                Optional<VaultConnection> opt = Arrays.stream(allConns).filter(VaultConnection::primary).findFirst();
                opt.ifPresent(vc -> setPackageVaultAlias(pkg, vc));
            }
            final File configFile = getConfigFile(pkg);
            try {
                // String.getBytes() without arguments encodes with the platform default charset.
                Files.write(configFile, jsonString.getBytes());
                DynamicVariablesLogger.logInfo(130, configFile.getAbsolutePath());
            } catch (Exception e) {
                if (pkg != null) {
                    DynamicVariablesLogger.logCritical(174, new Object[]{pkg, Server.getErrorText(e)});
                    continue;
                }
                throw new DynamicVariablesException(e);
            }
        }
    }

    /**
     * A missing or zero-length file is replaced by an empty config and yields an empty set. Set.of
     * rejects duplicate or null elements, so such a stored array surfaces as a wrapped
     * DynamicVariablesException. The returned set is immutable.
     */
    private Set<DTO> getDtosFromJson(String pkg) throws DynamicVariablesException {
        final File configFile = getConfigFile(pkg);
        Set<DTO> dtosFromJson;
        if (configFile.exists() && configFile.length() != 0) {
            try (Reader reader = new FileReader(configFile)) {
                dtosFromJson = Set.of((DTO[]) JSON.fromJson(reader, DTO[].class));
            } catch (Exception e) {
                throw new DynamicVariablesException(e);
            }
        } else {
            createEmptyConfig(configFile);
            dtosFromJson = Set.of();
        }
        return dtosFromJson;
    }

    /**
     * A null package maps to the server's vaults.json; any other name maps to vaults.json inside
     * that package's config directory.
     */
    private static File getConfigFile(String pkg) {
        File configFile;
        // Если pkg пустой - действуем как обычно.
        if (pkg != null) {
            File pkgCfgDir = Server.getResources().getPackageConfigDir(pkg, false);
            configFile = new File(pkgCfgDir, "vaults.json");
        } else {
            configFile = Server.getResources().getConfigFile("vaults.json");
        }
        return configFile;
    }

    /**
     * Only AbstractVaultConnection instances are checked, and any other connection type is omitted
     * without a log. A connection is kept only if both validate and validateProperties pass. The
     * thrown message uses e.getMessage while the log uses the server error text.
     */
    private List<VaultConnection> filterValidConns(String pkg, VaultConnection[] allConns) throws DynamicVariablesException {
        List<VaultConnection> validConns = new ArrayList<>();
        for (VaultConnection conn : allConns) {
            if ((conn instanceof AbstractVaultConnection avc)) {
                try {
                    avc.validate();
                    avc.validateProperties();
                    validConns.add(avc);
                } catch (Exception e) {
                    final String alias = conn.alias();
                    // pkg != null - можно не выбрасывать исключение.
                    if (pkg == null && conn.primary()) {
                        throw new DynamicVariablesException(DynamicVariablesHelper
                                .getMessage(140, new Object[]{alias, e.getMessage()}));
                    }
                    DynamicVariablesLogger.logCritical(140, new Object[]{alias, Server.getErrorText(e)});
                }
            }
        }
        return validConns;
    }

    /**
     * Runs on the merged set, so a stored primary and a property primary count together: with
     * three connections of which two are primary, the count is 2 and message 134 is thrown.
     */
    private static void validateAllVaultConns(VaultConnection[] allConns, Set<DTO> dtosFromJson) throws DynamicVariablesException {
        long primaryConns = Arrays.stream(allConns).filter(VaultConnection::primary).count();
        if (primaryConns > 1) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(134, new Object[0]));
        }
        // The primary must be enabled and must answer ping. If its alias was already stored,
        // getSecret must also return non-null.
        Optional<VaultConnection> opt = Arrays.stream(allConns).filter(VaultConnection::primary).findFirst();
        if (opt.isPresent()) {
            VaultConnection primaryConn = opt.get();
            if (!primaryConn.enabled()) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(135, new Object[0]));
            }
            try {
                final VaultOperations operations = primaryConn.operations();
                if (!(operations.ping())) {
                    final String message = DynamicVariablesHelper.getMessage(136, new Object[]{primaryConn.alias(), "reachable=false"});
                    throw new DynamicVariablesException(message);
                }
                // The primary counts as already stored when its alias matches a stored DTO's
                // alias, regardless of other fields.
                Optional<DTO> oldDto = dtosFromJson.stream().filter(dtoFromJson -> dtoFromJson.alias.equals(primaryConn.alias())).findFirst();
                if (oldDto.isPresent() && operations.getSecret() == null) {
                    final String message = DynamicVariablesHelper.getMessage(136, new Object[]{primaryConn.alias(), "reachable=false"});
                    throw new DynamicVariablesException(message);
                }
                DynamicVariablesLogger.logInfo(129, primaryConn.alias());
            } catch (DynamicVariablesException e) {
                throw e;
            } catch (Exception e) {
                throw new DynamicVariablesException(DynamicVariablesHelper
                .getMessage(136, new Object[]{primaryConn.alias(), Server.getErrorText((Throwable)e)}));
            }
        }
    }

    /**
     * Only property DTOs that equal a stored DTO are checked, and the stored counterpart is then
     * found by alias. If that stored one was primary, it must be enabled, and the property DTO
     * must be both primary and enabled. Checks run in that order, so the first failure decides the
     * message (139, 138, then 139).
     */
    private static void validatePrimaryVaultConn(Collection<DTO> dtosFromProps, final Set<DTO> dtosFromJson)
            throws DynamicVariablesException {
        for (final DTO dtoFromProps : dtosFromProps) {
            if (dtosFromJson.contains(dtoFromProps)) {
                final Optional<DTO> optional = dtosFromJson.stream().filter(d -> d.alias.equals(dtoFromProps.alias)).findFirst();
                if (optional.isPresent()) {
                    final DTO dtoFromJson = optional.get();
                    // Проверяем, является ли vault первичным,
                    // чтобы поймать antipattern использования флага первичный
                    if (dtoFromJson.primary) {
                        if (!dtoFromJson.enabled) {
                            throw new DynamicVariablesException(DynamicVariablesHelper
                                    .getMessage(139, new Object[]{dtoFromJson.alias}));
                        }
                        if (!dtoFromProps.primary) {
                            throw new DynamicVariablesException(DynamicVariablesHelper
                                    .getMessage(138, new Object[]{dtoFromProps.alias}));
                        }
                        if (!dtoFromProps.enabled) {
                            throw new DynamicVariablesException(DynamicVariablesHelper
                                    .getMessage(139, new Object[]{dtoFromProps.alias}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Never throws: every failure, including one from the vault operations, is logged with message
     * 172 and the package is left as it is.
     */
    private static void setPackageVaultAlias(String pkgName, VaultConnection conn) {
        final String alias = conn.alias();
        try {
            final File pkgConfigDir = Server.getResources().getPackageConfigDir(pkgName, false);
            // Without an existing package config directory nothing is written and the method
            // returns after logging 117.
            if (!pkgConfigDir.exists()) {
                DynamicVariablesLogger.logCritical(117, pkgName);
                return;
            }
            // The check ignores case, so a package named "WmExample" becomes "wmexample" and is
            // skipped with message 173.
            if (pkgName.toLowerCase().startsWith("wm")) {
                DynamicVariablesLogger.logCritical(173, new Object[]{alias, pkgName});
                return;
            }
            final File passManCnf = new File(pkgConfigDir, "passman.cnf");
            // Handles are copied only when passman.cnf exists and the package passman lists
            // handles. Otherwise the vault passman config is still saved below.
            if (passManCnf.exists()) {
                PassMan pkgPassMan = OutboundPasswordAdministrator.getPkgPassMan(pkgName);
                if (pkgPassMan != null) {
                    String[] handles = pkgPassMan.listHandles();
                    if (handles != null) {
                        // Existing secret entries are copied first and handle values overwrite
                        // them: existing {a:x} with handles [a, b] gives {a:enc(pa), b:enc(pb)}.
                        Map<String, String> secret = new LinkedHashMap<>();
                        Map<String, String> existingSecret = conn.operations().getSecret();
                        if (existingSecret != null) {
                            secret.putAll(existingSecret);
                        }
                        for (String handle : handles) {
                            WmSecureString secureString = pkgPassMan.retrievePassword(handle);
                            String value;
                            if (secureString != null) {
                                value = conn.operations().encrypt(secureString.toString());
                            } else {
                                value = "";
                            }
                            secret.put(handle, value);
                        }
                        DynamicVariablesLogger.logInfo(171, alias);
                        conn.operations().upsertSecret(secret);
                    }
                }
            }
            // The new vault-backed config is saved before the package's cached store and passman
            // entries are removed.
            String configName = OutboundPasswordAdministrator.getPkgPassManId(pkgName);
            PassManConfig passManConfig = PassManBuilder.getVaultPassManConf(configName, pkgName, alias);
            PassManBuilder.savePassMan(pkgConfigDir, passManConfig);
            PackageVariables.getInstance().getPackageOutboundPasswordStores().remove(pkgName);
            OutboundPasswordAdministrator.removePkgPassMan(pkgName);
        } catch (Exception e) {
            DynamicVariablesLogger.logCritical(172, new Object[]{alias, pkgName, Server.getErrorText((Throwable)e)});
        }
    }

}
