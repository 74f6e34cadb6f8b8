/*
 * Logs and escalates SOAP faults for one configured direction. Normal messages pass through
 * handleMessage untouched. When handleFault finds a fault in the SOAP body, it writes the whole
 * message to the log, logs any fault detail at FINE, and throws a RuntimeException carrying the
 * fault string. Card-like digit runs are masked by LogMessage.stripPossibleCardDetails before
 * logging.
 */
package com.dortanex.xml.ws.confabulation.handlers.fault;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xml.ws.confabulation.handlers.logging.LogMessage;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Handler that prints soap faults to the logger and throws a runtime exception when found
 */
public class SoapFaultHandler extends DirectionalHandler<SOAPMessageContext> implements SOAPHandler<SOAPMessageContext> {


    public SoapFaultHandler(Direction direction) {
        super(direction);
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext messageContext) {
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext messageContext) {
        // Faults travelling in a direction this handler was not built for fall through to return
        // true without being inspected.
        if (directionIsRelevant(messageContext)) {
            try {
                SOAPMessage msg = messageContext.getMessage();
                SOAPBody soapBody = msg.getSOAPPart().getEnvelope().getBody();
                SOAPFault soapFault = soapBody.getFault();
                // A fault pass whose body holds no SOAPFault is let through; only a present fault
                // is logged and thrown.
                if (soapFault != null) {
                    printXml(messageContext);
                    if (soapFault.getDetail() != null) {
                        logger.fine("SOAP Fault detail: " + soapFault.getDetail().getValue());
                    }
                    // Throwing here, rather than returning false, turns the fault into a Java
                    // exception whose message is the fault string.
                    throw new RuntimeException(soapFault.getFaultString());
                }
            } catch (SOAPException e) {
                throw new RuntimeException("Failed to extract SOAP body", e);
            }
        }
        // We will have already thrown a runtime exception if we wanted to stop here...
        return true;
    }

    @Override
    public void close(MessageContext messageContext) {

    }

    private void printXml(SOAPMessageContext context) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
            // Serializes the entire SOAP message, envelope included, into a buffer so it can be
            // masked and logged as UTF-8 text.
            context.getMessage().writeTo(bos);
            String msgText = LogMessage.stripPossibleCardDetails(new String(bos.toByteArray(), "UTF-8"));
            // The arrow prefix comes from the context's outbound property: true gives OUT ->,
            // false gives IN <--.
            logger.info((((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue() ? "OUT -> " : "IN <-- ") + msgText + "\n");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static final Logger logger = Logger.getLogger(SoapFaultHandler.class.getName());
}
