/*
 * Reverses CompressContent, acting inbound by default. For each element the selection picks, its
 * serialised children are uncompressed, parsed as XML and put back as child nodes. The selection
 * is compiled once at construction. handleMessage evaluates it against the payload's content
 * element and writes the owning document back as the payload. Faults follow the same path as
 * normal messages, and an element that cannot be decompressed is logged and left as it was, so it
 * does not stop the others.
 */
package com.dortanex.xml.ws.confabulation.handlers.encoding;

import com.dortanex.xml.utilities.CompressionUtility;
import com.dortanex.xml.utilities.NodeUtility;
import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xpath.xbobpath.XBobPathBuilder;
import com.dortanex.xslt.utilities.SourceUtility;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DecompressContent extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>
	{
	
		public DecompressContent() throws XPathExpressionException
			{
				this("/*");
			}
	
		public DecompressContent(String selectXBobPath) throws XPathExpressionException
			{
				this(Direction.Inbound, selectXBobPath);
			}
		
		public DecompressContent(Direction direction, String selectXBobPath) throws XPathExpressionException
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
								// Matches that are not elements fail the cast in the loop and are
								// logged and skipped.
								NodeList selectedElements = (NodeList) select.evaluate(rootElement, XPathConstants.NODESET);
								if (selectedElements != null)
									{
										for (int i = 0 ; i < selectedElements.getLength() ; i ++)
											{
												Node n = selectedElements.item(i);
												try
													{
														decompressContents((Element)n);
													}
												catch (ClassCastException e)
													{
														LOGGER.warning("Not an XML element (skipping decompression) : " + n.toString());
													}
											}
									// Setting the owning document back as a DOMSource carries the
									// in-place edits into the message.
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
						throw new RuntimeException("Failed decompressing message: " + e.getMessage(), e);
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
		 * For example, text holding the compressed form of "<a/>text" is uncompressed and wrapped
		 * as "<TEMP><a/>text</TEMP>". That is parsed from UTF-8 bytes, and the TEMP element's
		 * children, the a element and the text, are moved under e.
		 */
		private void decompressContents(Element e)
			{
				LOGGER.fine("Decompressing contents of: " + e.getNodeName());
				try
					{
						String contents = NodeUtility.serialiseChildren(e);
						if (!"".equals(contents))
							{
								String uncompressedContents = CompressionUtility.uncompressString(contents);
								// The TEMP wrapper gives the parser a single root, since the
								// uncompressed content may hold several sibling nodes or bare
								// text.
								Document temp = NodeUtility.getNewDOMParser().parse(new ByteArrayInputStream(("<TEMP>" + uncompressedContents + "</TEMP>").getBytes("utf-8")));
								// Children are removed only once the content has been uncompressed and
								// parsed, so an element that fails keeps its original text.
								NodeUtility.removeAllChildren(e);
								NodeUtility.transferChildNodes(temp.getDocumentElement(), e);
							}
					}
				catch (Exception ex)
					{
						// Errors are logged here instead of thrown, so handleMessage goes on with
						// the remaining selected elements.
						LOGGER.warning("Element {" + e.getNamespaceURI() + "}" + e.getNodeName() + " could not be decompressed: " + ex.getMessage());
					}
			}

		private static XBobPathBuilder bobTheBuilder = XBobPathBuilder.newInstance();
		private XPathExpression select;
		private static final Logger LOGGER = Logger.getLogger(DecompressContent.class.getName());
	}
