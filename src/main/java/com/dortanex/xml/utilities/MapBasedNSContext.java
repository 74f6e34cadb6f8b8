package com.dortanex.xml.utilities;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

/*
 * MapBasedNSContext.java Namespace context implemented using a Map of prefixes
 * and URI values. Provides a convenient way to pass namespace configuration
 * information to the path expression engine.
 */
public class MapBasedNSContext implements NamespaceContext
{
    /**
     * Map based constructor.
     * 
     * @param namespaces The prefix-namespace mapping.
     */
    public MapBasedNSContext(Map<String, String> namespaces)
    {
        // The caller's map is held, not copied, and is changed here. It must be mutable, later
        // changes by the caller show through, and any existing "xml" or "xmlns" binding is
        // overwritten.
        this.namespaces = namespaces;

        namespaces.put("xml", "http://www.w3.org/XML/1998/namespace"); // xml
                                                                       // ns
                                                                       // is
                                                                       // always
                                                                       // supported
        namespaces.put("xmlns", "http://www.w3.org/2000/xmlns/"); // xmlns ns
                                                                  // is always
                                                                  // supported
    }
    
    
    /**
     * Returns the namespace URI bound to the given prefix.
     * 
     * @param prefix The prefix whose URI is being sought.
     * @return The URI associated with the given prefix.
     */
    @Override
    public String getNamespaceURI(String prefix)
    {
        // An unbound prefix yields an empty string rather than null. Only a null prefix is
        // rejected.
        if (prefix == null)
        {
            throw new IllegalArgumentException("null prefix");
        }
        else if (namespaces.containsKey(prefix))
        {
            return namespaces.get(prefix);
        }
        else
        {
            return "";
        }
    }
    
    
    /**
     * Returns the first of the prefixes mapped to the given namespace.
     * 
     * @param namespaceURI The namespace URI whose prefix is sought.
     * @return The first of the prefixes mapped to the given namespace.
     */
    @Override
    public String getPrefix(String namespaceURI)
    {
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("null namespace");
        }
        else
        {
            // When several prefixes share a URI, "first" is whichever the map's iteration order
            // reaches first. For a HashMap that order is unspecified.
            for (Map.Entry<String, String> e : namespaces.entrySet())
            {
                if (e.getValue().equals(namespaceURI))
                {
                    return e.getKey();
                }
            }
            // No prefix is bound to this URI.
            return null;
        }
    }
    
    
    /**
     * Returns an iterator of all prefixes associated with the given namespace.
     * 
     * @param namespaceURI The namespace URI to be checked.
     * @return Iterator of prefixes associated with the given URI.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Iterator getPrefixes(String namespaceURI)
    {
        // Generate a Set of prefixes which refer to the namespace...
        Set<String> prefixes = new HashSet<>();
        // Matches are collected into a new set, so the returned iterator never reflects or alters
        // the mappings.
        for (Map.Entry<String, String> ns : namespaces.entrySet())
        {
            if (ns.getValue().equals(namespaceURI))
            {
                prefixes.add(ns.getKey());
            }
        }

        // Return an iterator over the prefixes...
        return prefixes.iterator();
    }


    /**
     * Returns the string form of the mappings.
     * 
     * @return String form of the mappings.
     */
    @Override
    public String toString()
    {
        // One "prefix : uri" line per mapping, in the map's iteration order.
        String result = "";
        for (Map.Entry<String, String> ns : namespaces.entrySet())
        {
            result += ns.getKey() + " : " + ns.getValue() + "\n";
        }
        return result;
    }


    private Map<String, String> namespaces;
}
