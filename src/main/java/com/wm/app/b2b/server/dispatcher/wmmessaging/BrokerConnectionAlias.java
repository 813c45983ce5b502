/*
 * Represents the Broker messaging connection alias, whose settings live in server configuration
 * and the Broker transport factory rather than in the alias itself. Reads come from
 * getBrokerSettingsAsData, which takes values either from updated transport properties or from the
 * live factory and masks every non-empty password. Writes go through updateFromData or
 * setBrokerSettingsFromData: both copy pipeline fields into a transport-properties IData, turn
 * masked passwords back into stored ones, and hand the result to
 * Configurator.updateBrokerSettings. setEnabled chains a read and a write, and records the
 * requested flag that updateFromData later falls back on.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.StrategyUtil;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationsUtil;

import java.io.IOException;

/**
 * Start and stop are no-ops here, so connection state is only observed through the transport
 * factory, never driven by this alias.
 */
public class BrokerConnectionAlias extends ConnectionAlias {

    /**
     * Pipeline key under which getBrokerSettingsAsData reports whether the server is clustered, as
     * the string "true" or "false".
     */
    static final String KEY_IS_IS_CLUSTERED = "isISClustered";
    
    // runtime info
    static final String KEY_ISCONNECTED = "isConnected";
    static final String KEY_CLUSTER_ENABLED = "clusterEnabled";
    static final String KEY_LAST_ERROR = "lastError";
    static final String KEY_EXACTLY_ONCE_SUPPORTED = "exactlyOnceSupported";
    static final String KEY_UUID = "UUID";

    static final String KEY_STATUS = "STATUS";
    static final String KEY_DOCNAME = "DOCNAME";
    
    /**
     * Mask written in place of any non-empty password on output; the same value on input tells
     * massagePassword to substitute the stored password.
     */
    public static final String PASSWORD_STRING="*****";
    
    /**
     * Set to true by updateFromData and setEnabled and not reset anywhere in this class; it is
     * exposed only as runtime data in getAsData.
     */
    private boolean _isUpdated = false;
    /**
     * Starts empty, which matches neither "true" nor "false", so updateFromData ignores it until
     * setEnabled has stored one of those two values.
     */
    private String _updatedEnabledFlag = "";
    
    /**
     * Create a new Broker connection
     * 
     * @param data containing alias, name, description etc
     * @throws Exception
     */
    protected BrokerConnectionAlias(IData data) throws Exception
    {
        // All common alias fields come from the superclass init; no Broker settings are read at
        // construction.
        super.init(data);
    }
    
    @Override
    public ConnectionAlias.TYPE getType() 
    {
        return ConnectionAlias.TYPE.BROKER;
    }

    @Override
    public boolean isConnected()
    {
        // The factory is looked up on every call; a null result, meaning no Broker transport is
        // registered, counts as not connected.
        BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        if (transFac == null)
        {
            return false;
        }
        
        return Boolean.valueOf(transFac.isConnected());
    }

    @Override
    public boolean canStart() {
        // Returning false keeps callers from starting this alias; startConnection and
        // stopConnection below do nothing.
        return false;
    }

    @Override
    protected void startConnection() throws Exception {
        // do nothing

    }

    @Override
    protected void stopConnection() {
        // do nothing
    }
    
    @Override
    public boolean useCSQ()
    {
        return false;
    }

