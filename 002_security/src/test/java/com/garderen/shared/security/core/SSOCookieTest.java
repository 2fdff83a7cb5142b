/*
 * Builds an SSO cookie from six credential strings and reads each one back from the servlet Cookie
 * it yields. Also expects a user name without a digest to be refused, and SSOCookie.main to print
 * five passing checks and no failing one.
 */
package com.garderen.shared.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class SSOCookieTest {

  @Test
  public void cookieRoundTrip() throws Exception {
    // The six constructor arguments come back below under these keys, in order: username, hash,
    // timestance, nonce, algorithm, license.
    Cookie cookie = new SSOCookie("alice", "digest", "1234", "bm9uY2U=", "SHA-1", "gold").getCookie();
    assertEquals("vign-security-sso", cookie.getName());
    // A negative max age is the servlet convention for a cookie that the browser does not store
    // beyond the session.
    assertEquals(-1, cookie.getMaxAge());
    SSOCookie read = new SSOCookie(cookie);
    assertEquals("alice", read.lookup("vign-security-username"));
    assertEquals("digest", read.lookup("vign-security-hash"));
    assertEquals("1234", read.lookup("vign-security-timestance"));
    assertEquals("bm9uY2U=", read.lookup("vign-security-nonce"));
    assertEquals("SHA-1", read.lookup("vign-security-algorithm"));
    assertEquals("gold", read.lookup("vign-security-license"));
    try {
      new SSOCookie("alice", null, "1234", "bm9uY2U=", "SHA-1", "gold");
      fail("a user name without a digest");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void mainPrintsItsChecks() {
    // System.out is swapped for an in-memory stream and restored in finally, so later output goes
    // to the console again even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      SSOCookie.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    // Splitting on the pattern gives one more piece than there are matches, so this counts exactly
    // five occurrences of "check? true".
    assertEquals(5, text.split("check\\? true").length - 1);
    assertFalse(text, text.contains("false"));
  }
}
