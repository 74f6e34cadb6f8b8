/*
 * Tests the stream-based handler chains and the message context they build. Recorder writes each
 * handleMessage call, labelled with its direction, and each close into a shared list, so a test
 * can assert the exact order: an outbound stream runs its handlers in list order when it is
 * closed, an inbound stream runs them in reverse while it is being constructed, and handlers are
 * closed after the pass, even those a stopped chain never ran. TrackedStream records whether the
 * chain closed the underlying stream. The remaining tests cover JAXB payload access and property
 * scopes on BasicLogicalMessageContext.
 */
package com.dortanex.xml.ws.confabulation.chains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.xml.ws.confabulation.handlers.encoding.UnwrapSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.encoding.WrapInSoapEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.Test;

public class ChainsTest
{
    /**
     * Smallest JAXB root type, used to read and set a payload through a JAXBContext.
     */
    @XmlRootElement
    public static class Item
    {
        public String name;
    }

    /** Records its calls; returns the given result from handleMessage, or throws when it is null. */
    static class Recorder implements LogicalHandler<LogicalMessageContext>
    {
        Recorder(String name, Boolean result, List<String> calls)
        {
            this.name = name;
            this.result = result;
            this.calls = calls;
        }

        public boolean handleMessage(LogicalMessageContext context)
        {
            // The label comes from MESSAGE_OUTBOUND_PROPERTY: anything other than Boolean.TRUE, an
            // absent property included, is recorded as in.
            calls.add(name + (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) ? " out" : " in"));
            // The call is recorded before throwing, so the failure tests still see A out in the
            // list.
            if (result == null) throw new IllegalStateException(name + " failed");
            return result;
        }

        public boolean handleFault(LogicalMessageContext context)
        {
            return true;
        }

        public void close(MessageContext context)
        {
            // Close entries show that each handler is closed once the whole chain has finished,
            // after every handleMessage call.
            calls.add("close " + name);
        }

