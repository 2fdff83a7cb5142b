/*
 * Publishes an echo service on a local HTTP endpoint whose handler chain holds the JAX-WS server
 * authentication handler. It then sends whole SOAP messages through Dispatch clients that carry
 * either the client notary handler or no handler. A notarized message must come back echoed, with
 * the request's license in the response and delivered to the caller's holder. A bare message must
 * fail with a SOAP fault about the missing security header. The endpoint is published once for the
 * class and stopped after it.
 */
package com.garderen.shared.security.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.security.license.InboundSOAPResponse;
import com.garderen.shared.security.license.LicenseHolder;
import com.garderen.shared.security.notary.SimpleUsernameLookup;
import com.garderen.shared.security.soap.jaxws.handler.client.SecurityNotaryHandler;
import com.garderen.shared.security.soap.jaxws.handler.server.SecurityAuthHandler;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JAX-WS reference implementation, serving on 127.0.0.1.
 */
public class JaxwsHandlersTest {

  private static final QName SERVICE = new QName("urn:echo", "EchoService");
  private static final QName PORT = new QName("urn:echo", "EchoPort");

  private static Endpoint endpoint;
  private static String address;

  /** The service behind the endpoint. */
  @WebService(targetNamespace = "urn:echo", serviceName = "EchoService", portName = "EchoPort")
  public static class Echo {
    public String echo(String text) {
      return text;
    }
  }

  @BeforeClass
  public static void publish() throws Exception {
    int port;
    // Binding port 0 lets the system choose a free port, which is read and released at once so the
    // endpoint can publish on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    address = "http://127.0.0.1:" + port + "/echo";
    endpoint = Endpoint.create(new Echo());
    // The chain is set on the binding before publishing, so every incoming request passes the
    // authentication handler.
    endpoint.getBinding().setHandlerChain(Collections.<Handler>singletonList(new SecurityAuthHandler()));
    endpoint.publish(address);
  }

  @AfterClass
  public static void stop() {
    endpoint.stop();
  }

  private static Dispatch<SOAPMessage> dispatch(boolean notarizing) {
    Service service = Service.create(SERVICE);
    // Each call gets a fresh Service with a SOAP 1.1 HTTP port at the published address. MESSAGE
    // mode sends the SOAPMessage as built, envelope and all.
    service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, address);
    Dispatch<SOAPMessage> dispatch = service.createDispatch(PORT, SOAPMessage.class, Service.Mode.MESSAGE);
    // Only a notarizing dispatch gets the client handler; otherwise the message leaves with no
    // security header.
    if (notarizing) {
      List<Handler> chain = Collections.<Handler>singletonList(new SecurityNotaryHandler());
      dispatch.getBinding().setHandlerChain(chain);
    }
    return dispatch;
  }

  private static SOAPMessage request(String text) throws Exception {
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    // arg0 is the JAX-WS default name for the first parameter of a web method without parameter
    // annotations.
    message.getSOAPBody().addChildElement("echo", "e", "urn:echo").addChildElement("arg0").addTextNode(text);
    return message;
  }

  private static String echoed(SOAPMessage response) throws Exception {
    SOAPElement echoResponse = (SOAPElement) response.getSOAPBody().getChildElements().next();
    return ((SOAPElement) echoResponse.getChildElements().next()).getValue();
  }

  @Test
  public void notarizedCallsReachTheService() throws Exception {
    SOAPMessage message = request("hello");
    // The test expects the notary handler to read the user name lookup and the license holder from
    // these message properties.
    message.setProperty("com.garderen.shared.security.usernamelookup", new SimpleUsernameLookup("alice"));
    final List<String> received = new ArrayList<String>();
    LicenseHolder license = new LicenseHolder("gold") {
      public void setLicense(String licenseKey) {
        received.add(licenseKey);
      }
    };
    message.setProperty("com.garderen.shared.security.licenseholder", license);
    SOAPMessage response = dispatch(true).invoke(message);
    assertEquals("hello", echoed(response));
    // the service answered with the license of the request, and the caller's holder received it
    assertEquals("gold", new InboundSOAPResponse(response).getLicense());
    assertEquals(Collections.singletonList("gold"), received);

    SOAPMessage plain = request("again");
    // Here the lookup property is a bare string rather than a lookup object, and the call is still
    // expected to pass.
    plain.setProperty("com.garderen.shared.security.usernamelookup", "bob");
    assertEquals("again", echoed(dispatch(true).invoke(plain)));
  }

  @Test
  public void callsWithoutACredentialAreFaults() throws Exception {
    try {
      dispatch(false).invoke(request("hello"));
      fail("no credential");
    } catch (SOAPFaultException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Security Header not present"));
    }
  }
}
