/*
 * Holds the SQL injection settings of a rule: the overall switch, the database-specific check, the
 * standard check, the database whose characters apply, and the parameters to check. They are
 * loaded from the rule's IData after the shared filter fields and written back under the same
 * keys. Whether the body is processed follows the payload-clone setting.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.SQLInjectionDBList;

/**
 * Refuses requests whose parameters or XML content look like SQL injection.
 */
public class SqlInjectionFilter extends EnterpriseGatewayFilter implements Cloneable
{
    private boolean dbSQLInjectionEnabled;
    private boolean stdSQLInjectionEnabled;
    /**
     * NONE until a database is named; setIData also uses it for missing or blank values.
     */
    private SQLInjectionDBList sqlInjectionDB = SQLInjectionDBList.NONE;
    private String sqlInjectionParameters = "";

    public SqlInjectionFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE));
        // The two check switches default to false independently of the overall switch.
        dbSQLInjectionEnabled = map.getAsBoolean(EnterpriseGatewayConstants.IS_DB_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE);
        stdSQLInjectionEnabled = map.getAsBoolean(EnterpriseGatewayConstants.IS_STD_SQL_INJECTION_FILTER_ENABLED, Boolean.FALSE);
        String db = map.getAsString(EnterpriseGatewayConstants.SQL_INJECTION_DB_LIST);
        // The text is trimmed and uppercased before valueOf, so " none " reads as NONE; a name
        // that matches no constant throws IllegalArgumentException out of setIData.
        sqlInjectionDB = db == null || db.trim().length() == 0 ? SQLInjectionDBList.NONE : SQLInjectionDBList.valueOf(db.trim().toUpperCase());
        // Defaults to the empty string rather than null, matching the field default.
        sqlInjectionParameters = map.getAsString(EnterpriseGatewayConstants.SQL_INJECTION_PARAMETERS, "");
        // Off unless the settings turn it on.
        setContentProcessRequired(map.getAsBoolean(EnterpriseGatewayConstants.IS_PAYLOAD_CLONE, Boolean.FALSE));
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.IS_DB_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(dbSQLInjectionEnabled));
        map.put(EnterpriseGatewayConstants.IS_STD_SQL_INJECTION_FILTER_ENABLED, Boolean.valueOf(stdSQLInjectionEnabled));
        // Written as the constant's name, so a value loaded in lower case comes back uppercased.
        map.put(EnterpriseGatewayConstants.SQL_INJECTION_DB_LIST, sqlInjectionDB.name());
        map.put(EnterpriseGatewayConstants.SQL_INJECTION_PARAMETERS, sqlInjectionParameters);
        map.put(EnterpriseGatewayConstants.IS_PAYLOAD_CLONE, Boolean.valueOf(isContentProcessRequired()));
        return map.getIData();
    }

    /**
     * Shallow copy; the fields are booleans, an enum constant and a String.
     */
    public SqlInjectionFilter clone() throws CloneNotSupportedException
    {
        return (SqlInjectionFilter) super.clone();
    }

    /** Whether query and form parameters are checked for the characters of one database. */
    public boolean isDBSQLInjectionEnabled()
    {
        return dbSQLInjectionEnabled;
    }

    /** Whether XML and SOAP bodies are checked for the standard SQL characters. */
    public boolean isStdSQLInjectionEnabled()
    {
        return stdSQLInjectionEnabled;
    }

    public SQLInjectionDBList getSQLInjectionDB()
    {
        return sqlInjectionDB;
    }

    /** The parameters to check, separated by commas; empty means all. */
    public String getSQLInjectionParameters()
    {
        return sqlInjectionParameters;
    }
}