        private final String name;
        private final Boolean result;
        private final List<String> calls;
    }

    /**
     * close only sets a flag, so the written bytes stay readable and a test can still check that
     * the chain closed its target.
     */
    static class TrackedStream extends ByteArrayOutputStream
    {
        boolean closed;

        @Override
        public void close()
        {
            closed = true;
        }
    }

    /**
     * Handlers run when the stream is closed; the finally checks that the underlying stream was
     * closed even when close throws, as in the handler-failure test.
     */
    static TrackedStream send(String xml, LogicalHandler... handlers) throws IOException
    {
        TrackedStream sent = new TrackedStream();
        HandlerChainOutputStream out = new HandlerChainOutputStream(sent, handlers);
        out.write(xml.getBytes("UTF-8"));
        try
        {
            out.close();
        }
        finally
        {
            assertTrue(sent.closed);
        }
        return sent;
    }

    @Test
    public void payloadReadsIntoAndWritesFromJaxbObjects() throws Exception
    {
        JAXBContext jaxb = JAXBContext.newInstance(Item.class);
        BasicLogicalMessageContext context = new BasicLogicalMessageContext("<item><name>tea</name></item>".getBytes("UTF-8"));
        assertEquals("tea", ((Item) context.getMessage().getPayload(jaxb)).name);
        // A second read must give the same value, so reading the payload does not leave the
        // message empty.
        assertEquals("tea", ((Item) context.getMessage().getPayload(jaxb)).name);

        Item item = new Item();
        item.name = "cake";
        // After setPayload with a JAXB object, a later getPayload reads back the new value.
        context.getMessage().setPayload(item, jaxb);
        assertEquals("cake", ((Item) context.getMessage().getPayload(jaxb)).name);
    }

    @Test
    public void propertyScopesDefaultToHandler()
    {
        BasicLogicalMessageContext context = new BasicLogicalMessageContext(new byte[0]);
        context.put("p", 1);
        // A property put without an explicit scope reports HANDLER; setScope on a key that was
        // never put throws IllegalArgumentException.
        assertEquals(MessageContext.Scope.HANDLER, context.getScope("p"));
        context.setScope("p", MessageContext.Scope.APPLICATION);
        assertEquals(MessageContext.Scope.APPLICATION, context.getScope("p"));
        assertThrows(IllegalArgumentException.class, () -> context.setScope("unknown", MessageContext.Scope.APPLICATION));
    }

    @Test
    public void outputStreamRunsHandlersInOrderOnClose() throws Exception
    {
        List<String> calls = new ArrayList<>();
        // WrapInSoapEnvelope between the two recorders shows its effect in the output, and the
        // recorders show A before B, with both closes after both messages.
        TrackedStream sent = send("<a>1</a>", new Recorder("A", true, calls), new WrapInSoapEnvelope("1.1"), new Recorder("B", true, calls));
        assertEquals(Arrays.asList("A out", "B out", "close A", "close B"), calls);
        assertTrue(sent.toString("UTF-8").contains("<soap11:Body><a>1</a></soap11:Body>"));
    }

    @Test
    public void outputStreamSendsWhenAHandlerStopsTheChain() throws Exception
    {
        List<String> calls = new ArrayList<>();
        // When A returns false, B never sees the message, yet both handlers are closed and the
        // document still goes out unchanged.
        TrackedStream sent = send("<a>1</a>", new Recorder("A", false, calls), new Recorder("B", true, calls));
        assertEquals(Arrays.asList("A out", "close A", "close B"), calls);
        assertTrue(sent.toString("UTF-8").endsWith("<a>1</a>"));
    }

    @Test
    public void outputStreamSendsNothingWhenAHandlerFails() throws Exception
    {
        List<String> calls = new ArrayList<>();
        Recorder failing = new Recorder("A", null, calls);
        // A runtime exception thrown by a handler comes out of close as an IOException that
        // carries the handler's message; only A ran and was closed.
        IOException e = assertThrows(IOException.class, () -> send("<a>1</a>", failing));
        assertTrue(e.getMessage().contains("A failed"));
        assertEquals(Arrays.asList("A out", "close A"), calls);
    }

    @Test
    public void outputStreamReportsAFailedCloseOfTheUnderlyingStream() throws Exception
    {
        // With no handlers given, the underlying stream's own failure on close comes out of the
        // chain's close with its message unchanged.
        HandlerChainOutputStream out = new HandlerChainOutputStream(new ByteArrayOutputStream()
            {
                public void close() throws IOException
                {
                    throw new IOException("disk full");
                }
            });
        out.write("<a/>".getBytes());
        assertEquals("disk full", assertThrows(IOException.class, out::close).getMessage());
    }

    @Test
    public void inputStreamRunsHandlersInReverseOrder() throws Exception
    {
        List<String> calls = new ArrayList<>();
        List<LogicalHandler> handlers = Arrays.asList(new Recorder("A", true, calls), new UnwrapSoapEnvelope(), new Recorder("B", true, calls));
        String envelope = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><a>1</a></s:Body></s:Envelope>";
        // The handlers have already run once the constructor returns, in reverse list order (B,
        // then A), and they are closed in that same reverse order.
        HandlerChainInputStream in = new HandlerChainInputStream(new ByteArrayInputStream(envelope.getBytes("UTF-8")), handlers);
        assertEquals(Arrays.asList("B in", "A in", "close B", "close A"), calls);
        // The unwrapped body follows an XML declaration, hence the endsWith check on the closing
        // question mark and bracket.
        assertTrue(new String(in.readAllBytes(), "UTF-8").endsWith("?><a>1</a>"));
    }

    @Test
    public void inputStreamFailsWhenAHandlerFails()
    {
        // A failing handler makes the constructor itself throw IOException, so no stream is ever
        // returned to read.
        IOException e = assertThrows(IOException.class, () -> new HandlerChainInputStream(new ByteArrayInputStream("<a/>".getBytes()), new Recorder("A", null, new ArrayList<>())));
        assertTrue(e.getMessage().contains("A failed"));
    }
}
