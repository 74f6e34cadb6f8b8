/*
 * Logs the payloads of logical JAX-WS messages and offers static log methods that callers can use
 * directly. Every log path ends in the four-argument String overload, which masks card-like digit
 * runs and writes one INFO line with a direction arrow and an optional label. Source payloads are
 * duplicated before being read, then rendered to text either by reading a stream or through
 * XSLTTransform. Arbitrary objects are rendered as DOM nodes or through JAXB.
 */
package com.dortanex.xml.ws.confabulation.handlers.logging;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xslt.utilities.SourceUtility;
import com.dortanex.xslt.utilities.UnsupportedSourceType;
import com.dortanex.xslt.utilities.XSLTTransform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;

public class LogMessage extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext> {

    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    /**
     * Static and replaceable by the three-argument constructor. A logger passed to one instance
     * therefore becomes the logger for every LogMessage and for the static overloads that take
     * none.
     */
    private static Logger logger = Logger.getLogger("com.dortanex.integration.supplier.messages");

    /**
     * Matches a run of 14 to 16 digits with at least one non-digit before it and exactly one
     * non-digit after it. The groups split the run into 6 to 8 leading digits, 4 middle digits and
     * 4 trailing digits.
     */
    private static Pattern cardPattern = Pattern.compile("([^\\d]+)(\\d{6,8})(\\d{4})(\\d{4})([^\\d])");

    private String label = null;

    public LogMessage() {
        this(Direction.Both);
    }

    public LogMessage(Direction direction) {
        this(direction, "");
    }

    public LogMessage(Direction direction, String label) {
        super(direction);
        this.label = label;
    }

    public LogMessage(Direction direction, String label, Logger logger) {
        super(direction);
        this.label = label;
        LogMessage.logger = logger;
    }

    @Override
    public boolean handleMessage(LogicalMessageContext messageContext) {
        try {
            // The level is checked first so that payload duplication and rendering are skipped
            // when INFO output would be discarded.
            if (logger.isLoggable(Level.INFO)) {
                if (directionIsRelevant(messageContext)) {
                    Source msgData = messageContext.getMessage().getPayload();
                    log(getDirection(messageContext), msgData, label, logger);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a logging problem never stops the message.
            logger.log(Level.SEVERE, "Failed to log message: " + e, e);
        }
        return true;
    }


    public static void log(final Direction direction, final Source msgData, final String label) throws UnsupportedSourceType {
        log(direction, msgData, label, logger);
    }

    public static void log(final Direction direction, final Source msgData, final String label, Logger logger) throws UnsupportedSourceType {
        //We need to make a duplicate copy as anything in this handler must not permanently consume the source
        log(direction, renderToString(SourceUtility.safelyDuplicate(msgData)), label, logger);
    }

    public static void log(Direction direction, String msgData, String label) {
        log(direction, msgData, label, logger);
    }

    public static void log(Direction direction, String msgData, String label, Logger logger) {
        String msgText = stripPossibleCardDetails(msgData);
        // The prefix is OUT -> for Outbound, IN  <- for Inbound, and ??? -- for any other value,
        // including null. A non-empty label is added in brackets; for example, Outbound with label
        // order gives OUT -> [order] followed by the masked text.
        logger.info((Direction.Outbound.equals(direction) ? "OUT ->" : Direction.Inbound.equals(direction) ? "IN  <-" : "??? --")
                + (label != null && label.length() > 0 ? " [" + label + "]" : "") + " "
                + msgText + "\n");
    }


    public static void log(Direction direction, Object o, JAXBContext ctx, String label) {
        log(direction, o, ctx, label, logger);
    }

    public static void log(Direction direction, Object o, JAXBContext ctx, String label, Logger logger) {
        try {
            // Rendering errors surface from renderToString as a RuntimeException and are logged at
            // SEVERE here instead of reaching the caller.
            log(direction, renderToString(o, ctx, logger), label, logger);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to log message: " + e.getMessage(), e);
        }
    }

    private static String renderToString(Object o, JAXBContext ctx, Logger logger) {
        try {
            if (o == null) {
                return "(no message)";
            }
            // The Node check runs before the context check, so a DOM node is serialized with the
            // LS serializer even when a JAXBContext is supplied.
            if (o instanceof Node) {
                logger.finer("Rendering Node to String");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                DocumentBuilder parser = factory.newDocumentBuilder();
                DOMImplementationLS domImplementationLS = (DOMImplementationLS) parser.getDOMImplementation();
                return domImplementationLS.createLSSerializer().writeToString((Node) o);
            } else if (ctx != null) {
                logger.finer("Rendering Object to String via JAXB");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ctx.createMarshaller().marshal(o, bos);
                return new String(bos.toByteArray(), "UTF-8");
            } else {
                logger.warning("Object cannot be rendered to string: " + o + " (provided context: " + ctx + ")");
                return "??? (message not renderable)";
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to render " + o + ", " + ctx + " to string", e);
        }
    }

    @Override
    public boolean handleFault(LogicalMessageContext messageContext) {
        // Faults are logged exactly like normal messages.
        return handleMessage(messageContext);
    }

    private static String renderToString(Source msgData) {
        // Stream sources are read line by line through a reader using the platform default
        // charset. Each line is given a trailing newline, so original line endings become plain
        // newlines.
        if (msgData instanceof StreamSource) {
            try {
                String msg = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(((StreamSource) msgData).getInputStream()));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    msg += line + "\n";
                }
                return msg;
            } catch (IOException e) {
                throw new RuntimeException("I/O error occurred obtaining contents of message", e);
            }
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
                // Other source kinds are written through XSLTTransform with null stylesheet and
                // class loader arguments, and the result is decoded as UTF-8.
                XSLTTransform.transform(msgData, new StreamResult(bos), null, null);
                return new String(bos.toByteArray(), "UTF-8");
            } catch (Exception e) {
                throw new RuntimeException("Failed to render XML message as String", e);
            }
        }
    }

    /**
     * Masks the leading and trailing digit groups of each match and keeps the middle four; null
     * input returns null. Example: in x1234567890123456y the greedy leading group takes 12345678,
     * the middle is 9012 and the trailing is 3456, giving x********9012****y.
     */
    public static String stripPossibleCardDetails(String s) {
        if (s != null) {
            Matcher m = cardPattern.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String leader = m.group(1);
                String leadingDigits = m.group(2);
                String middleDigits = m.group(3);
                String trailingDigits = m.group(4);
                String trailer = m.group(5);
                String blankedOutCard = leader +
                        leadingDigits.replaceAll(".", "*") +
                        middleDigits +
                        trailingDigits.replaceAll(".", "*") +
                        trailer;
                // quoteReplacement makes the replacement literal, so a $ or backslash in the
                // surrounding text is not read as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(blankedOutCard));
            }
            // Copies the text after the last match, or the whole input when nothing matched.
            m.appendTail(sb);
            return sb.toString();
        } else {
            return null;
        }
    }

    @Override
    public void close(MessageContext messageContext) {
        //Nothing needs to happen!
    }

}