    @Override
    public void updateFromData(IData data) throws MessagingSubsystemException 
    {
        _isUpdated = true;
        // Common alias fields are applied first, then the Broker-specific fields are taken from
        // the same pipeline.
        setFromData(data);
        
        IDataCursor pic = data.getCursor();
        
        // Holds only the transport settings; the alias fields above are not copied into it.
        IData transportProps = IDataFactory.create();
        IDataCursor tpc = transportProps.getCursor();
        tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
        tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
        tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));
        // This key is copied only when present, so an absent key is left out rather than stored as
        // null, unlike the keys around it.
        if(pic.first("isClientPrefixShared"))
        {
          tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));
        }
        tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
        tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
        
        // A masked value such as "*****" echoed back from a form is replaced by the stored Broker
        // password, so resubmitting unchanged settings does not overwrite it with the mask.
        String brokerPassword = massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
        tpc.insertAfter("brokerPassword", brokerPassword);
        
        tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
        tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
        tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
        tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
        
        String password = massagePassword(IDataUtil.getString(pic, "password"), "password");
        tpc.insertAfter("password", password);
        
        tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
        
        String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
        // Only the exact lowercase string "true" enables encryption; "TRUE", null or any other
        // value is stored as "false".
        if (isEncrypted != null && isEncrypted.equals("true"))
        {
            tpc.insertAfter("isEncrypted", "true");
        }
        else
        {
            tpc.insertAfter("isEncrypted", "false");
        }
        
        // When the pipeline omits this key, the value is taken from the last setEnabled call if
        // that was "true" or "false", otherwise from the current Configurator state.
        String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");        
        // fall back to the flag from setEnabled, then to the current configuration
        if(isBrokerConfigured == null) 
        {
            if (_updatedEnabledFlag != null && (_updatedEnabledFlag.equalsIgnoreCase("true") || _updatedEnabledFlag.equalsIgnoreCase("false") ))
            {
                isBrokerConfigured = _updatedEnabledFlag;
            }
            else
            {
                isBrokerConfigured = String.valueOf(Configurator.isBrokerConfigured());
            }
            tpc.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
            // The chosen value is also put back into the caller's pipeline, so the caller can see
            // which configuration state was applied.
            pic.insertAfter("BROKERCONFIGURATION", isBrokerConfigured);
        }
        
        String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
        
        tpc.destroy();
        
        try
        {
            // The BROKERCONFIGURATION and CLIENTPREFIX values travel as separate arguments, not
            // inside transportProps; an IOException is not rethrown, so the confirmation message
            // below is still added.
            Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
        } 
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        // The status message is placed in the caller's pipeline, which serves as the result of
        // this call.
        pic.insertAfter("message", "Broker settings updated");
        pic.destroy();
    }

    @Override
    public void setFromData(IData data) throws MessagingSubsystemException 
    {
        super.setFromData(data);
    }
    
    /**
     * Builds the same transport properties as updateFromData but leaves the alias fields and
     * _isUpdated untouched, and applies no fallback for BROKERCONFIGURATION.
     */
    public void setBrokerSettingsFromData(IData pipeline) 
    {
        IDataCursor pic = pipeline.getCursor();
        IData transportProps = IDataFactory.create();
        IDataCursor tpc = transportProps.getCursor();
        tpc.insertAfter("brokerHost", IDataUtil.getString(pic, "brokerHost"));
        tpc.insertAfter("brokerName", IDataUtil.getString(pic, "brokerName"));
        tpc.insertAfter("clientGroupName", IDataUtil.getString(pic, "clientGroupName"));
        if(pic.first("isClientPrefixShared"))
        {
          tpc.insertAfter("isClientPrefixShared", IDataUtil.getString(pic, "isClientPrefixShared"));
        }
        tpc.insertAfter("clientAuth", IDataUtil.getString(pic, "clientAuth"));
        tpc.insertAfter("brokerUser", IDataUtil.getString(pic, "brokerUser"));
        
        String brokerPassword = massagePassword(IDataUtil.getString(pic, "brokerPassword"), "brokerPassword");
        tpc.insertAfter("brokerPassword", brokerPassword);
        
        tpc.insertAfter("certfile", IDataUtil.getString(pic, "certfile"));
        tpc.insertAfter("certfileType", IDataUtil.getString(pic, "certfileType"));
        tpc.insertAfter("truststore", IDataUtil.getString(pic, "truststore"));
        tpc.insertAfter("truststoreType", IDataUtil.getString(pic, "truststoreType"));
        
        String password = massagePassword(IDataUtil.getString(pic, "password"), "password");
        tpc.insertAfter("password", password);
        
        tpc.insertAfter("dname", IDataUtil.getString(pic, "dname"));
        
        String isEncrypted = IDataUtil.getString(pic, "isEncrypted");
        if (isEncrypted != null && isEncrypted.equals("true"))
        {
            tpc.insertAfter("isEncrypted", "true");
        }
        else
        {
            tpc.insertAfter("isEncrypted", "false");
        }

        
        // Passed on as found, possibly null; setEnabled puts this key into the data before calling
        // here.
        String isBrokerConfigured = IDataUtil.getString(pic, "BROKERCONFIGURATION");
        String clientPrefix = IDataUtil.getString(pic, "CLIENTPREFIX");
        tpc.destroy();
        try
        {
            Configurator.updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
        } 
        catch (IOException ioe)
        {
            // A failed update is logged, yet the message below still reports the settings as
            // updated.
            Server.logError(ioe);
        }
        pic.insertAfter("message", "Broker settings updated");
        pic.destroy();      
    }
    
    // A masked password is replaced by the stored one
    private static String massagePassword(String pwValue, String pwKey)
    {
        String password = null;
        // Calling equals on the constant lets a null pwValue through unchanged instead of
        // throwing.
        if(PASSWORD_STRING.equals(pwValue))
        {
            BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            // The factory is told whether the transport properties have been updated, which
            // matches the source getBrokerSettingsAsData would read.
            boolean getFromDisk = Configurator.isTransportPropsUpdated();
            // Any key other than "brokerPassword" is treated as the SSL password and read with
            // getPassword.
            if("brokerPassword".equals(pwKey))
            {
                    password = transFac.getBrokerPassword(getFromDisk);
            }                    
            else
            {
                 password = transFac.getPassword(getFromDisk);
            }
            
        }
        else
        {
            password = pwValue;

        }
        
        return password;
    }
    
    @Override
    public IData getAsData(boolean includeRuntimeData) 
    {
        IData data = super.getAsData(includeRuntimeData);
        // Passing false means an empty password with a certificate file is left empty here instead
        // of being marked with the mask.
        getBrokerSettingsAsData(data, false);                
                    
        IDataCursor ic = data.getCursor();
        if (includeRuntimeData) 
        {
            // Runtime-only fields, so saved or listed data without runtime info carries no update
            // state.
            IDataUtil.put(ic, "isUpdated", _isUpdated);
            IDataUtil.put(ic, "updatedEnabledFlag", _updatedEnabledFlag);
        }
        
        return data;
    }

    /**
     * Fills the given pipeline with the current Broker settings; real password values are never
     * written to it, only the mask or null.
     */
    public void getBrokerSettingsAsData(IData pipeline, boolean retrievePassword) 
    {
        // get broker settings from the updated transport properties or from BrokerTransportFactory
        boolean isUpdated = false;
        String brokerHost = null;
        String brokerName = null;
        String clientGroup = null;
        String clientAuth = null;
        String brokerUser = null;
        String brokerPassword = null;
        String certFile = null;
        String certFileType = null;
        String truststore = null;
        String truststoreType = null;
        String password = null;
        String dName = null;
        String isEncrypted = null;
        String isConnected = null;
        String clientPrefix = null;
        
        BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        // Updated transport properties take precedence over the live factory, because they hold
        // settings saved but not yet in effect.
        isUpdated = Configurator.isTransportPropsUpdated();       
        if (isUpdated) 
        {
            IData props = Configurator.getTransportProps();
            IDataCursor tPropsCr = props.getCursor();
            // Values sit three levels deep, under BROKERTRANSPORTFACTORY, then ENDPOINTS, then
            // DEFAULT_ENDPOINT; if any level is missing, the fields from that level down remain
            // null.
            if (tPropsCr.first("BROKERTRANSPORTFACTORY"))
            {
                IData  bTranportFactory =(IData) tPropsCr.getValue();
                IDataCursor bTranportFactoryCr = bTranportFactory.getCursor();
                if (bTranportFactoryCr.first("CLIENTPREFIX"))
                {
                    clientPrefix =(String) bTranportFactoryCr.getValue();
                }
                if (bTranportFactoryCr.first("ENDPOINTS"))
                {
                    IData  endpoints =(IData) bTranportFactoryCr.getValue();
                    IDataCursor endpointsCr = endpoints.getCursor();
                    
                    if (endpointsCr.first("DEFAULT_ENDPOINT"))
                    {
                        IData  dEp = (IData) endpointsCr.getValue();
                        IDataCursor dEpCr = dEp.getCursor();
                        if(dEpCr.first("brokerHost"))
                        {
                            brokerHost = (String) dEpCr.getValue();
                        }
                        if(dEpCr.first("brokerName"))
                        {
                            brokerName = (String) dEpCr.getValue();
                        }
                        if(dEpCr.first("clientGroupName"))
                        {
                            clientGroup = (String) dEpCr.getValue();
                        }                       
                        if(dEpCr.first("clientAuth"))
                        {
                            clientAuth = (String) dEpCr.getValue();
                        }
                        if(dEpCr.first("brokerUser"))
                        {
                            brokerUser = (String) dEpCr.getValue();
                        }
                        if(dEpCr.first("brokerPassword"))
                        {
                            brokerPassword = (String) dEpCr.getValue();
                            
                        }                       
                        if(dEpCr.first("certfile"))
                        {
                            certFile = (String) dEpCr.getValue();
                            
                        }
                        if(dEpCr.first("certfileType"))
                        {
                            certFileType = (String) dEpCr.getValue();
                        }
                        if(dEpCr.first("truststore"))
                        {
                            truststore = (String) dEpCr.getValue();
                            
                        }
                        if(dEpCr.first("truststoreType"))
                        {
                            truststoreType = (String) dEpCr.getValue();
                        }                       
                        if(dEpCr.first("dname"))
                        {
                            dName = (String) dEpCr.getValue();
                        }                       
                        if(dEpCr.first("isEncrypted"))
                        {
                            isEncrypted = (String) dEpCr.getValue();
                        }                    
                        if(dEpCr.first("password"))
                        {
                            password = (String) dEpCr.getValue();
                        }
                        
                        // During setEnabled's round trip, an SSL setup with a certfile but no
                        // stored password gets the mask, so massagePassword later fetches the
                        // stored SSL password from the factory instead of writing an empty one.
                        if(retrievePassword && ValidationsUtil.isNullOREmpty(password) && !ValidationsUtil.isNullOREmpty(certFile))
                        {
                            password = PASSWORD_STRING;
                        }
                        
                         dEpCr.destroy();
                    }
                                        
                    endpointsCr.destroy();                 
                }
                bTranportFactoryCr.destroy();
            }
            tPropsCr.destroy();
            
        } 
        else if (transFac != null)
        {
            // Live values are used only when no update is pending; with neither an update nor a
            // factory every setting stays null and isConnected becomes "false".
            brokerHost = transFac.getBrokerHost();
            brokerName = transFac.getBrokerName();
            clientGroup = transFac.getClientGroup();
            clientAuth = transFac.getClientAuth();
            brokerUser = transFac.getBrokerUser();
            brokerPassword = transFac.getBrokerPassword();
            certFile = transFac.getCertfile();
            certFileType = transFac.getCertfileType();
            truststore = transFac.getTruststore();
            truststoreType = transFac.getTruststoreType();
            password = transFac.getPassword();
            dName = transFac.getDname();            
            isEncrypted = String.valueOf(transFac.isEncrypted()) ;
        }               
        
        isConnected = String.valueOf(transFac != null && transFac.isConnected());
        // For example, when not updated or when CLIENTPREFIX is absent from the transport
        // properties, the prefix comes from Configurator.getClientPrefix.
        clientPrefix = (clientPrefix == null)? Configurator.getClientPrefix(): clientPrefix;
        
        IDataCursor pic = pipeline.getCursor();
        
        pic.insertAfter("isUpdated", (isUpdated == true));
        pic.insertAfter("brokerHost", brokerHost);
        pic.insertAfter("brokerName", brokerName);
        pic.insertAfter("clientGroupName", clientGroup);        
        pic.insertAfter(KEY_IS_IS_CLUSTERED, Boolean.toString(Configurator.isISClustered()));        
        pic.insertAfter("clientAuth", clientAuth);
        pic.insertAfter("brokerUser", brokerUser);
            
        // Both null and "" produce null, while any non-empty value, even one character, produces
        // the mask.
        if(brokerPassword != null && brokerPassword.length() > 0)
        {
            pic.insertAfter("brokerPassword", PASSWORD_STRING);
        }
        else
        {
            pic.insertAfter("brokerPassword", null);
        }
        pic.insertAfter("certfile", certFile);        
        pic.insertAfter("certfileType", certFileType);
        pic.insertAfter("truststore", truststore);        
        pic.insertAfter("truststoreType", truststoreType);
        
        if (password != null && password.length() > 0) 
        {
            pic.insertAfter("password", PASSWORD_STRING);
        }
        else 
        {
            pic.insertAfter("password", null);
        }            
        
        // Only "basic" and "ssl", in any case, produce a handle, naming the password that scheme
        // uses; any other clientAuth value, or null, adds no handle key.
        if(clientAuth != null)
        {
            if(clientAuth.equalsIgnoreCase("basic"))
            {
                pic.insertAfter("handle", Configurator.constructPasswordHandle("brokerPassword"));
            }
            else if(clientAuth.equalsIgnoreCase("ssl"))
            {
               pic.insertAfter("handle", Configurator.constructPasswordHandle("password"));
            }            
        }
        
        pic.insertAfter("dname", dName);
        pic.insertAfter("isEncrypted", isEncrypted);
        pic.insertAfter("isConnected", isConnected);
        pic.insertAfter("lastError", (transFac == null) ? null : transFac.getLastError());                   
        
      
        // Values already in the caller's pipeline are kept; with the empty IData from setEnabled
        // both of these keys get filled from Configurator.
        if (IDataUtil.get(pic, "CLIENTPREFIX") == null) 
        {
            pic.insertAfter("CLIENTPREFIX", clientPrefix);
        }                

        if (IDataUtil.get(pic, "isClientPrefixShared") == null) 
        {
            pic.insertAfter("isClientPrefixShared", Boolean.toString(Configurator.isClientPrefixShared()));            
        }
                
        pic.destroy();
    }   
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // Stored first so that a later updateFromData lacking BROKERCONFIGURATION applies this
        // same flag.
        _isUpdated = true;
        _updatedEnabledFlag = String.valueOf(enabled);
        // get a IData to store transport settings
        IData data = IDataFactory.create();
        // Reading with retrievePassword true and then writing back passes the passwords around as
        // masks, which massagePassword swaps for the stored values, so enabling or disabling
        // leaves both passwords as they were.
        getBrokerSettingsAsData(data, true);
        IDataCursor ic = data.getCursor();
        // Put after the read so it overrides nothing else and is the value
        // setBrokerSettingsFromData passes on.
        IDataUtil.put(ic, "BROKERCONFIGURATION", String.valueOf(enabled));
        setBrokerSettingsFromData(data);
    }
    
    @Override
    public boolean isEnabled()
    {
        // Reflects the saved configuration, not _updatedEnabledFlag, so it stays the same after
        // setEnabled until Configurator reports the change.
        return Configurator.isBrokerConfigured();
    }
    
    @Override
    public long getCSQCount() 
    {
        // No count is kept in this alias; the figure comes from StrategyUtil's outbound message
        // count.
        return StrategyUtil.getOutboundMessageCount();
    }
}
