package com.garderen.shared.security.notary;

import com.garderen.shared.security.config.ConfigurationAdapter;
import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Factory which determines what <code>BaseNotary</code> implementation
 * is configured and loads the configured implementation accordingly.
 * <dl>
 * <dt>Accessing an instance of this class:</dt>
 * <dd><code>BaseNotaryFactory.getBaseNotary()</code> - returns the
 * configured BaseNotary instance using the system default 
 * ConfigurationAdapter.</dd> 
 * <dt>Configuration:</dt>
 * <dd>The fully qualified class name of the class for the BaseNotary
 * is taken from the notary class name of the SecurityConfiguration.
 * </dd>
 * </dl>
 * </p>
 */
public class BaseNotaryFactory {

    protected static transient Log log = LogFactory.getLog(BaseNotaryFactory.class
            .getName());

    /**
     * <p>
     * Get the configured BaseNotary implementation
     * using the default ConfigurationAdapter.
     * </p>
     * @return The configured notary.
     * @throws VignetteSecurityException if any problems occur getting the
     *          notary as configured in the system.
     */
    public static BaseNotary getBaseNotary() throws VignetteSecurityException {
        return getBaseNotary(null);
    }

    /**
     * Gets an instance of the <code>BaseNotary</code> implementation
     * as configured by the given ConfigurationAdapter, or by the default
     * configuration if it is null.
     */
    public static BaseNotary getBaseNotary(ConfigurationAdapter aConfigAdapter)
            throws VignetteSecurityException {
        // The cast is outside the wrapping try, so a class that is not a BaseNotary surfaces as an
        // unwrapped ClassCastException.
        return (BaseNotary) getNotaryFromAdapter(aConfigAdapter);
    }

    /**
     * <p>
     * Gets an instance of the configured BaseNotary
     * implementation using the given ConfigurationAdapter.
     * </p>
     * @param aConfigAdapter - The ConfigurationAdapter to use when determining
     *          the BaseNotary implementation to load and what constructor to use
     *          if the implementation has a constructor which accepts
     *          ConfigurationAdapter.
     * @return The configured notary.
     * @throws VignetteSecurityException if any problems occur getting the
     *          BaseNotary as configured in the system.
     */
    protected static Object getNotaryFromAdapter(ConfigurationAdapter aConfigAdapter)
            throws VignetteSecurityException {
        // A null adapter selects the default configuration for the class name. Null is still what
        // construct passes to an adapter constructor.
        SecurityConfiguration securityConfig = SecurityConfiguration
                .getDefault();
        if (aConfigAdapter != null) {
            securityConfig = new SecurityConfiguration(aConfigAdapter);
        }
        Object notary = null;
        // Every failure, runtime ones included, is wrapped in the same message with the cause
        // kept.
        try {
            String className = securityConfig.getNotaryClassName();
            if (log.isDebugEnabled()) {
                log
                        .debug("getNotary: Configured Notary class: " + className);
            }
            notary = construct(className, aConfigAdapter);
            if (log.isDebugEnabled()) {
                log.debug("getNotary: Notary class loaded and instantiated");
            }
        } catch (Exception e) {
            throw new VignetteSecurityException(Messages.getMessage("7"), e);
        }
        return notary;
    }

    /**
     * <p>
     * Constructs an instance of the notary class named by the className argument.
     * First, looks for a constructor with the signature of accepting a ConfigurationAdapter
     * and loads a new instance of the notary class with the constructor accordingly.
     * If a constructor exists for ConfigurationAdapter, the given aConfigAdapter
     * instance is passed into the constructor.</p>
     * <p>If there is no constructor for ConfigurationAdapter, loads an instance of the
     * notary class using its default constructor.
     * </p>
     * @param className The fully qualifed class name of the notary class to load.
     * @param aConfigAdapter The ConfigruationAdapter use when loading the notary class.
     * @return An instance of the notary class named by the className argument.
     * @throws ClassNotFoundException If the requested named class in unable to be resolved.
     * @throws IllegalAccessException If the class or its constructor is inaccessible.
     * @throws InstantiationException If the notary class cannot be instantiated.
     * @throws InvocationTargetException If an error occures throughout the invocation of
     *      the named notary class.
     */
    private static Object construct(String className,
            ConfigurationAdapter aConfigAdapter)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InvocationTargetException {
        // Resolved with this class's loader, and a new instance is built on every call with no
        // caching.
        Class notaryClass = Class.forName(className);
        Object notary = null;
        Constructor ctor;
        Class[] paramTypes = new Class[] { ConfigurationAdapter.class };
        try {
            // The match is exact on the ConfigurationAdapter parameter type. A constructor taking
            // a subtype or supertype is not found. Only NoSuchMethodException falls back to the
            // no-arg constructor. An exception thrown inside the adapter constructor propagates
            // and is not retried.
            ctor = notaryClass.getDeclaredConstructor(paramTypes);
            Object[] args = new Object[] { aConfigAdapter };
            if (log.isDebugEnabled()) {
                log
                        .debug("construct: notary class has a ctor for ConfigurationAdapter");
            }
            // BaseVignetteSecurityNotary has both constructors, so it takes this path and receives
            // the adapter even when it is null.
            notary = ctor.newInstance(args);
        } catch (NoSuchMethodException e) {
            if (log.isDebugEnabled()) {
                log
                        .debug("construct: notary class does not have ctor for ConfigurationAdapter");
            }
            // Requires an accessible no-arg constructor. Otherwise IllegalAccessException or
            // InstantiationException reaches the wrapper above.
            notary = notaryClass.newInstance();
        }
        return notary;
    }
}
