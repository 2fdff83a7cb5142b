package com.garderen.shared.security.license;

import java.io.Serializable;

/**
 * <p>
 * A utility which wraps a notarized Vignette Security license key.
 * </p>
 */
public class LicenseHolder implements Serializable {
	
    /**
     * May be null. Neither the constructor nor the setter validates it, and it is part of the
     * serialized form.
     */
    private String licenseString;

	/**
	 * <p>Constructor for a LicenseHolder instance.</p>
	 * @param license The notarized license string.
	 */
	public LicenseHolder(String license) {
		licenseString = license;
	}
	
	/**
	 * <p>Gets the notarized license string.</p>
	 * @return The notarized license symbolic string.
	 */
	public String getLicense() {
		return licenseString;
	}

	/**
	 * <p>Sets the notarized license string.</p>
	 * @param licenseKey The notarized license string.
	 */
	public void setLicense(String licenseKey) {
		licenseString = licenseKey;
	}

}
