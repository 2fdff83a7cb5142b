package com.garderen.shared.security.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.notary.NotaryFactory;
import com.garderen.shared.security.notary.SimpleHTTPOutboundRequest;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.notary.VignetteSecurityNotary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigurationTest {

  @Test
  public void defaultsAndAdapter() {
    SecurityConfiguration defaults = SecurityConfiguration.getDefault();
    assertEquals(VignetteSecurityNotary.class.getName(), defaults.getNotaryClassName());
    // The default shared key is the JVM system property of that name.
    assertEquals(System.getProperty(SecurityConfiguration.SHARED_KEY), defaults.getSharedKey());
    assertEquals(300, defaults.getMaxDriftTime());
    assertEquals(10000, defaults.getNonceCacheMaxElements());
    assertTrue(defaults.getNonceCacheExpireOnMaxElements());
    // -1 is the servlet Cookie value for a cookie dropped when the browser closes.
    assertEquals(-1, defaults.getMaxCookieAge());
    assertEquals("SHA-1", defaults.getSupportedAlgorithm());
    // With no override, the key name comes back unchanged.
    assertEquals("vign-security-username", SecurityConfiguration.getSecurityKeyName("vign-security-username"));

    Map<String, String> settings = new HashMap<String, String>();
    settings.put(SecurityConfiguration.SHARED_KEY, "adapted key");
    settings.put(SecurityConfiguration.MAX_DRIFT_TIME, "60");
    settings.put(SecurityConfiguration.NONCE_CACHE_EXPIRE_ON_MAX_ELEMENTS, "false");
    // The map returns null for unset names, so those keep their defaults. Here the nonce cache
    // size stays 10000, and the text values are read as int and boolean.
    SecurityConfiguration adapted = new SecurityConfiguration(settings::get);
    assertEquals("adapted key", adapted.getSharedKey());
    assertEquals(60, adapted.getMaxDriftTime());
    assertFalse(adapted.getNonceCacheExpireOnMaxElements());
    assertEquals(10000, adapted.getNonceCacheMaxElements());
  }

  @Test
  public void notaryFactoryMain() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Restored in finally so a failing main cannot leave later tests printing into the buffer.
    System.setOut(new PrintStream(printed, true));
    try {
      NotaryFactory.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("Notary loaded: " + VignetteSecurityNotary.class, printed.toString().trim());
  }

  @Test
  public void unknownNotaryClass() {
    try {
      // Only the notary class name is set. An unknown class comes back as
      // VignetteSecurityException with message "7", not as a class loading error.
      NotaryFactory.getNotary(name -> SecurityConfiguration.NOTARY_CLASS.equals(name) ? "no.such.Notary" : null);
      fail("no such class");
    } catch (VignetteSecurityException expected) {
      assertEquals(Messages.getMessage("7"), expected.getMessage());
    }
  }

  @Test
  public void nothingIsNotarizedWithoutASharedKey() throws Exception {
    // clearProperty returns the earlier value for the finally block. setProperty rejects null, so
    // the property must be set before this test.
    String key = System.clearProperty(SecurityConfiguration.SHARED_KEY);
    try {
      NotaryFactory.getNotary().notarize(new SimpleHTTPOutboundRequest(), new SimpleUsernameLookup("alice"));
      fail("no shared key");
    } catch (IllegalArgumentException expected) {
      // A missing key surfaces only when notarizing, as IllegalArgumentException, not from
      // getNotary.
      assertEquals(Messages.getMessage("8", "Key"), expected.getMessage());
    } finally {
      System.setProperty(SecurityConfiguration.SHARED_KEY, key);
    }
  }
}
