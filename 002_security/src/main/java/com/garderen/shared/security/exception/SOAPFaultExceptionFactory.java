package com.garderen.shared.security.exception;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPConstants;

/**
 * Turns the exceptions of the JAX-RPC handler into SOAP faults.
 */
public class SOAPFaultExceptionFactory {

	/**
	 * SOAP 1.1 fault code Server.
	 */
	private static final QName SERVER = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server");

	/**
	 * @param e the exception
	 * @return a SOAP fault carrying the message of the exception
	 */
	public static SOAPFaultException getException(Exception e) {
		// Every exception maps to the same fault code, with no actor and no detail. A null
		// exception message gives a null fault string.
		return new SOAPFaultException(SERVER, e.getMessage(), null, null);
	}
}
