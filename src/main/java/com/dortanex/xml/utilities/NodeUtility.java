package com.dortanex.xml.utilities;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * XML node-centric utilities.
 * 
 *
 */
public class NodeUtility
{
    /**
     * Serialises all the children under the given element to a string.
     * 
     * @param root Element under which the child nodes are placed.
     * @return The string representation of the child nodes as read from the XML.
     */
    public static String serialiseChildren(Element root)
    {
        // Only element and text children are kept; comments, CDATA sections and processing
        // instructions are dropped. Text is escaped as in the document, so "&lt;" stays "&lt;".
        try
        {
            DOMImplementationLS ls = (DOMImplementationLS)getNewDOMParser().getDOMImplementation();            
            LSSerializer ser = ls.createLSSerializer();
            // Without this, every serialised element would begin with its own XML declaration.
            ser.getDomConfig().setParameter("xml-declaration", false);
            
            String contents = "";
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    contents += ser.writeToString(n);
                }
                else if (n.getNodeType() == Node.TEXT_NODE)
                {
                    contents += ser.writeToString(n);
                }    
            }
            // Leading and trailing whitespace of the whole result is removed, including
            // whitespace-only text between elements at the ends.
            return contents.trim();
        }
        catch (Exception ex)
        {        
            throw new RuntimeException("Unable to serialize DOM tree to String", ex);
        }
    }
    
    
    /**
     * Removes all the child nodes under the given element.
     * 
     * @param element Element whose child nodes are to be removed.
     */
    public static void removeAllChildren(Element element)
    {
        // The child list is live, so removing the first child repeatedly empties it.
        while (element.getChildNodes().getLength() > 0)
        {
            Node fc = element.getFirstChild();
            element.removeChild(fc);
        }        
    }

    
    /**
     * Returns a new DOM parser for the needs of this class.
     * 
     * @return The DOM parser for internal use.
     */
    public static synchronized DocumentBuilder getNewDOMParser()
    {
        try
        {
            if (factory == null)
            {
                factory = DocumentBuilderFactory.newInstance();
                // Needed so prefixed names keep their namespace URIs when parsed.
                factory.setNamespaceAware(true);
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            
            // Always make a new one; the factory itself is cached.
            return factory.newDocumentBuilder();
            
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException("Unable to setup XML parser", e);
        }
    }    
    
    
    /**
     * Transfers any child nodes under the source element to the destination element.
     * 
     * @param from Source for the transfer of XML nodes.
     * @param to Destination for the transfer of nodes from the source element.
     */
    public static void transferChildNodes(Element from, Element to)
    {
        NodeList fromNodes = from.getChildNodes();
        // importNode copies deeply and leaves the source untouched. The live list's length
        // therefore stays fixed while the loop runs.
        for (int i = 0; i < fromNodes.getLength(); i++)
        {
            Node n = to.getOwnerDocument().importNode(fromNodes.item(i), true); // Because DOM from one doc cannot be added directly to another...
            to.appendChild(n);
        }
    }

    
    
    /*
     * PRIVATE MEMBERS
     */
    private static DocumentBuilderFactory factory;
}
