/*
 * Tests XSLTTransform and SourceUtility: running a classpath stylesheet with and without
 * parameters, copying the input when no stylesheet is given, keeping external entities out of the
 * output, failing on a missing stylesheet, and how safelyDuplicate copies each kind of Source so
 * that both the original and the copy stay readable. Unsupported Source kinds must be rejected.
 */
package com.dortanex.xslt.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.xml.utilities.NodeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XsltUtilitiesTest
{
    static final String GREETING = "com/dortanex/xslt/utilities/Greeting.xsl";

    static StreamSource stream(String xml)
    {
        // Uses the platform default encoding, which is enough because these inputs are ASCII.
        return new StreamSource(new ByteArrayInputStream(xml.getBytes()));
    }

    static String transform(StreamSource input, String xslt, Map<String, Object> parameters) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The null argument is passed straight through, and the output is decoded as UTF-8.
        XSLTTransform.transform(input, new StreamResult(out), xslt, null, parameters);
        return out.toString("UTF-8");
    }

    @Test
    public void stylesheetRunsWithParameters() throws Exception
    {
        // The salutation parameter replaces the default, which the string overload shows to be
        // Hello; the name with ë checks that non-ASCII text survives.
        assertTrue(transform(stream("<name>Ann</name>"), GREETING, Map.of("salutation", "Howdy")).endsWith("<greeting>Howdy Ann</greeting>"));
        assertTrue(XSLTTransform.transform("<name>Zo\u00eb</name>", GREETING).endsWith("<greeting>Hello Zo\u00eb</greeting>"));
    }

    @Test
    public void nullStylesheetCopiesTheInput() throws Exception
    {
        // With a null stylesheet the input is copied; endsWith allows anything before the element,
        // such as a declaration.
        assertTrue(transform(stream("<a x='1'><b/></a>"), null, null).endsWith("<a x=\"1\"><b/></a>"));
    }

    @Test
    public void externalEntitiesAreNotPulledIn() throws Exception
    {
        // The temporary file holds known text and is referenced from an external entity by its
        // file URI, so any expansion of that entity would put SECRET into the output.
        Path secret = Files.createTempFile("entity", ".txt");
        Files.writeString(secret, "SECRET");
        String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toUri() + "'>]><r>&e;</r>";
        assertFalse(transform(stream(xml), null, null).contains("SECRET"));
        Files.delete(secret);
    }

    @Test
    public void missingStylesheetFails()
    {
        // A path that is not on the classpath ends in a RuntimeException.
        assertThrows(RuntimeException.class, () -> transform(stream("<a/>"), "no/such/Stylesheet.xsl", null));
    }

    @Test
    public void duplicatedStreamAndSaxSourcesStayReadable() throws Exception
    {
        StreamSource stream = stream("<a><b/></a>");
        // Reading a stream consumes it, so the copy must hold content of its own for both reads to
        // succeed.
        StreamSource streamCopy = (StreamSource) SourceUtility.safelyDuplicate(stream);
        // getMessageContent returns the document element a, whose first child is b.
        assertEquals("b", SourceUtility.getMessageContent(stream).getFirstChild().getNodeName());
        assertEquals("b", SourceUtility.getMessageContent(streamCopy).getFirstChild().getNodeName());

        SAXSource sax = new SAXSource(new InputSource(new StringReader("<s/>")));
        SAXSource saxCopy = (SAXSource) SourceUtility.safelyDuplicate(sax);
        // For a SAXSource the element returned is the root s itself.
        assertEquals("s", SourceUtility.getMessageContent(sax).getNodeName());
        assertEquals("s", SourceUtility.getMessageContent(saxCopy).getNodeName());
    }

    @Test
    public void duplicatedDomSourceIsIndependent() throws Exception
    {
        Document doc = NodeUtility.getNewDOMParser().parse(new InputSource(new StringReader("<a><b/></a>")));
        Element original = SourceUtility.getMessageContent(new DOMSource(doc));
        // For a DOMSource the document's own element is returned, not a copy.
        assertSame(doc.getDocumentElement(), original);

        // Duplicating a DOMSource gives a separate tree: a child added to the copy does not appear
        // in the original.
        Element copy = SourceUtility.getMessageContent(SourceUtility.safelyDuplicate(new DOMSource(doc)));
        assertNotSame(original, copy);
        copy.appendChild(copy.getOwnerDocument().createElement("c"));
        assertEquals(2, copy.getChildNodes().getLength());
        assertEquals(1, original.getChildNodes().getLength());
    }

    @Test
    public void unsupportedSourceTypeIsRejected() throws Exception
    {
        StAXSource stax = new StAXSource(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<a/>")));
        // safelyDuplicate does not handle StAXSource and throws UnsupportedSourceType.
        assertThrows(UnsupportedSourceType.class, () -> SourceUtility.safelyDuplicate(stax));
    }
}
