/*
 * Loads the gateway rules and the default alert options from two XML-coded files in the server's
 * enterprise gateway folder, and hands out the rule list as a copy. getInstance builds the single
 * instance on its first call and loads it at once. Calling load again rereads both files and swaps
 * in whole new lists. All reads and swaps go through methods synchronized on the instance, so a
 * reader never sees a list that is only partly built.
 */
package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the gateway rules and the default alert options, as saved in the server's
 * enterprisegateway folder: enterpriseGatewayRules.cnf (the list "rule") and
 * alertOptions.cnf.
 */
public class EnterpriseGatewayRuleManager
{
    /**
     * Built lazily by getInstance under the class lock; it stays null until the first call.
     */
    private static EnterpriseGatewayRuleManager instance = null;

    private final File dir;

    private List<EnterpriseGatewayRule> rules = new ArrayList<EnterpriseGatewayRule>();

    private List<EnterpriseGatewayAlertOption> alertOptions = new ArrayList<EnterpriseGatewayAlertOption>();

    private EnterpriseGatewayRuleManager(File dir)
    {
        this.dir = dir;
    }

    public static synchronized EnterpriseGatewayRuleManager getInstance()
    {
        if (instance == null)
        {
            instance = new EnterpriseGatewayRuleManager(Server.getResources().getEnterpriseGatewayDir());
            instance.load();
        }
        return instance;
    }

    /** Reads the rules and alert options; a rule that does not validate is logged and left out. */
    public synchronized void load()
    {
        List<EnterpriseGatewayRule> loaded = new ArrayList<EnterpriseGatewayRule>();
        IData data = read(EnterpriseGatewayConstants.RULE_SET_CONFIG_FILENAME);
        // A missing or unreadable rules file gives null data, so no rule is loaded and the rule
        // list becomes empty.
        IData[] ruleData = data == null ? null : new IDataMap(data).getAsIDataArray(EnterpriseGatewayConstants.RULE);
        if (ruleData != null)
        {
            for (IData r : ruleData)
            {
                EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
                try
                {
                    // If setIData throws, the rule is logged under whatever name it holds by then
                    // and left out. One bad rule does not stop the others from loading.
                    rule.setIData(r);
                    loaded.add(rule);
                }
                catch (Exception e)
                {
                    JournalLogger.logError(5, 149, new Object[] { rule.getName(), "", e.getMessage() });
                }
            }
        }
        // The old list is replaced only after every rule has been read.
        rules = loaded;
        List<EnterpriseGatewayAlertOption> options = EnterpriseGatewayAlertOptionFactory.createAlertOption(
                read(EnterpriseGatewayConstants.ALERT_CONFIG_FILENAME));
        // A null result from the factory becomes an empty list, so callers can loop over it
        // without a null check.
        alertOptions = options == null ? new ArrayList<EnterpriseGatewayAlertOption>() : options;
    }

    private IData read(String fileName)
    {
        File file = new File(dir, fileName);
        // A missing file is not an error: read returns null, and the caller treats that as no
        // configuration.
        if (!EnterpriseGatewayUtil.checkFileExistence(file))
            return null;
        try
        {
            return new IDataXMLCoder().readFromFile(file);
        }
        catch (IOException e)
        {
            Server.logError(e);
            return null;
        }
    }

    public synchronized List<EnterpriseGatewayRule> getRules()
    {
        // Returns a copy, so a caller can loop over it while load swaps in a new list.
        return new ArrayList<EnterpriseGatewayRule>(rules);
    }

    /** The alert options of alertOptions.cnf, used by rules that have none of their own. */
    public synchronized List<EnterpriseGatewayAlertOption> getAlertOptions()
    {
        // Returns the stored list itself, not a copy.
        return alertOptions;
    }

    /** Puts the settings of all the options into one record, as a rule saves them. */
    public IData getMergedIData(List<EnterpriseGatewayAlertOption> options)
    {
        IDataMap merged = new IDataMap();
        // Each option's settings are put into one map in list order, giving a single record for
        // all the options.
        for (EnterpriseGatewayAlertOption option : options)
            merged.putAll(new IDataMap(option.getIData()));
        return merged.getIData();
    }
}
