/*
 * Exercises the XML helper classes on small inputs: CompressionUtility round-trips text,
 * MapBasedNSContext resolves one map both from prefix to namespace and back, NodeUtility
 * serialises, clears and copies child nodes, and XMLGregorianCalendarUtilities builds dates offset
 * from today. Each test parses its own documents, so no state is shared between tests.
 */
package com.dortanex.xml.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtilitiesTest
{
    /**
     * Encodes the string as UTF-8 and parses it with a fresh parser from NodeUtility, so each call
     * gives a separate Document.
     */
    static Document parse(String xml) throws Exception
    {
        return NodeUtility.getNewDOMParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void compressionRoundTripsNonAsciiText()
    {
        // The umlauts, euro sign and check mark lie outside ASCII, so the round trip shows that
        // compression and decompression agree on a character encoding.
        String text = "<p>Grüße, naïve café – ½ € ✓</p>";
        assertEquals(text, CompressionUtility.uncompressString(CompressionUtility.compressString(text)));
        // A string that compressString did not produce must make uncompressString throw a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> CompressionUtility.uncompressString("bm90IGd6aXA="));
    }

    @Test
    public void namespaceContextMapsBothWays()
    {
        // Prefixes a and b share urn:one, so getPrefixes must return both of them, while urn:two
        // has only the single prefix c.
        Map<String, String> mappings = new HashMap<>();
        mappings.put("a", "urn:one");
        mappings.put("b", "urn:one");
        mappings.put("c", "urn:two");
        MapBasedNSContext context = new MapBasedNSContext(mappings);

        assertEquals("urn:two", context.getNamespaceURI("c"));
        assertEquals("c", context.getPrefix("urn:two"));
        assertNull(context.getPrefix("urn:none"));
        Set<Object> prefixes = new HashSet<>();
        for (Iterator<?> i = context.getPrefixes("urn:one"); i.hasNext();)
        {
            prefixes.add(i.next());
        }
        assertEquals(Set.of("a", "b"), prefixes);
        // An unbound prefix gives the empty string, not null; the xml prefix resolves without
        // being in the map; a null prefix is rejected with IllegalArgumentException.
        assertEquals("", context.getNamespaceURI("unbound"));
        assertEquals("http://www.w3.org/XML/1998/namespace", context.getNamespaceURI("xml"));
        assertThrows(IllegalArgumentException.class, () -> context.getNamespaceURI(null));
    }

    @Test
    public void serialiseChildrenKeepsElementsAndEscapedTextAndDropsComments() throws Exception
    {
        // The expected string shows the surrounding spaces trimmed, the entity kept escaped, the
        // comment dropped and the attribute kept.
        Element root = parse("<r> 1 &lt; 2 <!-- note --><b x=\"y\">t</b> </r>").getDocumentElement();
        assertEquals("1 &lt; 2 <b x=\"y\">t</b>", NodeUtility.serialiseChildren(root));

        NodeUtility.removeAllChildren(root);
        assertEquals(0, root.getChildNodes().getLength());
    }

    @Test
    public void transferChildNodesCopiesIntoAnotherDocument() throws Exception
    {
        Element from = parse("<from><a/>text<b/></from>").getDocumentElement();
        Element to = parse("<to><z/></to>").getDocumentElement();
        // The copied nodes go after the existing z, and the source keeps all three of its
        // children, so nodes are copied across documents rather than moved.
        NodeUtility.transferChildNodes(from, to);
        assertEquals("<z/><a/>text<b/>", NodeUtility.serialiseChildren(to));
        assertEquals(3, from.getChildNodes().getLength());
    }

    @Test
    public void offsetDateLiesTheGivenDaysFromToday()
    {
        // One future and one past offset; going back 40 days always crosses at least one month
        // boundary.
        for (int days : new int[] { 3, -40 })
        {
            LocalDate expected = LocalDate.now().plusDays(days);
            XMLGregorianCalendar date = XMLGregorianCalendarUtilities.createOffsetDate(days);
            assertEquals(expected, LocalDate.of(date.getYear(), date.getMonth(), date.getDay()));
        }
    }
}
