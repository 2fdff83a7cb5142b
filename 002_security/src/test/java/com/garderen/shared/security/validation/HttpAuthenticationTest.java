/*
 * Notarizes outbound HTTP requests and expects the authenticator to accept the credential from
 * headers, the SSO cookie or query parameters alone, returning the user name and license. Refusals
 * are checked by their exact message. The cases are: nothing to read, a replayed nonce, a digest
 * from another key, a timestamp too far in the past, and an unreadable timestamp.
 */
package com.garderen.shared.security.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.i18n.Messages;
import com.garderen.shared.security.notary.BaseHTTPOutboundRequest;
import com.garderen.shared.security.notary.BaseNotaryFactory;
import com.garderen.shared.security.notary.NotaryFactory;
import com.garderen.shared.security.notary.SimpleHTTPOutboundRequest;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.services.DigestUtilityServices;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class HttpAuthenticationTest {

  private final Authenticator authenticator = new Authenticator();

  private static SimpleHTTPOutboundRequest notarized(String user, String license) throws VignetteSecurityException {
    SimpleHTTPOutboundRequest request = new SimpleHTTPOutboundRequest();
    // The default notary must report success, after which the request holds the credential in
    // every form checked below.
    assertTrue(NotaryFactory.getNotary().notarize(request, new SimpleUsernameLookup(user), license));
    return request;
  }

  private static Cookie[] cookies(BaseHTTPOutboundRequest request) {
    return (Cookie[]) request.getCookies().toArray(new Cookie[0]);
  }

  /** A servlet request as a container hands it over, carrying the given headers. */
  private static HttpServletRequest servletRequest(final Map<String, String> headers) {
    // A dynamic proxy implements the servlet request and answers only header names, header values
    // and an empty parameter map. Every other method returns null, so only headers can
    // authenticate.
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getHeaderNames":
              return Collections.enumeration(headers.keySet());
            case "getHeader":
              return headers.get(args[0]);
            case "getParameterMap":
              return Collections.emptyMap();
            default:
              return null;
          }
        });
  }

  private void assertRefused(InboundRequest request, String message) {
    try {
      authenticator.authenticate(request);
      fail("refused: " + message);
    } catch (VignetteSecurityException expected) {
      // Messages are compared exactly, so each refusal must come from the expected check.
      assertEquals(message, expected.getMessage());
    }
  }

  @Test
  public void notarizeAndAuthenticate() throws Exception {
    SimpleHTTPOutboundRequest request = notarized("alice", "gold");
    Map headers = request.getHeaders();
    assertEquals("alice", headers.get("vign-security-username"));
    assertEquals("gold", headers.get("vign-security-license"));
    assertEquals("SHA-1", headers.get("vign-security-algorithm"));
    assertEquals("vign-security-sso", cookies(request)[0].getName());
    String query = request.getQueryString();
    assertTrue(query, query.contains("vign-security-username=alice"));
    // The hash is URL-encoded in the query string, so the parameter value is encoded before it is
    // searched for.
    assertTrue(query, query.contains("vign-security-hash=" + java.net.URLEncoder.encode(
        (String) request.getQueryStringParams().get("vign-security-hash"), "UTF-8")));

    // each form carries its own nonce, so each authenticates once
    assertEquals("alice", authenticator.authenticate(new InboundHTTPRequest(servletRequest(headers))));
    assertEquals("alice", authenticator.authenticate(new InboundHTTPRequest(null, null, cookies(request))));
    // Parameters are rebuilt with String array values, the shape a servlet parameter map uses.
    Map<String, String[]> params = new HashMap<String, String[]>();
    for (Object name : request.getQueryStringParams().keySet()) {
      params.put((String) name, new String[] {(String) request.getQueryStringParams().get(name)});
    }
    InboundHTTPRequest fromParams = new InboundHTTPRequest(null, params, null);
    assertEquals("alice", authenticator.authenticate(fromParams));
    // getLicense reads the license from the same request after it has authenticated.
    assertEquals("gold", authenticator.getLicense(fromParams));
  }

  @Test
  public void baseNotaryFactory() throws Exception {
    BaseHTTPOutboundRequest request = new BaseHTTPOutboundRequest();
    // The base notary takes no license, and headers alone are enough to authenticate.
    assertTrue(BaseNotaryFactory.getBaseNotary().notarize(request, new SimpleUsernameLookup("bob")));
    assertEquals("bob", authenticator.authenticate(new InboundHTTPRequest(request.getHeaders(), null, null)));
  }

  @Test
  public void refusals() throws Exception {
    // With no headers, parameters or cookies there is no user name, giving message 8 with
    // "Username" filled in.
    assertRefused(new InboundHTTPRequest(null, null, null), Messages.getMessage("8", "Username"));

    Map headers = notarized("alice", null).getHeaders();
    // The first use of these headers passes, so the identical second one is refused as a reused
    // nonce.
    authenticator.authenticate(new InboundHTTPRequest(headers, null, null));
    assertRefused(new InboundHTTPRequest(headers, null, null), Messages.getMessage("12"));

    SimpleHTTPOutboundRequest otherKey = new SimpleHTTPOutboundRequest();
    // The lookup supplies a different shared key, so the authenticator refuses the digest with
    // message 11.
    NotaryFactory.getNotary(name -> SecurityConfiguration.SHARED_KEY.equals(name) ? "another key" : null)
        .notarize(otherKey, new SimpleUsernameLookup("alice"));
    assertRefused(new InboundHTTPRequest(otherKey.getHeaders(), null, null), Messages.getMessage("11"));

    Map<String, String> stale = new HashMap<String, String>();
    String nonce = DigestUtilityServices.getEncodedNonce();
    // A fresh nonce and a SHA-1 digest over the default configuration, nonce and timestamp leave
    // only the age wrong. A timestamp 301000 ms, or 301 seconds, before now is refused with
    // message 13.
    String then = String.valueOf(System.currentTimeMillis() - 301000L);
    stale.put("vign-security-username", "alice");
    stale.put("vign-security-nonce", nonce);
    stale.put("vign-security-timestance", then);
    stale.put("vign-security-hash",
        DigestUtilityServices.getDigestHash(SecurityConfiguration.getDefault(), nonce, then, "SHA-1"));
    assertRefused(new InboundHTTPRequest(stale, null, null), Messages.getMessage("13"));

    // An unparseable timestamp must still be refused, but with a message other than the one for
    // age.
    stale.put("vign-security-timestance", "yesterday");
    try {
      authenticator.authenticate(new InboundHTTPRequest(stale, null, null));
      fail("an unreadable timestamp");
    } catch (VignetteSecurityException expected) {
      assertNotEquals(Messages.getMessage("13"), expected.getMessage());
    }
  }
}
