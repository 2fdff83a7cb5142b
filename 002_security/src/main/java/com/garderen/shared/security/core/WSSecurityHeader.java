package com.garderen.shared.security.core;

import com.garderen.shared.security.exception.SecurityHeaderNotFoundException;
import com.garderen.shared.security.exception.VignetteSecurityException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The credential as a WS-Security SOAP header, as {@link SSOCookie} is its cookie form. User name, password digest,
 * nonce and created time go in a UsernameToken; the algorithm and the license beside it. It is read and written only
 * through the SAAJ calls that the message classes of Apache Axis 1.4 also carry.
 */
public class WSSecurityHeader extends SecurityParameters
{
    /**
     * These namespace URIs identify the elements on both sides. Reading matches them exactly, so a
     * changed URI makes the header unreadable to the other side.
     */
    public static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String VIGN_NAMESPACE = "http://www.garderen.com/shared/security";

    /**
     * Set as the Type attribute of Password.
     */
    private static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    /**
     * Set as the EncodingType of Nonce, so the nonce travels as Base64 text.
     */
    private static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    /**
     * Constructor.
     *
     * @param username   Username, null for a response that only carries a license.
     * @param digestHash Digest Hash.
     * @param timestamp  Timestamp.
     * @param nonce      Security system nonce.
     * @param algorithm  Algorithm used to generate password digest.
     * @param license    User license.
     */
    public WSSecurityHeader(String username, String digestHash, String timestamp, String nonce, String algorithm, String license)
    {
        this.username = username;
        this.digestHash = digestHash;
        this.timestamp = timestamp;
        this.nonce = nonce;
        this.algorithm = algorithm;
        this.license = license;
    }

    /**
     * Reads the security header of a message.
     *
     * @throws SecurityHeaderNotFoundException If the message has no security header.
     */
    public WSSecurityHeader(SOAPMessage message) throws VignetteSecurityException
    {
        try
        {
            // A null message is passed on as a null header, which ends in
            // SecurityHeaderNotFoundException.
            read(message == null ? null : message.getSOAPPart().getEnvelope().getHeader());
        }
        catch (SOAPException e)
        {
            throw new VignetteSecurityException(e);
        }
    }

    /**
     * Reads the security header from a SOAP header element, or the security header element itself.
     *
     * @throws SecurityHeaderNotFoundException If there is no security header.
     */
    public WSSecurityHeader(Element header) throws VignetteSecurityException
    {
        read(header);
    }

