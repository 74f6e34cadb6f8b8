/*
 * Checks that XBobPathBuilder accepts expressions that begin with inline namespace-binding blocks
 * and evaluates them as XPath, and that a broken expression is rejected as soon as it is parsed.
 */
package com.dortanex.xpath.xbobpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dortanex.xml.utilities.NodeUtility;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XBobPathBuilderTest
{
    @Test
    public void inlineNamespaceBlocksSelectNamespacedNodes() throws Exception
    {
        Document doc = NodeUtility.getNewDOMParser().parse(new ByteArrayInputStream(
                "<a xmlns='urn:a'><b xmlns='urn:b'>1</b><b>2</b><b xmlns='urn:b'>3</b></a>".getBytes("UTF-8")));
        // Two blocks, one with single and one with double quotes, bind x and y; /x:a/y:b matches
        // only the b elements in urn:b, so the middle b, which inherits urn:a, is skipped and 1
        // and 3 remain.
        NodeList nodes = (NodeList) XBobPathBuilder.newInstance().parse("{xmlns:x='urn:a'}{xmlns:y=\"urn:b\"}/x:a/y:b").evaluate(doc, XPathConstants.NODESET);
        assertEquals(2, nodes.getLength());
        assertEquals("1", nodes.item(0).getTextContent());
        assertEquals("3", nodes.item(1).getTextContent());
    }

    @Test
    public void malformedExpressionIsRejected()
    {
        // The unclosed predicate makes parse throw XPathExpressionException before anything is
        // evaluated.
        assertThrows(XPathExpressionException.class, () -> XBobPathBuilder.newInstance().parse("{xmlns:x='urn:a'}/x:a["));
    }
}
