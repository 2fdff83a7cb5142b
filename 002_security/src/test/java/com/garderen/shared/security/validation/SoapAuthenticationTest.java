/*
 * Notarizes SOAP messages and reparses them from their bytes, as a receiver would. It then expects
 * the authenticator to accept the credential from the whole message, its header element, its XML
 * text, or a serialized inbound request. It also checks the actor and the digest type written into
 * the security header, and that only the interop request type accepts a header without a user
 * name. Last, building an inbound request must fail when the security header is missing or in a
 * foreign namespace.
 */
package com.garderen.shared.security.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.security.exception.SecurityHeaderNotFoundException;
import com.garderen.shared.security.exception.VignetteSecurityException;
import com.garderen.shared.security.license.OutboundSOAPResponse;
import com.garderen.shared.security.license.VignetteLicenseNotary;
import com.garderen.shared.security.notary.SimpleSOAPOutboundRequest;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.notary.VignetteSecurityNotary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

public class SoapAuthenticationTest {

  private final Authenticator authenticator = new Authenticator();

  /** A notarized message as the receiver reads it off the wire. */
  private static SOAPMessage notarized(String user, String actor) throws Exception {
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    message.getSOAPBody().addChildElement("ping", "p", "urn:ping");
    // The four-argument notarize adds the license "gold" and the given actor, or none when it is
    // null, to the security header.
    assertTrue(new VignetteSecurityNotary().notarize(new SimpleSOAPOutboundRequest(message),
        new SimpleUsernameLookup(user), "gold", actor));
    return received(message);
  }

  private static SOAPMessage received(SOAPMessage message) throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    message.writeTo(wire);
    // Parsing the written bytes with empty MIME headers gives a new message, so authentication
    // works on what was serialized rather than on the sender's objects.
    return MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(wire.toByteArray()));
  }

  private static String text(SOAPMessage message) throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    message.writeTo(wire);
    return wire.toString("UTF-8");
  }

  @Test
  public void notarizeWithActor() throws Exception {
    SOAPMessage message = notarized("alice", "urn:gateway");
    // The security header is expected as the first header child, named Security and carrying the
    // actor.
    SOAPHeaderElement security = (SOAPHeaderElement) message.getSOAPHeader().getChildElements().next();
    assertEquals("Security", security.getLocalName());
    assertEquals("urn:gateway", security.getActor());
    String text = text(message);
    assertTrue(text, text.contains("<wsse:Username>alice</wsse:Username>"));
    assertTrue(text, text.contains("#PasswordDigest"));
    assertEquals("alice", authenticator.authenticate(new InboundSOAPRequest(message)));
  }

  @Test
  public void authenticateEachForm() throws Exception {
    SOAPMessage message = notarized("alice", null);
    InboundSOAPRequest request = new InboundSOAPRequest(message);
    assertEquals("alice", authenticator.authenticate(request));
    assertEquals("gold", request.getLicense());
    // Each form uses a newly notarized message with its own nonce, since a nonce the authenticator
    // has already accepted is refused.
    assertEquals("alice", authenticator.authenticate(new InboundSOAPRequest(notarized("alice", null).getSOAPHeader())));
    String header = text(notarized("alice", null));
    // The four-argument constructor takes the serialized message as its last argument, with the
    // others null.
    assertEquals("alice", authenticator.authenticate(new InboundSOAPRequest(null, null, null, header)));
    // the serialized form of a request
    assertEquals("alice", authenticator.authenticate(
        new InboundSOAPRequest(new InboundSOAPRequest(notarized("alice", null)).serializeToString())));
  }

  @Test
  public void interopRequestsMayLackAUserName() throws Exception {
    // a response notarized with a license only carries no user name
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    new VignetteLicenseNotary().notarize(new OutboundSOAPResponse(message), "gold");
    SOAPMessage received = received(message);
    // The interop request returns null for the missing user name instead of failing, while the
    // standard request refuses the same message.
    assertNull(authenticator.authenticate(new InteropInboundSOAPRequest(received)));
    try {
      authenticator.authenticate(new InboundSOAPRequest(received));
      fail("no user name");
    } catch (VignetteSecurityException expected) {
    }
  }

  @Test
  public void messageWithoutSecurityHeader() throws Exception {
    try {
      // The constructor itself throws when the message has no security header, before any
      // authentication.
      new InboundSOAPRequest(MessageFactory.newInstance().createMessage());
      fail("no security header");
    } catch (SecurityHeaderNotFoundException expected) {
    }
    try {
      // A Security element in another namespace does not count, so the header is found by
      // namespace as well as by name.
      new InboundSOAPRequest(null, null, null, "<Header xmlns='urn:other'><Security/></Header>");
      fail("no security header");
    } catch (SecurityHeaderNotFoundException expected) {
    }
  }
}
