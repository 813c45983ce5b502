/*
 * Supplies the fixed names of the connection properties used by a REST account, as a list.
 */
package com.talrero.is.account;

import java.util.ArrayList;
import java.util.List;

public class RESTAccount {

	public static List<String> getRestConnectionProperties() {

		// Built anew on each call, so callers can change the returned list without affecting later
		// calls.
		final List<String> propList = new ArrayList<String>();
		propList.add("SOURCE_VERSION");
		propList.add("SOURCE_LOCATION");
		propList.add("apikey");
		propList.add("oauthtoken");
		propList.add("sourceLocation");
		propList.add("connectionName");
		propList.add("keyStore");
		propList.add("trustStore");
		propList.add("keystoreAlias");
		propList.add("username");
		propList.add("password");
		return propList;
	}

}
