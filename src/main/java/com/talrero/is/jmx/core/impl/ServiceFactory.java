/*
 * Gives out a new Service implementation on each call.
 */
package com.talrero.is.jmx.core.impl;

import com.talrero.is.jmx.core.Service;

public class ServiceFactory
  {

    public static Service create()
      {
        return new ServiceImpl();
      }
  }
