package com.garderen.shared.security.config;

/**
 * Source of settings that a caller hands to the notaries, the notary factories and
 * {@link SecurityConfiguration} in place of the defaults.
 */
public interface ConfigurationAdapter {

	/**
	 * @param name the name of a setting, as in security.properties
	 * @return its value, or null where the default applies
	 */
	public String getProperty(String name);
}
