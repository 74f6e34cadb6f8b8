/*
 * Tests the logical handlers one at a time, mostly by pushing a document through
 * HandlerChainOutputStream (send) or HandlerChainInputStream (receive) and comparing the text with
 * its XML declaration removed. context and payload let a test call handleMessage or handleFault
 * directly on a BasicLogicalMessageContext and then read the result. capture collects log messages
 * so that the logging handlers' labels and card masking can be checked. Selections use expressions
 * with inline namespace blocks, and direction is set either through the standard property or
 * through the CXF one.
 */
package com.dortanex.xml.ws.confabulation.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.xml.utilities.NodeUtility;
import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.chains.BasicLogicalMessageContext;
import com.dortanex.xml.ws.confabulation.chains.HandlerChainInputStream;
import com.dortanex.xml.ws.confabulation.chains.HandlerChainOutputStream;
import com.dortanex.xml.ws.confabulation.handlers.encoding.CompressContent;
import com.dortanex.xml.ws.confabulation.handlers.encoding.DecompressContent;
import com.dortanex.xml.ws.confabulation.handlers.encoding.UnwrapSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.encoding.WrapInSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.logging.LogMessage;
import com.dortanex.xml.ws.confabulation.handlers.manipulation.InsertContent;
import com.dortanex.xml.ws.confabulation.handlers.manipulation.StripNamespaces;
import com.dortanex.xml.ws.confabulation.handlers.manipulation.TransformMessage;
import com.dortanex.xslt.utilities.SourceUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.MessageContext;

import org.junit.Test;
import org.w3c.dom.Element;

public class HandlersTest
{
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    @XmlRootElement
    public static class Card
    {
        public String number;
    }

