/*
 * Abstract entry point that compiles XBobPath strings into XPathExpression objects; newInstance
 * always returns the regex-based implementation.
 */
package com.dortanex.xpath.xbobpath;

import com.dortanex.xpath.xbobpath.impl.RegexBasedXBobPathBuilder;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

public abstract class XBobPathBuilder
{
  public static XBobPathBuilder newInstance()
  {
    return new RegexBasedXBobPathBuilder();
  }

  public abstract XPathExpression parse(String XBobPathExpression) throws XPathExpressionException;
}
