/*
 * Notarizes a SOAP response and an HTTP response with a license key, then expects the inbound
 * readers to recover it. For SOAP that is the whole message or its header alone; for HTTP it is
 * the headers, the cookies or the query parameters, each on its own.
 */
package com.garderen.shared.security.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

public class LicenseTest {

  @Test
  public void licenseOnSoapAndHttpResponses() throws Exception {
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    OutboundSOAPResponse soap = new OutboundSOAPResponse(message);
    assertTrue(new VignetteLicenseNotary().notarize(soap, "gold"));
    assertEquals("gold", new InboundSOAPResponse(message).getLicense());
    assertEquals("gold", new InboundSOAPResponse(message.getSOAPHeader()).getLicense());

    OutboundHTTPResponse http = new OutboundHTTPResponse();
    new VignetteLicenseNotary().notarize(http, "silver");
    // Each reader gets only one source, with null for the others, so every carrier must hold the
    // license by itself.
    assertEquals("silver", new InboundHTTPResponse(http.getHeaders(), null, null).getLicense());
    assertEquals("silver", new InboundHTTPResponse(null, null, (Cookie[]) http.getCookies().toArray(new Cookie[0])).getLicense());
    assertEquals("silver", new InboundHTTPResponse(null, http.getQueryStrinParams(), null).getLicense());
  }
}
