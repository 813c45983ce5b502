/*
 * Applies dynamic-variable settings to the Integration Server user store in users.cnf, and exposes
 * each server user as an asset that can be listed, described, enabled and updated. process builds
 * a config from grouped properties and hands it to the inherited XML processing, which calls back
 * into processIDataXML with the decoded document. Each alias then either creates a user from the
 * XML template or updates an existing user's password handle. Whenever a groups value is given,
 * the user's membership across the groups stored in that same document is rewritten. The asset
 * methods work on the running server instead, through UserManager and the wm.server.access
 * services.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.BooleanProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.security.PasswordUtil;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class UserDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

    private static final String TYPE = "user";
    private static final String CONFIG_FILE = "users.cnf";
    /**
     * The plain password property name; getPasswordFields maps it to the stored handle field named
     * next.
     */
    private static final String PSW_FIELD_NAME = "password";
    private static final String HANDLE_FIELD_NAME = "passHash";
    private static final String ARRAY_KEY = "users";
    private static final String RECORD_KEY = "name";
    private static final String GROUPS_KEY = "groups";
    private static final String TOTP_ENABLED_KEY = "isTotpConfirmed";
    /**
     * Every created user, and every updated user whose groups are given, is put in this group even
     * if it is not listed.
     */
    private static final String EVERYBODY_GROUP_KEY = "Everybody";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void process(Properties p) throws DynamicVariablesException {
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        // The file is checked, and recreated if needed, before the config reads it;
        // createEmptyConfig below is the override that initialises a blank user store.
        checkAndRecreateFile(configFile);
        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        config.setTemplateFileName("User_Template.xml");
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(RECORD_KEY);
        Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> aliases = groupProperties.keySet();
        for (String alias : aliases) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(record);
        }

        // OIDs are turned on before processing starts so the inherited coder reads and writes the
        // document in that mode.
        setUseOIDs(true);
        processIDataXML(config);
    }

    @Override
    protected Properties getPasswordFields() {
        Properties passwordProps = new Properties();
        passwordProps.put(PSW_FIELD_NAME, HANDLE_FIELD_NAME);
        return passwordProps;
    }

    @Override
    protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
        boolean modified = false;

        //Get the entire document, then get the list of users
        Values values = Values.use(data);
        Values users = values.getValues(ARRAY_KEY);

        // A document without a users entry gets an empty list, so every alias is handled as a new
        // user.
        if (users == null) {
            users = new Values();
        }

        Map<String, DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
        // With no records nothing is touched and the document is reported unchanged.
        if(dynamicVariablesRecords == null || dynamicVariablesRecords.size() == 0){
            return false;
        }

        Set<String> keySet = dynamicVariablesRecords.keySet();
        for (String key : keySet) {
            DynamicVariablesRecord dynamicVariablesRecord = config.getDynamicVariablesRecord(key);
            if(dynamicVariablesRecord == null) continue;
            //If user doesn't exist in current user list, create the user; otherwise update the user.
            User user = (User)users.get(key);
            if(user == null){
                processNewUser(config, dynamicVariablesRecord, key, users, values);
                modified = true;
            }else {
                // The call is written before || so it runs for every existing user; written the
                // other way round, short-circuiting would skip later users once modified became
                // true.
                modified = processExistingUser(dynamicVariablesRecord, user, values) || modified;
            }
        }

        return modified;
    }

    /**
     * Builds a user from the first entry of the template's users list, overlays the record's
     * properties, stores the password handle and sets group membership.
     */
    private void processNewUser(DynamicVariablesConfig config, DynamicVariablesRecord dynamicVariablesRecord, String key, Values users, Values values) throws DynamicVariablesException {
        Values userTemplate = (Values)getXMLDataTemplate(config.getTemplateFileName());
        Values usersData = (Values)userTemplate.get(ARRAY_KEY);
        IDataCursor cursor = usersData.getIData().getCursor();
        cursor.first();
        Values userValues = (Values) cursor.getValue();

        //Override default values with dynamic variable defined
        Properties userProperties = dynamicVariablesRecord.getProperties();
        // The alias is written into the properties under the record key ("name"), so the user's
        // name always equals the alias even if the properties name it otherwise.
        userProperties.put(config.getRecordKey(), key);
        IData resultData = DynamicVariablesHelper.substituteRequiredValues(userValues, userProperties);
        processVariables(resultData, userProperties, config.getConfigFile().getName());

        //Create the user and add it to the user list
        User newUser = new User();
        newUser.setFromData(resultData);
        // setFromData has to run first because processPassword reads the name from the user to
        // salt the hash.
        DynamicVariable variable = processPassword(userProperties, newUser);
        newUser.setValue(HANDLE_FIELD_NAME, variable.getValue());
        users.put(key, newUser);

        //Add the user to the groups (both the specified ones and the default group: "Everybody")
        String groupList = userProperties.getProperty(GROUPS_KEY);
        List<String> newGroups = new ArrayList<>();
        if (groupList != null) {
            // The list is split on commas with no trimming, e.g. "Developers,Admins" gives
            // [Developers, Admins], and Everybody is then appended.
            newGroups.addAll(Arrays.asList(groupList.split(",")));
        }
        if (!newGroups.contains(EVERYBODY_GROUP_KEY)) {
            newGroups.add(EVERYBODY_GROUP_KEY);
        }
        processUserGroups(values, newUser, newGroups);
    }

    /**
     * Updates the password handle only when the computed value differs from the stored one; groups
     * are rewritten only when a groups property is present.
     */
    private boolean processExistingUser(DynamicVariablesRecord dynamicVariablesRecord, User user, Values values) throws DynamicVariablesException {
        boolean modified = false;
        Properties dynamicProperties = dynamicVariablesRecord.getProperties();
        String name = (String) user.getValue("name");
        Object orgValue = user.getValue(HANDLE_FIELD_NAME);
        DynamicVariable variable = processPassword(dynamicProperties, user);
        // The new value is converted by checkDynamicVariablesType against the stored value's type
        // before the comparison, so equal values of different types are not counted as a change.
        Object newValue = DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), orgValue);
        if(newValue != null && !newValue.equals(orgValue)){
            user.setValue(HANDLE_FIELD_NAME, newValue);
            modified = true;
            DynamicVariablesLogger.logInfo(24, name);
        }

        String groupList = dynamicProperties.getProperty(GROUPS_KEY);

        //应用默认的usergroup设置
        if (groupList != null) {
            // Unlike a new user, a user with no groups property keeps its current membership
            // unchanged.
            List<String> newGroups = new ArrayList<>(Arrays.asList(groupList.split(",")));
            if (!newGroups.contains(EVERYBODY_GROUP_KEY)) {
                newGroups.add(EVERYBODY_GROUP_KEY);
            }
            processUserGroups(values, user, newGroups);
        }
        return modified;
    }

    /**
     * Walks the groups already stored in the document: each listed group gains the user and every
     * other group loses it, so membership ends up as exactly the listed groups that exist. Listed
     * names with no matching group are ignored; no group is created.
     */
    private void processUserGroups(Values values, User user, List<String> newGroups) {
        Values existingGroups = values.getValues(GROUPS_KEY);
        Enumeration<String> groupKeys = existingGroups.keys();
        while(groupKeys.hasMoreElements()){
            String groupKey = groupKeys.nextElement();
            Group group = (Group)existingGroups.get(groupKey);
            if(newGroups.contains(groupKey)){
                group.add(user);
            } else {
                group.remove(user);
            }
        }
    }

    private DynamicVariable processPassword(Properties dynamicProperties, Object user) throws DynamicVariablesException {
        // A missing password property yields an empty string, which still goes through the hashing
        // below.
        String value = dynamicProperties.getProperty(PSW_FIELD_NAME, "");
        value = DynamicVariablesHelper.replaceDynamicVariable(value);
        // The user must already carry its name, because the name is prefixed to the password
        // before hashing.
        String name = (String)((Codable)user).getValue(RECORD_KEY);

        try {
            // An encrypted value is decrypted first so the hash is computed over the plain
            // password.
            if (dynamicVariablesEncryptor.isEncrypted(value)) {
                value = dynamicVariablesEncryptor.decryptData(value);
            }
            //Hash the password unless it is already in a supported or hashed form
            if (!PasswordUtil.isPasswordSupported(value)
                    && !value.startsWith(Credential.HASH)) {
                //保存哈希值
                value = PasswordUtil.getPasswordHash_v2(name + value, EncUtil.getNetEncoding());
            }
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }

        //Substitute nested dynamic variables for passwords
        return processVariable(value);
    }

    /**
     * Called when the user config has to be recreated; initOffline writes a fresh user store to
     * the given file without a running server, and any failure is rethrown as
     * DynamicVariablesException.
     */
    @Override
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        try {
            UserManager.initOffline(cfgFile);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    @Override
    public boolean enableAsset(String assetId) throws UnsupportedOperationException {
        try {
            User user = searchUser(assetId);
            if (Objects.isNull(user)) {
                throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
            }

            IData data = IDataFactory.create(assetId, "enabled");
            doEnableUser(data);
            return true;
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Protected so the service call can be replaced; the service's message is only logged at debug
     * level and not checked.
     */
    protected void doEnableUser(IData data) throws Exception {
        IData responseData = Service.doInvoke(NSName.create("wm.server.access:setUserDisabled"), data);
        String message = IDataUtil.getString(responseData.getCursor(), "message");
        DynamicVariablesLogger.logDebug(9999, message);
    }

    @Override
    public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
        List<IAsset> assets = new ArrayList<>();

        Enumeration users = UserManager.listUsers();
        while (users.hasMoreElements()) {
            String user = (String) users.nextElement();
            assets.add(new SimpleAsset("isuser", getProcessorInfo().getName(), user, user));
        }

        return assets;
    }

    @Override
    public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
        User user = searchUser(assetId);
        if (Objects.isNull(user)) {
            throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
        }

        SimpleAsset simpleAsset = new SimpleAsset("isuser", getProcessorInfo().getName(), assetId, assetId);
        SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default", "Default");
        simpleAsset.addPropertyGroup(defaultGroup);

        // Keys take the form processor.asset.field, e.g. processor "p" and asset "alice" give
        // "p.alice.user"; updateAsset matches incoming keys against the same form.
        String usernameKey = MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, "user");
        StringProperty userProperty = new StringProperty(usernameKey, "user", "user", true, false);
        userProperty.setValue(assetId);
        defaultGroup.addProperty(userProperty);

        StringProperty passwordProperty = new StringProperty(passwordKey(assetId), "password", "password", true, true);
        defaultGroup.addProperty(passwordProperty);

        BooleanProperty allowDigestProperty = new BooleanProperty(allowDigestKey(assetId), "allowDigestAuth", "allowDigestAuth", false, false);
        allowDigestProperty.setValue(user.isAllowDigestAuth());
        defaultGroup.addProperty(allowDigestProperty);

        return simpleAsset;
    }

    private String passwordKey(String assetId) {
        return MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, "password");
    }

    private String allowDigestKey(String assetId) {
        return MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, "allowDigestAuth");
    }

    /**
     * Matches the id against every listed user name ignoring case, then fetches the user by the
     * name as the server lists it, so "ADMIN" finds the user "Admin"; returns null when none
     * matches.
     */
    private User searchUser(String assetId) throws DynamicVariablesConfigException {
        assetIdRequired(assetId);

        Enumeration users = UserManager.listUsers();
        while (users.hasMoreElements()) {
            String username = (String) users.nextElement();
            if (assetId.equalsIgnoreCase(username)) {
                return UserManager.getUser(username);
            }
        }

        return null;
    }

    @Override
    public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
        User user = searchUser(assetId);
        if (Objects.isNull(user)) {
            throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
        }

        String passValue = null;
        // allowDigestAuth defaults to the user's current flag, so it stays as is when no property
        // sets it.
        boolean allowDigest = user.isAllowDigestAuth();
        for (Map.Entry<String, String> entry : assetProperties.entrySet()) {
            if (passwordKey(assetId).equalsIgnoreCase(entry.getKey())) {
                passValue = entry.getValue();
            }

            if (allowDigestKey(assetId).equalsIgnoreCase(entry.getKey())) {
                allowDigest = Boolean.parseBoolean(entry.getValue());
            }
        }

        String decryptedValue = decrypt(passValue);
        // doChangeUser acts only when a password was supplied, so an update with only
        // allowDigestAuth changes nothing and returns false.
        return doChangeUser(assetId, decryptedValue, allowDigest);
    }

    /**
     * Calls the userChange service with name, password and digest flag; a reply whose success is
     * false is logged as a warning, yet the method still returns true, and it returns false only
     * when no password is given.
     */
    protected boolean doChangeUser(String assetId, String passValue, boolean allowDigest) throws DynamicVariablesConfigException {
        if (Objects.nonNull(passValue)) {
            IData changedUserData = IDataFactory.create("username", assetId, "password", passValue, "allowDigestAuth", Boolean.valueOf(allowDigest));

            try {
                IData responseData = Service.doInvoke(NSName.create("wm.server.access:userChange"), changedUserData);
                boolean success = IDataUtil.getBoolean(responseData.getCursor(), "success");
                String message = IDataUtil.getString(responseData.getCursor(), "message");

                if (!success) {
                    DynamicVariablesLogger.logWarning(9999, message);
                }
                return true;
            } catch (Exception e) {
                throw new DynamicVariablesConfigException(e);
            }
        }
        return false;
    }

    /**
     * Returns the value unchanged unless the shared encryptor recognises it as encrypted;
     * decryption errors are rethrown as DynamicVariablesConfigException.
     */
    private String decrypt(String passValue) throws DynamicVariablesConfigException {
        try {
            DynamicVariablesEncryptor encryptor = DynamicVariablesEncryptor.instance();
            if (encryptor.isEncrypted(passValue)) {
                passValue = encryptor.decryptData(passValue);
            }
            return passValue;
        } catch (DynamicVariablesEncryptionException e) {
            throw new DynamicVariablesConfigException(e);
        }
    }
}
