/*
 * Holds the XBobPath 1.0 language URI; the private constructor prevents instantiation.
 */
package com.dortanex.xpath.xbobpath;

public class XBobPathConstants
{
  public static final String X_BOB_PATH_LANGUAGE_URI_1_0 = "http://vendor.example/xml/xpath/xbobpath/1.0";

  private XBobPathConstants()
  {
  }
}
