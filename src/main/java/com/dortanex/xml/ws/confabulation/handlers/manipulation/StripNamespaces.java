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

public class StripNamespaces extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>, SelectiveHandler {

    private static final Logger LOGGER = Logger.getLogger(StripNamespaces.class.getName());

    private String selection;
    private XPathExpression selectionXpath;

    public StripNamespaces(Direction direction) {
        super(direction);
        try {
            setSelection("/*");
        } catch (XPathExpressionException e) {
            //Can't happen...
            throw new RuntimeException(e);
        }
    }

    public StripNamespaces(Direction direction, String selection) throws XPathExpressionException {
        super(direction);
        setSelection(selection);
    }

    @Override
    public boolean handleMessage(LogicalMessageContext ctx) {
        try {
            if (directionIsRelevant(ctx)) {
                LOGGER.fine("Stripping namespaces from: " + getSelection());
                // Works on a duplicate of the payload source so that reading it does not consume
                // the original; the rewritten copy replaces it at the end.
                Element rootElement = SourceUtility.getMessageContent(SourceUtility.safelyDuplicate(ctx.getMessage().getPayload()));
                NodeList selectedElements = (NodeList) selectionXpath.evaluate(rootElement, XPathConstants.NODESET);
                if (selectedElements.getLength() > 0) {
                    //We have to traverse for each selected element...
                    for (int i = 0; i < selectedElements.getLength(); i++) {
                        stripNamespaces(selectedElements.item(i));
                    }
                } else {
                    LOGGER.warning("Nothing in message match select expression, no namespaces will be stripped");
                }
                // Written back whether or not anything matched.
                ctx.getMessage().setPayload(new DOMSource(rootElement.getOwnerDocument()));
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Namespace stripping failed: " + e, e);
        }
    }

    public boolean handleFault(LogicalMessageContext messageContext) {
        // Sets the outbound property to false on the shared context, a change later handlers also
        // see, before processing the fault like a normal message.
        messageContext.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, false);
        return handleMessage(messageContext);
    }

    /**
     * Renames every node in the subtree that has a namespace URI to its local name with no
     * namespace, depth first. Text and other nodes without a namespace are only descended into.
     * Attributes are not child nodes, so they keep their namespaces. Example: <p:order
     * xmlns:p="urn:a"><p:item/></p:order> yields order and item elements in no namespace.
     */
    public void stripNamespaces(Node node) {
        LOGGER.finer("Stripping namespaces from: " + node.getNodeName());

        if (node.getNamespaceURI() != null) {
            LOGGER.finer("Renaming element '" + node.getNodeName() + "' (" + node.getNamespaceURI() + ") to: '" + node.getLocalName() + "' (no namespace)");
            // renameNode with a null namespace URI drops both the namespace and the prefix,
            // leaving only the local name.
            node.getOwnerDocument().renameNode(node, null, node.getLocalName());
        }

        NodeList children = node.getChildNodes();
        // getLength is read on each pass; renaming does not add or remove children, so the count
        // holds during the loop.
        for (int i = 0; i < children.getLength(); i++) {
            stripNamespaces(children.item(i));
        }
    }

    @Override
    public void close(MessageContext messageContext) {

    }

    @Override
    public void setSelection(String xBobPathExpression) throws XPathExpressionException {
        this.selection = xBobPathExpression;
        this.selectionXpath = XBobPathBuilder.newInstance().parse(xBobPathExpression);
    }

    @Override
    public String getSelection() {
        return this.selection;
    }

}
