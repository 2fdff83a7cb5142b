/*
 * Runs an in-memory Apache Axis server with two echo services guarded by the server authentication
 * handler, one as an Axis handler and one through Axis's JAX-RPC bridge, and calls them over the
 * local transport. Each test either builds a Call whose client configuration puts the notary
 * handler in both flows, or sends hand-notarized XML past a client without it. A test then expects
 * the echoed value and the request's license in the response, or a fault naming the refusal: no
 * security header, a digest made with another key, or a reused nonce. The server is deployed once
 * and shared by every call.
 */
package com.garderen.shared.security.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.security.config.SecurityConfiguration;
import com.garderen.shared.security.license.InboundSOAPResponse;
import com.garderen.shared.security.license.LicenseHolder;
import com.garderen.shared.security.notary.SimpleSOAPOutboundRequest;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.notary.VignetteSecurityNotary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An in-process Apache Axis 1.4 server, called through the local transport. "AxisEcho" authenticates with the Axis
 * handler, "JaxrpcEcho" with the JAX-RPC handler run by Axis's JAXRPCHandler.
 */
public class AxisHandlersTest {

  /**
   * Service template: the first %s is the service name and the second the handler type, reused by
   * %2$s so one handler guards both request and response. The operation qname matches the one set
   * in call().
   */
  private static final String SERVICE = "<service name='%s' provider='java:RPC'>"
      + "<requestFlow><handler type='%s'/></requestFlow><responseFlow><handler type='%2$s'/></responseFlow>"
      + "<parameter name='className' value='" + AxisHandlersTest.Echo.class.getName() + "'/>"
      + "<parameter name='allowedMethods' value='echo'/>"
      + "<operation name='echo' qname='e:echo' xmlns:e='urn:echo' returnQName='echoReturn' returnType='xsd:string'>"
      + "<parameter name='text' type='xsd:string'/></operation></service>";

  /**
   * "auth" is the Axis handler itself, while "jaxrpc" is Axis's JAXRPCHandler loading the JAX-RPC
   * handler named by its className parameter. Both services come from the template above.
   */
  private static final String SERVER = "<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
      + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
      + "<handler name='auth' type='java:com.garderen.shared.security.soap.axis.handler.server.VignetteSecurityAuthHandler'/>"
      + "<handler name='jaxrpc' type='java:org.apache.axis.handlers.JAXRPCHandler'>"
      + "<parameter name='className' value='com.garderen.shared.security.soap.jaxrpc.handler.server.VignetteSecurityJAXRPCAuthHandler'/>"
      + "</handler>"
      + String.format(SERVICE, "AxisEcho", "auth") + String.format(SERVICE, "JaxrpcEcho", "jaxrpc")
      + "<transport name='local'><responseFlow>"
      + "<handler type='java:org.apache.axis.transport.local.LocalResponder'/></responseFlow></transport>"
      + "</deployment>";

  /**
   * The %s receives the client's global request and response flows, empty for a call that does not
   * notarize. LocalSender is the pivot that hands messages to the local server.
   */
  private static final String CLIENT = "<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
      + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
      + "<globalConfiguration>%s</globalConfiguration>"
      + "<transport name='local' pivot='java:org.apache.axis.transport.local.LocalSender'/></deployment>";

  private static final String NOTARY = "<handler type='java:"
      + "com.garderen.shared.security.soap.axis.handler.client.VignetteSecurityNotaryHandler'/>";

  /**
   * Built once in deploy() and reached by every Call through its own LocalTransport.
   */
  private static AxisServer server;

  /** The service behind both endpoints. */
  public static class Echo {
    public String echo(String text) {
      return text;
    }
  }

  @BeforeClass
  public static void deploy() {
    server = new AxisServer(configuration(SERVER));
  }

  /**
   * Axis reads WSDD from a stream here, so the deployment text is turned into UTF-8 bytes instead
   * of a file.
   */
  private static FileProvider configuration(String wsdd) {
    return new FileProvider(new ByteArrayInputStream(wsdd.getBytes(StandardCharsets.UTF_8)));
  }

