/*
 * Lets a handler take, and report, the expression that picks its targets; setting it may fail to
 * parse.
 */
package com.dortanex.xml.ws.confabulation.handlers;

import javax.xml.xpath.XPathExpressionException;

public interface SelectiveHandler
	{
		public void setSelection(String selectExpression) throws XPathExpressionException;
		public String getSelection();
	}
