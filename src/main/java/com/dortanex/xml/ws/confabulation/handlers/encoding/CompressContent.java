/*
 * Replaces the children of selected elements in a message payload with one compressed text node,
 * acting outbound by default. The constructor compiles the selection string once through a shared
 * builder. handleMessage evaluates it against the payload's content element, compresses each
 * selected element and writes the owning document back as the new payload. Faults take the same
 * path as normal messages.
 */
package com.dortanex.xml.ws.confabulation.handlers.encoding;

import com.dortanex.xml.utilities.CompressionUtility;
import com.dortanex.xml.utilities.NodeUtility;
import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xpath.xbobpath.XBobPathBuilder;
import com.dortanex.xslt.utilities.SourceUtility;

import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompressContent extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>
	{
	
		public CompressContent() throws XPathExpressionException
			{
				this("/*");
			}
	
		public CompressContent(String selectXBobPath) throws XPathExpressionException
			{
				this(Direction.Outbound, selectXBobPath);
			}
		
		public CompressContent(Direction direction, String selectXBobPath) throws XPathExpressionException
			{
				super(direction);
				select = bobTheBuilder.parse(selectXBobPath);
			}
		
		public boolean handleMessage(LogicalMessageContext ctx)
			{
				try
					{
						if (directionIsRelevant(ctx))
							{
								Element rootElement = SourceUtility.getMessageContent(ctx.getMessage().getPayload());
								// Matches that are not elements, such as attributes or text, fail
								// the cast below and are logged and skipped, so the loop goes on.
								NodeList selectedElements = (NodeList) select.evaluate(rootElement, XPathConstants.NODESET);
								if (selectedElements != null)
									{
										for (int i = 0 ; i < selectedElements.getLength() ; i ++)
											{
												Node n = selectedElements.item(i);
												try
													{
														compressContents((Element)n);
													}
												catch (ClassCastException e)
													{
														LOGGER.warning("Not an XML element (skipping compression) : " + n.toString());
													}
											}
									// The payload is replaced with the whole owning document, so
									// the edits made in place on the DOM reach the message.
									ctx.getMessage().setPayload(new DOMSource(rootElement.getOwnerDocument()));
									}
								else
									{
										LOGGER.fine("Nothing in message matches expression - nothing will be compressed");
									}
							}
						
						return true;
					}
				catch(Exception e)
					{
						// Any failure, including a compression error from compressContents, is
						// rethrown unchecked instead of making the handler return false.
						throw new RuntimeException("Failed compressing message: " + e.getMessage(), e);
					}
			}

		public boolean handleFault(LogicalMessageContext ctx)
			{
				return handleMessage(ctx);
			}

		public void close(MessageContext messageContext)
			{
			}
		
		/**
		 * Serialises all children to one string. Only when that string is non-empty are the
		 * children removed and the compressed string appended as a single text node, so an empty
		 * element is left unchanged. Failures are rethrown, whereas DecompressContent only logs
		 * them.
		 */
		private void compressContents(Element e)
			{
				LOGGER.finer("Compressing contents of: " + e.getNodeName());
				try
					{
						String contents = NodeUtility.serialiseChildren(e);
						if (!"".equals(contents))
							{
								NodeUtility.removeAllChildren(e);
								String compressedContents = CompressionUtility.compressString(contents);
								e.appendChild(e.getOwnerDocument().createTextNode(compressedContents));
							}
					}
				catch (Exception ex)
					{
						throw new RuntimeException("XML processing error", ex);
					}
			}

		private static XBobPathBuilder bobTheBuilder = XBobPathBuilder.newInstance();
		private XPathExpression select;
		private static final Logger LOGGER = Logger.getLogger(CompressContent.class.getName());
	}
