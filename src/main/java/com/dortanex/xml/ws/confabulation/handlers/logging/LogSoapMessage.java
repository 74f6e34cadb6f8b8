/*
 * Logs whole SOAP messages, envelope and headers included, for one direction, masking card-like
 * digit runs with LogMessage.stripPossibleCardDetails. Unlike LogMessage, the logger and label
 * belong to each instance. A failure while serializing is rethrown as a RuntimeException rather
 * than swallowed.
 */
package com.dortanex.xml.ws.confabulation.handlers.logging;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class LogSoapMessage extends DirectionalHandler<SOAPMessageContext> implements SOAPHandler<SOAPMessageContext> {

    /**
     * Defaults to empty, which still leaves both surrounding spaces in the prefix, giving OUT  ->
     * for outbound messages.
     */
    private String label = "";

    private Logger logger = Logger.getLogger("com.dortanex.integration.supplier.messages");

    public LogSoapMessage(Direction direction) {
        super(direction);
    }

    public LogSoapMessage(Direction direction, String label) {
        this(direction);
        this.label = label;
    }

    public LogSoapMessage(Direction direction, String label, Logger logger) {
        this(direction, label);
        this.logger = logger;
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext ctx) {
        try {
            // Checking the level first avoids serializing the message when INFO is disabled.
            if (logger.isLoggable(Level.INFO)) {
                if (directionIsRelevant(ctx)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
                    ctx.getMessage().writeTo(bos);
                    String msgText = LogMessage.stripPossibleCardDetails(new String(bos.toByteArray(), "UTF-8"));
                    // The direction shown comes from the context's outbound property, not from the
                    // configured Direction.
                    logger.info((((Boolean) ctx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue() ? "OUT " + label + " -> " : "IN " + label + " <-- ") + msgText + "\n");
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to add SOAP header: " + ex, ex);
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext ctx) {
        // Faults are logged exactly like normal messages.
        return handleMessage(ctx);
    }

    @Override
    public void close(MessageContext ctx) {
        //Nothing to do, nothing saved
    }

}
