/*
 * Keeps, for a user who signs in through an external identity provider, two sets of claim rules
 * keyed by claim name: ID-token claims and user-info claims, each a sorted map from name to
 * allowed values. Values come in as comma-separated strings and go out, through getValue and
 * setValue, as Values records with the values joined by commas again. The has...Claim checks allow
 * anything when their map is empty; otherwise the name must be present with the value listed.
 * Adding user-info claims sets a flag on the provider in IdProviderStore, and removing a user's
 * last user-info claim may clear it once no user of that provider has any left.
 */
package com.wm.app.b2b.server;

import com.talrero.is.oidc.IdProvider;
import com.talrero.is.oidc.IdProviderHelper;
import com.talrero.is.oidc.store.IdProviderStore;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class IDProviderUser extends User {
	private String identityProvider;
	/**
	 * Claim name to allowed values; the TreeMap keeps names sorted, which is the order
	 * getIdTokenClaims returns them in.
	 */
	private TreeMap<String, List<String>> idTokenClaims = new TreeMap<String, List<String>>();
	/**
	 * Same layout for user-info claims; whether any user has entries here decides the provider's
	 * user-info flag.
	 */
	private TreeMap<String, List<String>> userInfoClaims = new TreeMap<String, List<String>>();

	public IDProviderUser() {
	}

	public IDProviderUser(String name) {
		super(name);
	}

	public String getIdentityProvider() {
		return identityProvider;
	}

	public void setIdentityProvider(String identityProvider) {
		this.identityProvider = identityProvider;
	}

	/**
	 * Stores the given list under the key as it is, replacing any earlier list, with no splitting,
	 * de-duplication or change to the provider flag.
	 */
	public void addIdToken(String key, List<String> values) {
		idTokenClaims.put(key, values);
	}

	/**
	 * Splits value on commas, drops repeated and empty pieces and replaces the key's values:
	 * "a,b,a,,c" stores [a, b, c]. Pieces are not trimmed, so "a, b" stores "a" and " b".
	 */
	public void addIdToken(String key, String value) {

		StringTokenizer tokens;
		List<String> claims = (List<String>) idTokenClaims.get(key);

		if (claims == null) {
			claims = new ArrayList<String>();
		} else {
			claims.clear();
		}
		if (key == null || value == null) {
			return; // don't allow null keys or values
		}
		tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens()) {
			String v = tokens.nextToken();
			if (!claims.contains(v)) {
				claims.add(v);
			}
		}
		idTokenClaims.put(key, claims);

	}

	public void removeIdTokenClaim(String key) {

		if (key == null) {
			return;
		}
		idTokenClaims.remove(key);

	}

	public void removeIdTokenClaimValue(String key, String value) {

		if (key == null || value == null) {
			return;
		}
		List<String> claims = (List<String>) idTokenClaims.get(key);
		if (claims != null) {
			claims.remove(value);
			idTokenClaims.put(key, claims);
		}
	}

	/**
	 * True when the number of ID-token claim names equals numMatches; the values under those names
	 * are not compared.
	 */
	public boolean tokenMatchAll(int numMatches) {
		if (idTokenClaims.size() == numMatches)
			return true;
		else
			return false;
	}

	public boolean userInfoMatchAll(int numMatches) {
		if (userInfoClaims.size() == numMatches)
			return true;
		else
			return false;
	}

	/**
	 * An empty map means no restriction and gives true; otherwise the key must hold a non-empty
	 * list containing value exactly, case included. With {groups=[a,b]}, (groups,b) is true, while
	 * (groups,c) and (email,x) are false.
	 */
	public boolean hasIdTokenClaim(String key, String value) {

		boolean rc = false;

		if (idTokenClaims.size() == 0) {
			return true; // meaning no restrictions on users from this provider
		}
		if (key == null || value == null) {
			return false;
		}
		List<String> claims = (List<String>) idTokenClaims.get(key);
		if (claims != null) {
			if (claims.size() == 0) {
				return false; // don't allow regardless of value, if another
								// admin
			} else { // hasn't added declared it first
				rc = claims.contains(value);
			}
		}

		return rc;

	}

	/**
	 * Reports only whether the name is present, even with an empty list; an empty map or a null
	 * key gives false.
	 */
	public boolean idTokenClaimExists(String key) {

		if (idTokenClaims.size() == 0) {
			return false; // meaning no restrictions on users from this provider
		}
		if (key == null) {
			return false;
		}
		List<String> claims = (List<String>) idTokenClaims.get(key);
		if (claims != null) {
			return true;
		}
		return false;
	}

	public boolean userInfoClaimExists(String key) {

		if (userInfoClaims.size() == 0) {
			return false; // meaning no restrictions on users from this provider
		}
		if (key == null) {
			return false;
		}
		List<String> claims = (List<String>) userInfoClaims.get(key);
		if (claims != null) {
			return true;
		}
		return false;
	}

	public boolean hasIdTokenClaims() {
		return idTokenClaims.size() > 0;
	}

	/**
	 * Unlike idTokenClaimExists, this needs at least one value under the key.
	 */
	public boolean hasIdTokenClaimValues(String key) {

		if (key == null)
			return false;

		List<String> claims = (List<String>) idTokenClaims.get(key);
		if (claims != null && claims.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds one record per claim name, with tokenname and tokenvalues, in sorted name order;
	 * names with empty lists are left out, so a getValue then setValue round trip does not bring
	 * them back.
	 */
	public Values[] getIdTokenClaims() {

		List<Values> allClaims = new ArrayList<Values>();
		Iterator<String> keys = idTokenClaims.keySet().iterator();

		while (keys.hasNext()) {
			Values claim = new Values();
			String key = keys.next();
			List<String> values = idTokenClaims.get(key);
			if (values.size() > 0) {
				claim.put("tokenname", key);
				claim.put("tokenvalues", getClaimsAsString(values));
				allClaims.add(claim);
			}
		}
		Values claim = new Values();
		Values[] claimVals = new Values[allClaims.size()];
		allClaims.toArray(claimVals);
		return claimVals;
	}

	/**
	 * Feeds each record's tokenname and tokenvalues strings through addIdToken; a null array
	 * leaves the claims as they are.
	 */
	private void setIdTokenClaims(Values claim[]) {

		if (claim != null) {
			for (Values v : claim) {
				String key = (String) v.getString("tokenname");
				String value = (String) v.getString("tokenvalues");
				addIdToken(key, value);
			}
		}
	}

	/**
	 * Loads the records through addUserInfo, then sets the provider flag once more when the array
	 * is not empty.
	 */
	private void setUserInfoClaims(Values claim[]) {

		if (claim != null) {
			if (claim != null && claim.length > 0) {
				for (Values v : claim) {
					String key = (String) v.getString("infoname");
					String value = (String) v.getString("infovalues");
					addUserInfo(key, value);
				}
				setUserReferencesUserInfo(true);
			}

		}
	}

	/**
	 * Appends a comma after each value and then cuts the last character: [a, b] gives "a,b," and
	 * then "a,b". An empty list gives "".
	 */
	private String getClaimsAsString(List<String> claimValues) {

		String[] values = new String[claimValues.size()];
		String val = "";
		if (values.length > 0) {
			claimValues.toArray(values);
			StringBuffer buf = new StringBuffer();
			for (String v : values) {
				buf.append(v);
				buf.append(",");
			}
			val = buf.toString();
			val = val.substring(0, val.length() - 1);
		}
		return val;
	}

	public void addUserInfo(String key, List<String> values) {
		userInfoClaims.put(key, values);
	}

	/**
	 * Splits and de-duplicates like addIdToken, but a null key or value returns before anything
	 * changes; each call that gets past that check marks the provider through
	 * setUserReferencesUserInfo.
	 */
	public void addUserInfo(String key, String value) {

		StringTokenizer tokens;
		List<String> claims;

		if (key == null || value == null)
			return; // don't allow null keys or values
		claims = (List<String>) userInfoClaims.get(key);
		if (claims == null) {
			claims = new ArrayList<String>();
		} else {
			claims.clear();
		}
		tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens()) {
			String v = tokens.nextToken();
			if (!claims.contains(v)) { // no dupes
				claims.add(v);
			}
		}
		userInfoClaims.put(key, claims);
		setUserReferencesUserInfo(true);
	}

	/**
	 * Removing this user's last user-info name starts a scan over every user of the provider,
	 * which may clear the provider's flag.
	 */
	public void removeUserInfoClaim(String key) {

		if (key == null) {
			return;
		}
		userInfoClaims.remove(key);
		if (userInfoClaims.isEmpty()) {
			checkIfLastUserInfoReferenceWasRemoved();
		}
	}

	public void removeUserInfoClaimValue(String key, String value) {

		if (key == null || value == null) {
			return;
		}
		List<String> claims = (List<String>) userInfoClaims.get(key);
		if (claims != null) {
			claims.remove(value);
			userInfoClaims.put(key, claims);
		}
	}

	/**
	 * Same rules as hasIdTokenClaim, applied to the user-info claims.
	 */
	public boolean hasUserInfoClaim(String key, String value) {

		boolean rc = false;

		if (userInfoClaims.size() == 0) {
			return true; // meaning no restrictions on users from this provider
		}
		if (key == null || value == null) {
			return false;
		}
		List<String> claims = (List<String>) userInfoClaims.get(key);
		if (claims != null) {
			if (claims.size() == 0) {
				return false; // don't allow regardless of value, if another
								// admin
			} else { // hasn't added declared it first
				rc = claims.contains(value);
			}
		}

		return rc;

	}

	public boolean hasUserInfoClaims() {
		return userInfoClaims.size() > 0;
	}

	public boolean hasUserInfoClaimValues(String key) {

		if (key == null) {
			return false;
		}
		List<String> claims = (List<String>) userInfoClaims.get(key);
		if (claims != null && claims.size() > 0) {
			return true;
		}
		return false;
	}

	public Values[] getUserInfoClaims() {

		List<Values> allClaims = new ArrayList<Values>();
		Iterator<String> keys = userInfoClaims.keySet().iterator();

		while (keys.hasNext()) {
			Values claim = new Values();
			String key = keys.next();
			List<String> values = userInfoClaims.get(key);
			if (values.size() > 0) {
				claim.put("infoname", key);
				claim.put("infovalues", getClaimsAsString(values));
				allClaims.add(claim);
			}
		}
		Values[] claimVals = new Values[allClaims.size()];
		allClaims.toArray(claimVals);
		return claimVals;
	}

	/**
	 * Adds the provider name and both claim sets as named values and passes every other name to
	 * User; vn must not be null, since equals is called on it.
	 */
	public Object getValue(String vn) {
		if (vn.equals("provider"))
			return getIdentityProvider();
		if (vn.equals("idtokenclaims")) {
			return getIdTokenClaims();
		}
		if (vn.equals("userinfoclaims")) {
			return getUserInfoClaims();
		}
		return super.getValue(vn);
	}

	/**
	 * Claim values that are not Values[] are dropped here rather than passed on to User.
	 */
	public void setValue(String vn, Object value) {
		if (vn.equals("provider"))
			setIdentityProvider((String) value);
		else if (vn.equals("idtokenclaims")) {
			if (value instanceof Values[]) {
				setIdTokenClaims((Values[]) value);
			}
		} else if (vn.equals("userinfoclaims")) {
			if (value instanceof Values[]) {
				setUserInfoClaims((Values[]) value);
			}
		} else
			super.setValue(vn, value);
	}

	/**
	 * Puts the three names handled above after User's own keys.
	 */
	public String[] getValueKeys() {
		String[] tmp = super.getValueKeys();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < tmp.length; i++) {
			list.add(tmp[i]);
		}
		list.add("provider");
		list.add("idtokenclaims");
		list.add("userinfoclaims");
		tmp = (String[]) list.toArray(new String[0]);
		return tmp;
	}

	/**
	 * Looks up the provider by this user's provider name and saves it back only when the flag
	 * actually changes; a failed save is logged through Server.logError and not rethrown.
	 */
	private void setUserReferencesUserInfo(boolean references) {

		IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());

		if (provider != null && references != provider.userReferencesUserInfo()) {
			provider.setUserReferencesUserInfo(references);
			try {
				IdProviderStore.saveProvider(provider, getIdentityProvider());
			} catch (Exception e) {
				BundleUtil.getString(IdProviderHelper.getBundle(), "ISS.0019.7017",
						getIdentityProvider());
				Server.logError(e);
			}
		}
	}

	/**
	 * Runs once this user's map is already empty, so this user counts as having none; the flag is
	 * cleared only if no user of the provider still has a user-info claim.
	 */
	private void checkIfLastUserInfoReferenceWasRemoved() {

		// if there are no more users references userinfo in tokens, tell the
		// provider
		IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());
		IDProviderUser[] allusers = UserManager.getAllProviderUsers(getIdentityProvider());
		boolean hasClaims = false;
		for (IDProviderUser user : allusers) {
			if (user.hasUserInfoClaims()) {
				hasClaims = true;
				break;
			}
		}

		if (!hasClaims && provider.userReferencesUserInfo()) {
			setUserReferencesUserInfo(false);
		}
	}

}
