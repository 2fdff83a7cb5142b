package com.garderen.shared.security.validation;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.util.HashMap;
import java.util.Map;

/**
 * A basic implementation of an inbound request which implements 
 * serializing and deserialing to a string format
 * 
 * 
 */
public class InboundRequestBase implements InboundRequest {

	/**
	 * Mapping of request/cookie names to values
	 */
	protected Map values = new HashMap();
	
	/**
	 * Each field is written as key``value~~. For example, with the username key resolving to u and
	 * the nonce key to n, the output is "u``alice~~n``42~~...".
	 */
	private static final String PART_DELIMITER = "~~";
	private static final String KEY_VALUE_SEPARATOR = "``";

	/**
	 * @param requestString the request in string format
	 * @throws VignetteSecurityException
	 */
	public InboundRequestBase(String requestString) throws VignetteSecurityException{
		deserializeFromString(requestString);
	}
	
	/**
	 * Serialize into a string. That Vignette security fields are retried 
	 * using getUserName,getTimeStamp, getNonce,getDigestHash,getAlgorithm, getLicense
	 * 
	 * @return the serialized request
	 */
	public String serializeToString(){
		// All six keys are always written, in a fixed order: username, nonce, timestamp, hash,
		// algorithm, license. A null field leaves an empty value.
		StringBuffer source = new StringBuffer();
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-username")).append(KEY_VALUE_SEPARATOR);
		if(getUserName()!=null)
			source.append(getUserName());
		source.append(PART_DELIMITER);
		
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-nonce")).append(KEY_VALUE_SEPARATOR);
		if(getNonce()!=null)
			source.append(getNonce());
		source.append(PART_DELIMITER);
		
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-timestance")).append(KEY_VALUE_SEPARATOR);
		if(getTimeStamp()!=null)
			source.append(getTimeStamp());
		source.append(PART_DELIMITER);
		
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-hash")).append(KEY_VALUE_SEPARATOR);
		if(getDigestHash()!=null)
			source.append(getDigestHash());
		source.append(PART_DELIMITER);
		
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-algorithm")).append(KEY_VALUE_SEPARATOR);
		if(getAlgorithm()!=null)
			source.append(getAlgorithm());
		source.append(PART_DELIMITER);
		
		source.append(SecurityConfiguration.getSecurityKeyName("vign-security-license")).append(KEY_VALUE_SEPARATOR);
		if(getLicense()!=null)
			source.append(getLicense());
		source.append(PART_DELIMITER);

		return source.toString();
	}
	
	/**
	 * @param concat the serialized request in string format
	 * @throws VignetteSecurityException
	 */
	protected void deserializeFromString(String concat) throws VignetteSecurityException{
		if(concat!=null){
			// split drops trailing empty strings, and neither delimiter is special in a regex. For
			// example, "u``~~n``42~~" yields the parts "u``" and "n``42".
			String[] parts = concat.split(PART_DELIMITER);
			for (int i = 0; i < parts.length; i++) {
				String[] subParts = parts[i].split(KEY_VALUE_SEPARATOR);
				// A part with an empty value splits to a single element and is skipped, so null
				// fields come back as absent. If a value contains the separator, only the text up
				// to its next occurrence is kept.
				if (subParts.length>1)
					values.put(subParts[0], subParts[1]);
			}
		}
	}
	/* (non-Javadoc)
	 * @see InboundRequest#getUserName()
	 */
	public String getUserName() {
		// All getters resolve through lookupValue, which subclasses override to add further
		// sources.
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-username"));
	}

	/* (non-Javadoc)
	 * @see InboundRequest#getTimeStamp()
	 */
	public String getTimeStamp() {
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-timestance"));
	}

	/* (non-Javadoc)
	 * @see InboundRequest#getNonce()
	 */
	public String getNonce() {
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-nonce"));
	}

	/* (non-Javadoc)
	 * @see InboundRequest#getDigestHash()
	 */
	public String getDigestHash() {
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-hash"));
	}

	/* (non-Javadoc)
	 * @see InboundRequest#getAlgorithm()
	 */
	public String getAlgorithm() {
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-algorithm"));
	}

	/* (non-Javadoc)
	 * @see InboundRequest#getLicense()
	 */
	public String getLicense() {
		return lookupValue(SecurityConfiguration.getSecurityKeyName("vign-security-license"));
	}
	
	/* (non-Javadoc)
	 * @see InboundRequest#allowNullUsername()
	 */
	public boolean allowNullUsername() {
		// The base request always requires a user name.
		return false;
	}

	/** 
	 * @param securityKeyName the name of the security field to return
	 * @return the value of the security field or null if not found (or securityKeyname not set)
	 */
	protected String lookupValue(String securityKeyName){
		String returnVal = null;
		// The key is null when the configuration defines no name for the field, and the lookup
		// then yields null.
		if (securityKeyName!=null)
			returnVal = (String)values.get(securityKeyName);
		return returnVal;
	}
	
}
