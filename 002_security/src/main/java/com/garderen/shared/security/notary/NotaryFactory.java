package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.exception.VignetteSecurityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This factory returns instances of Notary.
 */
public class NotaryFactory extends BaseNotaryFactory {

	/**
	 * Logger
	 */
	protected static transient Log log = LogFactory
			.getLog(NotaryFactory.class);

	/**
	 * Creates an instance of the default
	 * <code>com.garderen.shared.security.notary.Notary</code>.
	 *
	 * @return An Interface implementing <code>com.garderen.shared.security.notary.Notary</code>
	 * @throws VignetteSecurityException -- if can not instantiate implementation
	 * @see com.garderen.shared.security.notary.Notary
	 */
	public static Notary getNotary() throws VignetteSecurityException {
		// A null adapter makes getNotaryFromAdapter pick the default notary.
		return getNotary(null);
	}

	/**
	 * Creates an instance of the
	 * <code>com.garderen.shared.security.notary.Notary</code> selected by the
	 * provided <code>ConfigurationAdapter</code>.
	 *
	 * @param configAdapter -- used to override the default notary
	 * @return An Interface implementing <code>com.garderen.shared.security.notary.Notary</code>
	 * @throws VignetteSecurityException -- if can not instantiate implementation
	 * @see com.garderen.shared.security.notary.Notary
	 */
	public static Notary getNotary(ConfigurationAdapter configAdapter)
			throws VignetteSecurityException {
		// The cast assumes the selected class implements Notary. If it does not, a
		// ClassCastException is thrown rather than VignetteSecurityException.
		return (Notary) getNotaryFromAdapter(configAdapter);
	}

	/**
	 * This is a command-line check that the default notary loads. It prints the class name or the
	 * stack trace.
	 */
	public static void main(String[] args) {
		try {
			Notary notary = NotaryFactory.getNotary();
			System.out.println("Notary loaded: " + notary.getClass().toString());
		} catch (VignetteSecurityException e) {
			e.printStackTrace();
		}
	}

}
