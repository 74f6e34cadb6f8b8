/*
 * Compiles an XBobPath string as XPath using Saxon. Inline {xmlns:prefix='uri'} blocks are found
 * with one shared regex, turned into a prefix-to-URI NamespaceContext, and stripped from the text
 * before compiling. The helper methods are public and independent, and parse feeds each of them
 * the original string.
 */
package com.dortanex.xpath.xbobpath.impl;

import com.dortanex.xml.utilities.MapBasedNSContext;
import com.dortanex.xpath.xbobpath.XBobPathBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * This class relies on pre-processing the XBobPath expression to extract the
 * namespaces into a map
 */
public class RegexBasedXBobPathBuilder extends XBobPathBuilder
{
  @Override
  public XPathExpression parse(String xBobPathExpression) throws XPathExpressionException
  {
    // A new factory and XPath are created on every call, so no compiled state is shared between
    // parses.
    XPathFactory factory = new XPathFactoryImpl();
    XPath path = factory.newXPath();
    // Set before compile so the expression's prefixes resolve against the extracted mappings.
    path.setNamespaceContext(createNamespaceContext(extractNamespaceBlocks(xBobPathExpression)));
    return path.compile(extractExpression(xBobPathExpression));
  }

  /**
   * Collects every inline {xmlns:prefix='uri'} block found in the expression.
   */
  public Collection<String> extractNamespaceBlocks(String expression)
  {
    // For "{xmlns:a='urn:x'}/a:root" this yields one entry, "{xmlns:a='urn:x'}"; with no blocks
    // the list is empty.
    Matcher m = NS_BLOCK_PATTERN.matcher(expression);
    Collection<String> nsBlocks = new ArrayList<>();
    while (m.find())
    {
      nsBlocks.add(m.group());
    }
    return nsBlocks;
  }

  /**
   * Returns the expression with all inline namespace blocks removed.
   */
  public String extractExpression(String expression)
  {
    Matcher m = NS_BLOCK_PATTERN.matcher(expression);
    // For example, "{xmlns:a='urn:x'}/a:root" becomes "/a:root".
    return m.replaceAll("");
  }

  public NamespaceContext createNamespaceContext(Collection<String> namespaceBlocks)
  {
    // A prefix declared twice keeps the URI from its last block, because HashMap.put overwrites.
    Map<String, String> mappings = new HashMap<>();
    for (String nsBlock : namespaceBlocks)
    {
      Matcher m = NS_BLOCK_PATTERN.matcher(nsBlock);
      if (m.find())
      {
        // group 2 is the prefix, group 3 the namespace URI
        mappings.put(m.group(2), m.group(3));
      }
    }
    return new MapBasedNSContext(mappings);
  }

  /**
   * The lazy (.+?) stops at the first quote followed by a closing brace, and the opening and
   * closing quotes may differ.
   */
  private static Pattern NS_BLOCK_PATTERN = Pattern.compile("(\\{xmlns:(\\w+?)=['\"](.+?)['\"]\\})");
  private static final Logger logger = Logger.getLogger(RegexBasedXBobPathBuilder.class.getName());
}
