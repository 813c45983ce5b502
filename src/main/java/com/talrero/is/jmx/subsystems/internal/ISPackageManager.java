/*
 * Calls Integration Server's built-in package administration services to list, describe, reload,
 * enable, disable and report on packages. Each helper builds an IData input holding the package
 * name, plus an "action" key for reload, enable and disable, and hands it to invokeService.
 * invokeService runs the call as the "Administrator" user, passing the token from
 * Service.getInstanceToken as the password, so no real password is needed. No results are kept
 * between calls.
 */
package com.talrero.is.jmx.subsystems.internal;

import com.talrero.is.jmx.core.Service;
import com.talrero.is.jmx.core.exceptions.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISPackageManager
  {

    private static final Logger LOG = LoggerFactory.getLogger(ISPackageManager.class);

    /**
     * The user every call runs as, and the name the instance token is requested for.
     */
    private static final String IS_ADMIN_USER = "Administrator";
    
    private static boolean gOffline = false;

    public static IData getAllPackages(Service pService) throws ServiceException
      {

        if (LOG.isDebugEnabled())
          LOG.debug("ServiceInvoke-**ISPackageManager.getAllPackages()");

        // The package list service takes no input, so an empty IData is sent.
        return invokeService(pService, "wm.server.packages:packageList", IDataFactory.create());

      }

    public static IData getPackageInfo(Service pService, String packageName) throws ServiceException
      {

        if (LOG.isDebugEnabled())
          LOG.debug("ServiceInvoke-**ISPackageManager.getPackageInfo(), packageName:" + packageName);

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        // On a new cursor, insertAfter simply appends the "package" entry.
        idc.insertAfter("package", packageName);

        return invokeService(pService, "wm.server.packages:packageInfo", input);

      }

    public static IData getPackageReload(Service pService, String packageName) throws ServiceException
      {

        if (LOG.isDebugEnabled())
          LOG.debug("ServiceInvoke-**ISPackageManager.getPackageReload(), packageName:" + packageName);

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        idc.insertAfter("package", packageName);
        // The "action" entry is added after "package" in the same input.
        idc.insertAfter("action", "reload");
        return invokeService(pService, "wm.server.packages:packageReload", input);

      }

    public static IData packageEnable(Service pService, String packageName) throws ServiceException
      {

        if (LOG.isDebugEnabled())
          LOG.debug("ServiceInvoke-**ISPackageManager.packageEnable(), packageName:" + packageName);

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        idc.insertAfter("package", packageName);
        // Enable sends the package name with the action "enable".
        idc.insertAfter("action", "enable");
        return invokeService(pService, "wm.server.packages:packageEnable", input);

      }

    public static IData packageDisable(Service pService, String packageName) throws ServiceException
      {
        if (LOG.isDebugEnabled())
          LOG.debug("ServiceInvoke-**ISPackageManager.packageDisable(), packageName:" + packageName);

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        idc.insertAfter("package", packageName);
        // Disable sends the package name with the action "disable".
        idc.insertAfter("action", "disable");
        return invokeService(pService, "wm.server.packages:packageDisable", input);

      }   
    
    public static IData getPackageStatus(Service pService, String packageName) throws ServiceException
    {
      if (LOG.isDebugEnabled())
        LOG.debug("ServiceInvoke-**ISPackageManager.getPackageStatus(), packageName:" + packageName);

      IData input = IDataFactory.create();
      IDataCursor idc = input.getCursor();
      // Only the package name is sent; this service takes no action key.
      idc.insertAfter("package", packageName);
      return invokeService(pService, "wm.server.packages:getPackageStatus", input);

    }  
    

    public static IData invokeService(Service pService, final String serviceName, final IData input)
        throws ServiceException
      {
        // The token is fetched on every call, but the same user name always yields the same cached
        // token. With ServiceImpl, each call authenticates into a fresh session that is deleted
        // afterwards.
        IData result = pService.invoke(IS_ADMIN_USER, getISAdminAccessToken(pService), serviceName, input);

        return result;
      }

    /**
     * Convenience overload for services that take no input.
     */
    public static IData invokeService(Service pService, final String serviceName) throws ServiceException
      {
        return invokeService(pService, serviceName, IDataFactory.create());
      }

    private static char[] getISAccessToken(Service service, String username)
      {
        // Returns null for a null or blank user name.
        char[] accessToken = service.getInstanceToken(username);
        return accessToken;
      }

    private static char[] getISAdminAccessToken(Service service)
      {
        char[] accessToken = getISAccessToken(service, IS_ADMIN_USER);
        return accessToken;

      }

  }
