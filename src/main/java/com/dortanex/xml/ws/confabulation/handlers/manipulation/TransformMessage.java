/*
 * Rewrites a logical message's payload with an XSLT resource, for messages in the configured
 * direction. XSLTTransform transforms the current payload into an in-memory buffer, and the
 * buffered bytes replace the payload as a StreamSource. A failure becomes a RuntimeException.
 */
package com.dortanex.xml.ws.confabulation.handlers.manipulation;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xslt.utilities.XSLTTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

public class TransformMessage extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext> {

    private static final Logger LOGGER = Logger.getLogger(TransformMessage.class.getName());

    /**
     * Passed to XSLTTransform together with the resource name; it is null when the two-argument
     * constructor is used.
     */
    private ClassLoader classLoader;
    private String xsltResource;
    private Direction direction;

    public TransformMessage(Direction direction, String xsltResource) throws TransformerConfigurationException {
        this(direction, xsltResource, null);
    }

    public TransformMessage(Direction direction, String xsltResource, ClassLoader classLoader) throws TransformerConfigurationException {
        super(direction);
        this.direction = direction;
        this.xsltResource = xsltResource;
        this.classLoader = classLoader;
    }

    @Override
    public boolean handleMessage(LogicalMessageContext messageContext) {
        try {
            if (directionIsRelevant(messageContext)) {
                LOGGER.fine("Transforming message with: " + xsltResource);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                StreamResult result = new StreamResult(bos);
                XSLTTransform.transform(messageContext.getMessage().getPayload(), result, xsltResource, classLoader);
                // The whole transformed output is held in memory, and the new StreamSource wraps a
                // byte stream that is consumed when read.
                messageContext.getMessage().setPayload(new StreamSource(new ByteArrayInputStream(bos.toByteArray())));
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Message transformation failed", e);
        }
    }

    public boolean handleFault(LogicalMessageContext messageContext) {
        // Sets the context's outbound property to false, a change later handlers also see, then
        // transforms the fault payload as for a normal message.
        messageContext.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, false);
        return handleMessage(messageContext);
    }

    @Override
    public void close(MessageContext messageContext) {

    }

}