    /**
     * Reads the security header from the XML text of a SOAP header, envelope or security header.
     *
     * @throws SecurityHeaderNotFoundException If there is no security header.
     */
    public WSSecurityHeader(String headerText) throws VignetteSecurityException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // is() compares namespace URI and local name. Without namespace awareness these come
            // back null and no element would match.
            factory.setNamespaceAware(true);
            // Text containing any DOCTYPE fails to parse, so entity definitions in it are never
            // read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            read(factory.newDocumentBuilder().parse(new InputSource(new StringReader(headerText))).getDocumentElement());
        }
        catch (VignetteSecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new VignetteSecurityException(e);
        }
    }

    /**
     * Adds this credential to a SOAP header.
     *
     * @param soapHeader The header of the message.
     * @return The added security header element.
     * @throws VignetteSecurityException If the element cannot be added.
     */
    public SOAPHeaderElement getSOAPHeaderElement(SOAPHeader soapHeader) throws VignetteSecurityException
    {
        try
        {
            // The envelope is the parent of the header and supplies the names.
            SOAPEnvelope envelope = (SOAPEnvelope) soapHeader.getParentElement();
            SOAPHeaderElement security = soapHeader.addHeaderElement(envelope.createName("Security", "wsse", WSSE_NAMESPACE));
            // UsernameToken is always added, even when every token value is null, as for a
            // license-only response.
            SOAPElement token = security.addChildElement(envelope.createName("UsernameToken", "wsse", WSSE_NAMESPACE));
            addChild(token, envelope.createName("Username", "wsse", WSSE_NAMESPACE), username);
            SOAPElement password = addChild(token, envelope.createName("Password", "wsse", WSSE_NAMESPACE), digestHash);
            // addChild returns null for a null value, so the attribute is added only when the
            // element exists.
            if (password != null)
            {
                password.addAttribute(envelope.createName("Type"), PASSWORD_DIGEST);
            }
            SOAPElement encodedNonce = addChild(token, envelope.createName("Nonce", "wsse", WSSE_NAMESPACE), nonce);
            if (encodedNonce != null)
            {
                encodedNonce.addAttribute(envelope.createName("EncodingType"), BASE64_BINARY);
            }
            addChild(token, envelope.createName("Created", "wsu", WSU_NAMESPACE), timestamp);
            addChild(security, envelope.createName("Algorithm", "vign", VIGN_NAMESPACE), algorithm);
            addChild(security, envelope.createName("License", "vign", VIGN_NAMESPACE), license);
            return security;
        }
        catch (SOAPException e)
        {
            throw new VignetteSecurityException(e);
        }
    }

    private static SOAPElement addChild(SOAPElement parent, Name name, String value) throws SOAPException
    {
        // Null values leave out the element entirely, and reading then yields null for that field.
        if (value == null)
        {
            return null;
        }
        SOAPElement child = parent.addChildElement(name);
        child.addTextNode(value);
        return child;
    }

    private void read(Node header) throws VignetteSecurityException
    {
        Node security = find(header, WSSE_NAMESPACE, "Security");
        if (security == null)
        {
            throw new SecurityHeaderNotFoundException("Security Header not present.");
        }
        // With no UsernameToken, find(null) returns null and the four token fields all read as
        // null.
        Node token = find(security, WSSE_NAMESPACE, "UsernameToken");
        username = text(find(token, WSSE_NAMESPACE, "Username"));
        digestHash = text(find(token, WSSE_NAMESPACE, "Password"));
        nonce = text(find(token, WSSE_NAMESPACE, "Nonce"));
        timestamp = text(find(token, WSU_NAMESPACE, "Created"));
        // Algorithm and License count only as direct children of Security. The token fields are
        // searched at any depth.
        algorithm = text(child(security, VIGN_NAMESPACE, "Algorithm"));
        license = text(child(security, VIGN_NAMESPACE, "License"));
    }

    /**
     * @return the node itself if it has the name, else the first descendant that has it
     */
    private static Node find(Node node, String namespace, String localName)
    {
        // The node itself is tested first, so the Security element can be passed directly. The
        // search is depth-first, and the first match in document order wins.
        if (node == null || is(node, namespace, localName))
        {
            return node;
        }
        for (Iterator children = children(node); children.hasNext();)
        {
            Node found = find((Node) children.next(), namespace, localName);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static Node child(Node node, String namespace, String localName)
    {
        for (Iterator children = children(node); children.hasNext();)
        {
            Node child = (Node) children.next();
            if (is(child, namespace, localName))
            {
                return child;
            }
        }
        return null;
    }

    private static boolean is(Node node, String namespace, String localName)
    {
        // Anything that is not an Element fails here, so text children from either iteration path
        // are skipped.
        return node instanceof Element && localName.equals(node.getLocalName())
                && namespace.equals(node.getNamespaceURI());
    }

    /**
     * @return the child elements, through SAAJ where the node is a SOAP element
     */
    private static Iterator children(Node node)
    {
        // SOAP elements are walked through SAAJ and plain DOM nodes through their child list.
        if (node instanceof SOAPElement)
        {
            return ((SOAPElement) node).getChildElements();
        }
        List<Node> result = new ArrayList<Node>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            result.add(list.item(i));
        }
        return result.iterator();
    }

    private static String text(Node node)
    {
        if (node == null)
        {
            return null;
        }
        if (node instanceof SOAPElement)
        {
            return ((SOAPElement) node).getValue();
        }
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Only text and CDATA children are joined, so "ab<!--x-->c" reads as "abc". An element
            // with no text gives "", not null.
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
