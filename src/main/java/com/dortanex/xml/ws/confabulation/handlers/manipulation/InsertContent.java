package com.dortanex.xml.ws.confabulation.handlers.manipulation;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xml.ws.confabulation.handlers.SelectiveHandler;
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

public class InsertContent extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>, SelectiveHandler {

    private static final Logger LOGGER = Logger.getLogger(InsertContent.class.getName());

    private String selection;
    private XPathExpression selectionXpath;
    /**
     * The fragment appended to each match. It may belong to another document because it is
     * imported before use; when null, messages pass through unchanged.
     */
    private Node insertionContent;

    public InsertContent(Direction direction, Node insertionContent) {
        super(direction);
        this.insertionContent = insertionContent;
        try {
            setSelection("/*");
        } catch (XPathExpressionException e) {
            //Can't happen...
            throw new RuntimeException(e);
        }
    }

    public InsertContent(Direction direction, Node insertionContent, String selection) throws XPathExpressionException {
        super(direction);
        // The selection is parsed before the content is stored, so an invalid expression throws
        // from the constructor.
        setSelection(selection);
        this.insertionContent = insertionContent;
    }

    @Override
    public boolean handleMessage(LogicalMessageContext ctx) {
        try {
            if (directionIsRelevant(ctx)) {
                if (insertionContent != null) {
                    LOGGER.fine("Inserting content into: " + getSelection());
                    Element rootElement = SourceUtility.getMessageContent(ctx.getMessage().getPayload());
                    // Evaluated against the root element, so relative expressions start there.
                    NodeList selectedElements = (NodeList) selectionXpath.evaluate(rootElement, XPathConstants.NODESET);
                    if (selectedElements.getLength() > 0) {
                        LOGGER.finer("Adding content to matched nodes");
                        //We have to re-apply the fragment for each selected element...
                        for (int i = 0; i < selectedElements.getLength(); i++) {
                            //The content must be imported as we already have a document
                            Node content = rootElement.getOwnerDocument().importNode(insertionContent, true);
                            // Each match gets its own deep copy imported into the payload's
                            // document. appendChild moves a node that already has a parent, so a
                            // single shared copy would end up only under the last match.
                            selectedElements.item(i).appendChild(content);
                        }
                    } else {
                        LOGGER.warning("Nothing in message match select expression, nothing will be added");
                    }

                    // The payload is written back even when nothing matched, so the message always
                    // leaves as a DOMSource.
                    ctx.getMessage().setPayload(new DOMSource(rootElement.getOwnerDocument()));
                } else {
                    LOGGER.fine("No content provided to insert!");
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Content insertion failed", e);
        }
    }

    public boolean handleFault(LogicalMessageContext messageContext) {
        // Sets the outbound property to false on the context, a change later handlers also see,
        // before running the same insertion on the fault.
        messageContext.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, false);
        return handleMessage(messageContext);
    }

    @Override
    public void close(MessageContext messageContext) {

    }

    @Override
    public void setSelection(String xBobPathExpression) throws XPathExpressionException {
        this.selection = xBobPathExpression;
        // Stores the text and its parsed XPathExpression together; handleMessage uses the parsed
        // form and logging uses the text.
        this.selectionXpath = XBobPathBuilder.newInstance().parse(xBobPathExpression);
    }

    @Override
    public String getSelection() {
        return this.selection;
    }

}