  private static Call call(String service, boolean notarizing) throws Exception {
    // Placing the notary in both global flows lets it act on the outgoing request and on the
    // incoming response.
    String flows = notarizing ? "<requestFlow>" + NOTARY + "</requestFlow><responseFlow>" + NOTARY + "</responseFlow>" : "";
    // Each Call gets its own Service and configuration, so a non-notarizing call has no handler
    // and sends requests exactly as given.
    Call call = (Call) new Service(configuration(String.format(CLIENT, flows))).createCall();
    call.setTransport(new LocalTransport(server));
    // REMOTE_SERVICE picks which deployed service, AxisEcho or JaxrpcEcho, the local transport
    // delivers to.
    call.setProperty(LocalTransport.REMOTE_SERVICE, service);
    call.setOperationName(new QName("urn:echo", "echo"));
    call.addParameter("text", XMLType.XSD_STRING, ParameterMode.IN);
    call.setReturnType(XMLType.XSD_STRING);
    return call;
  }

  /** A request notarized with the given shared key, as XML text. */
  private static String notarizedRequest(final String key) throws Exception {
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    SOAPElement echo = message.getSOAPBody().addChildElement("echo", "e", "urn:echo");
    echo.addChildElement("text").addTextNode("signed");
    // The lookup answers the SHARED_KEY name with the given key and null for any other name. A key
    // unlike the server's yields a digest the server refuses.
    new VignetteSecurityNotary(name -> SecurityConfiguration.SHARED_KEY.equals(name) ? key : null)
        .notarize(new SimpleSOAPOutboundRequest(message), new SimpleUsernameLookup("alice"), "gold");
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    message.writeTo(text);
    return text.toString("UTF-8");
  }

  private static String echoed(Call call, String request) throws Exception {
    // The first body child is the echo response wrapper, and its first child holds the returned
    // text.
    SOAPElement response = (SOAPElement) call.invoke(new Message(request)).getBody().getChildElements().next();
    return ((SOAPElement) response.getChildElements().next()).getValue();
  }

  private static void assertFault(Call call, String request, String message) throws Exception {
    try {
      call.invoke(new Message(request));
      fail("a fault: " + message);
    } catch (AxisFault expected) {
      assertTrue(expected.getFaultString(), expected.getFaultString().contains(message));
    }
  }

  @Test
  public void axisHandlers() throws Exception {
    Call call = call("AxisEcho", true);
    // The test expects the notary to take the user name lookup, the license holder and the actor
    // from these call properties.
    call.setProperty("com.garderen.shared.security.usernamelookup", new SimpleUsernameLookup("alice"));
    final List<String> received = new ArrayList<String>();
    // This holder records every license passed to setLicense, so the check below proves exactly
    // one delivery of "gold".
    LicenseHolder license = new LicenseHolder("gold") {
      public void setLicense(String licenseKey) {
        received.add(licenseKey);
      }
    };
    call.setProperty("com.garderen.shared.security.licenseholder", license);
    call.setProperty("com.garderen.shared.security.actor", "urn:axis");
    assertEquals("hello", call.invoke(new Object[] {"hello"}));
    // The security header is taken as the first child of the request's SOAP header, and its actor
    // must be the one set above.
    SOAPHeaderElement security = (SOAPHeaderElement) call.getMessageContext().getRequestMessage().getSOAPPart()
        .getEnvelope().getHeader().getChildElements().next();
    assertEquals("urn:axis", security.getActor());
    // the service answered with the license of the request, and the caller's holder received it
    assertEquals("gold", new InboundSOAPResponse(call.getResponseMessage()).getLicense());
    assertEquals(Collections.singletonList("gold"), received);
  }

  @Test
  public void axisHandlerRefusals() throws Exception {
    // Without a client notary, only the hand-made credential signed with a wrong key reaches the
    // server.
    assertFault(call("AxisEcho", false), notarizedRequest("another key"), "digest does not match");
    for (String service : new String[] {"AxisEcho", "JaxrpcEcho"}) {
      try {
        // A plain call carries no security header, and both handler styles must refuse it the same
        // way.
        call(service, false).invoke(new Object[] {"hello"});
        fail("no credential");
      } catch (AxisFault expected) {
        assertTrue(expected.getFaultString(), expected.getFaultString().contains("Security Header not present"));
      }
    }
  }

  @Test
  public void jaxrpcHandler() throws Exception {
    Call call = call("JaxrpcEcho", false);
    // Signs with the key held in the system property named by SHARED_KEY, which the test expects
    // the server to accept.
    String request = notarizedRequest(System.getProperty(SecurityConfiguration.SHARED_KEY));
    assertEquals("signed", echoed(call, request));
    assertEquals("gold", new InboundSOAPResponse(call.getResponseMessage()).getLicense());
    // Resending the identical text reuses its nonce, so the second delivery is refused as a
    // replay.
    assertFault(call, request, "nonce has already been used");
    assertFault(call, notarizedRequest("another key"), "digest does not match");
  }
}