    /** What passes outbound through a HandlerChainOutputStream with these handlers, without its XML declaration. */
    static String send(String xml, LogicalHandler... handlers) throws IOException
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        try (OutputStream out = new HandlerChainOutputStream(sent, handlers))
        {
            out.write(xml.getBytes("UTF-8"));
        }
        // The regex removes only a declaration at the very start; text without one comes back as
        // is.
        return sent.toString("UTF-8").replaceFirst("^<\\?xml[^>]*\\?>", "");
    }

    /** What is read inbound through a HandlerChainInputStream with these handlers, without its XML declaration. */
    static String receive(String xml, LogicalHandler... handlers) throws IOException
    {
        try (HandlerChainInputStream in = new HandlerChainInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), handlers))
        {
            return new String(in.readAllBytes(), "UTF-8").replaceFirst("^<\\?xml[^>]*\\?>", "");
        }
    }

    static BasicLogicalMessageContext context(String xml, String property, Object value) throws IOException
    {
        BasicLogicalMessageContext context = new BasicLogicalMessageContext(xml.getBytes("UTF-8"));
        // A null property leaves the context with no direction at all, which the last cases of the
        // direction test rely on.
        if (property != null) context.put(property, value);
        return context;
    }

    /** The payload's content; the payload is put back as a DOMSource, since reading a stream consumes it. */
    static String payload(BasicLogicalMessageContext context)
    {
        Element root = SourceUtility.getMessageContent(context.getMessage().getPayload());
        context.getMessage().setPayload(new DOMSource(root.getOwnerDocument()));
        // serialiseChildren gives the root's content and not the root itself, so a payload of a
        // with child b reads as just b.
        return NodeUtility.serialiseChildren(root);
    }

    /** Records what a logger is given; the test holds the logger, so it stays configured. */
    static List<String> capture(Logger logger)
    {
        List<String> lines = new ArrayList<>();
        // With parent handlers off, messages reach only the handler added here, not the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler()
            {
                public void publish(LogRecord record)
                {
                    // getMessage is the raw message text, as given to the logger.
                    lines.add(record.getMessage());
                }

                public void flush()
                {
                }

                public void close()
                {
                }
            });
        return lines;
    }

    @Test
    public void directionComesFromTheStandardOrTheCxfProperty() throws Exception
    {
        String plain = "<a><b/></a>";
        BasicLogicalMessageContext outbound = context(plain, MessageContext.MESSAGE_OUTBOUND_PROPERTY, true);
        new CompressContent(Direction.Inbound, "/*").handleMessage(outbound);
        assertEquals("<b/>", payload(outbound));
        new CompressContent(Direction.Outbound, "/*").handleMessage(outbound);
        assertFalse(payload(outbound).contains("<b/>"));

        // The CXF inbound property holds the string true, which reverses which of the two handlers
        // acts.
        BasicLogicalMessageContext cxfInbound = context(plain, DirectionalHandler.CXF_INBOUND_PROPERTY, "true");
        new CompressContent(Direction.Outbound, "/*").handleMessage(cxfInbound);
        assertEquals("<b/>", payload(cxfInbound));
        new CompressContent(Direction.Inbound, "/*").handleMessage(cxfInbound);
        assertFalse(payload(cxfInbound).contains("<b/>"));

        BasicLogicalMessageContext unknown = context(plain, null, null);
        // With no direction property a Both handler still acts, while an Outbound one throws
        // because the direction cannot be worked out.
        new CompressContent(Direction.Both, "/*").handleMessage(unknown);
        assertFalse(payload(unknown).contains("<b/>"));
        assertThrows(RuntimeException.class, () -> new CompressContent(Direction.Outbound, "/*").handleMessage(context(plain, null, null)));
    }

    @Test
    public void compressedContentDecompressesToTheOriginal() throws Exception
    {
        // The first secret holds an escaped character, an attribute and non-ASCII text; the open
        // element is not selected, and the second, empty secret comes out unchanged.
        String original = "<p:doc xmlns:p=\"urn:p\"><p:secret>1 &lt; 2 <x a=\"b\">é</x></p:secret><p:open><x>2</x></p:open><p:secret/></p:doc>";
        // Prefix q is bound to the namespace the document calls p, so matching goes by namespace,
        // not by prefix.
        String selection = "{xmlns:q='urn:p'}//q:secret";
        String sent = send(original, new CompressContent(selection));
        assertTrue(sent.contains("<p:open><x>2</x></p:open><p:secret/>"));
        assertFalse(sent.contains("<x a="));
        // Decompressing with the same selection restores the exact original text, prefixes and
        // escaping included.
        assertEquals(original, receive(sent, new DecompressContent(selection)));
    }

    @Test
    public void contentThatIsNotCompressedIsKept() throws Exception
    {
        // With no selection given, content that was never compressed passes through unchanged
        // rather than causing a failure.
        assertEquals("<doc>plain text</doc>", receive("<doc>plain text</doc>", new DecompressContent()));
    }

    @Test
    public void wrapsInSoap11And12Envelopes() throws Exception
    {
        String soap11 = send("<a>1</a>", new WrapInSoapEnvelope("1.1"));
        // The envelope prefix follows the version (soap11 or soap12), and an empty Header comes
        // before the Body.
        assertEquals("<soap11:Envelope xmlns:soap11=\"" + SOAP11 + "\"><soap11:Header/><soap11:Body><a>1</a></soap11:Body></soap11:Envelope>", soap11);
        String soap12 = send("<a>1</a>", new WrapInSoapEnvelope("1.2"));
        assertEquals("<soap12:Envelope xmlns:soap12=\"" + SOAP12 + "\"><soap12:Header/><soap12:Body><a>1</a></soap12:Body></soap12:Envelope>", soap12);

        // A document already in an envelope of the same version is sent unchanged, not wrapped a
        // second time.
        assertEquals(soap11, send(soap11, new WrapInSoapEnvelope("1.1")));
        assertEquals(soap12, send(soap12, new WrapInSoapEnvelope("1.2")));
        // An unknown version fails only when the chain runs on close, so it surfaces as an
        // IOException that names the version.
        IOException e = assertThrows(IOException.class, () -> send("<a/>", new WrapInSoapEnvelope("1.3")));
        assertTrue(e.getMessage().contains("SOAP Version not understood: 1.3"));
    }

    @Test
    public void unwrapsSoap11And12Envelopes() throws Exception
    {
        String body = "<m:order xmlns:m=\"urn:m\"><m:item>tea</m:item></m:order>";
        // Both envelope versions are recognised whatever their prefix, with or without a Header;
        // the header is dropped and the body content keeps its own namespace.
        assertEquals(body, receive("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Header><h/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>", new UnwrapSoapEnvelope()));
        assertEquals(body, receive("<env:Envelope xmlns:env='" + SOAP12 + "'><env:Body>" + body + "</env:Body></env:Envelope>", new UnwrapSoapEnvelope()));
        for (String version : new String[] { "1.1", "1.2" })
        {
            // Wrapping and then unwrapping gives the body back for both versions.
            assertEquals(body, receive(send(body, new WrapInSoapEnvelope(version)), new UnwrapSoapEnvelope()));
        }
    }

    @Test
    public void insertsContentIntoEachSelectedNode() throws Exception
    {
        // The fragment belongs to another document; it is appended to each node that //i matches,
        // after any existing content such as the 1, and j is left alone.
        org.w3c.dom.Node fragment = NodeUtility.getNewDOMParser().parse(new ByteArrayInputStream("<tag k=\"v\"/>".getBytes())).getDocumentElement();
        assertEquals("<r><i>1<tag k=\"v\"/></i><j/><i><tag k=\"v\"/></i></r>",
                send("<r><i>1</i><j/><i/></r>", new InsertContent(Direction.Outbound, fragment, "//i")));

        BasicLogicalMessageContext fault = context("<r/>", MessageContext.MESSAGE_OUTBOUND_PROPERTY, true);
        // The handler is Inbound and the context outbound, yet handleFault still inserts; with no
        // selection, the fragment goes into the root.
        new InsertContent(Direction.Inbound, fragment).handleFault(fault);
        assertEquals("<tag k=\"v\"/>", payload(fault));
    }

    @Test
    public void stripsNamespacesFromTheSelectedElementsDown() throws Exception
    {
        // The selection matches b, and b and everything below it lose their namespaces: b gets an
        // empty default namespace because a keeps urn:x, and p:d becomes d, while the prefixed
        // attribute and its declaration stay.
        assertEquals("<a xmlns=\"urn:x\"><b xmlns=\"\"><c xmlns:p=\"urn:p\" p:at=\"1\"><d/></c></b></a>",
                send("<a xmlns='urn:x'><b><c xmlns:p='urn:p' p:at='1'><p:d/></c></b></a>", new StripNamespaces(Direction.Outbound, "{xmlns:q='urn:x'}/q:a/q:b")));
    }

    @Test
    public void transformsOnlyInItsDirection() throws Exception
    {
        TransformMessage greet = new TransformMessage(Direction.Inbound, "com/dortanex/xslt/utilities/Greeting.xsl");
        assertEquals("<greeting>Hello Ann</greeting>", receive("<name>Ann</name>", greet));
        // Outbound, the Inbound transform is skipped and the message is sent unchanged.
        assertEquals("<name>Ann</name>", send("<name>Ann</name>", greet));
    }

    @Test
    public void logsWithDirectionLabelAndMaskedCards() throws Exception
    {
        Logger logger = Logger.getLogger("test.logmessage");
        List<String> lines = capture(logger);
        // Each card number keeps only digits 9 to 12, with stars around them: 4111111111111111
        // logs as eight stars, 1111 and four stars, and 5500000000000004 as eight stars, 0000 and
        // four stars.
        send("<pay><card>4111111111111111</card><card>5500000000000004</card></pay>", new LogMessage(Direction.Outbound, "shop", logger));
        assertEquals(1, lines.size());
        // An outbound message with the label shop gets the prefix OUT, an arrow and the label in
        // brackets.
        assertTrue(lines.get(0), lines.get(0).startsWith("OUT -> [shop] "));
        assertTrue(lines.get(0), lines.get(0).contains("<card>********1111****</card><card>********0000****</card>"));

        Card card = new Card();
        card.number = "4111111111111111";
        // The static log marshals the JAXB object before masking; an empty label gives IN, two
        // spaces and an arrow, with no brackets.
        LogMessage.log(Direction.Inbound, card, JAXBContext.newInstance(Card.class), "", logger);
        assertTrue(lines.get(1), lines.get(1).startsWith("IN  <- ") && lines.get(1).contains("<card><number>********1111****</number></card>"));
    }
}
