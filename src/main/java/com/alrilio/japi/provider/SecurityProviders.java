/*
 * Chooses and lists JCA security providers registered with java.security.Security, preferring
 * named providers where they support a requested service type.
 */
package com.alrilio.japi.provider;

import com.alrilio.japi.util.StringUtil;

import java.security.Provider;
import java.security.Security;

public class SecurityProviders {
	public static final String[] PREFERRED_PROVIDERS = { "MJC", "JCAOS" };

	public static Provider getProvider(String type) {
		return selectProvider(type, PREFERRED_PROVIDERS);
	}

	/**
	 * Returns null when no registered provider supports the type. Otherwise it walks the names in
	 * preference order and returns the first provider whose name matches ignoring case, so with
	 * both MJC and JCAOS present MJC wins whatever their registration order. If no name matches,
	 * it returns the first provider that Security lists for the type.
	 */
	public static Provider selectProvider(String type, String[] providerNamesToTry) {
		Provider[] providerArray = getProvidersByType(type);
		Provider p = null;
		if (providerArray == null)
			return p;
		for (int i = 0; i < providerNamesToTry.length; i++) {
			String providerName = providerNamesToTry[i];
			for (int j = 0; j < (providerArray != null ? providerArray.length : 0); j++) {
				Provider temp = providerArray[j];
				String searchProviderName = temp.getName();
				if (providerName.equalsIgnoreCase(searchProviderName)) {
					p = providerArray[j];
					return p;
				}
			}// end for j
		}// end for i
		p = providerArray[0];
		return p;
	}// end selectProvider

	public static Provider[] getProvidersByType(String type) {
		return Security.getProviders(type);
	}

	public static Provider[] getAllProviders() {
		return Security.getProviders();
	}

	/**
	 * One line per provider, numbered from 0, each ended with StringUtil.NL; with no providers the
	 * text is empty.
	 */
	public static String listProviders() {
		StringBuffer result = new StringBuffer();
		Provider[] arrProviders = getAllProviders();
		if (arrProviders != null) {
			for (int i = 0; i < arrProviders.length; i++) {
				Provider p = arrProviders[i];
				result.append(i).append(". ").append(p).append(StringUtil.NL);
			}
		}
		return result.toString();
	}
}
