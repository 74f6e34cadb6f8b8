/*
 * Runs the SOAP handlers in a real JAX-WS exchange: a Provider endpoint is published once for the
 * class on a free local port, and each test builds a Dispatch client with its own handler chain
 * and sends a one-element SOAP 1.1 message. Shop echoes the request, or answers with a fault whose
 * text holds a card number, so the tests can check logging with masking, SoapFaultHandler turning
 * a fault into an exception, and WrapInSoapEnvelope letting a fault through. JUnit makes a new
 * instance for each test, so each test starts with fresh, empty capture lists.
 */
package com.dortanex.xml.ws.confabulation.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.encoding.WrapInSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.fault.SoapFaultHandler;
import com.dortanex.xml.ws.confabulation.handlers.logging.LogMessage;
import com.dortanex.xml.ws.confabulation.handlers.logging.LogSoapMessage;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP handlers on a Dispatch client in the JAX-WS runtime, calling a service published on this machine.
 */
public class SoapHandlersTest
{
    /** Answers a request with itself, or with a fault when its body holds a decline element. */
    @WebServiceProvider
    @ServiceMode(Service.Mode.MESSAGE)
    public static class Shop implements Provider<SOAPMessage>
    {
        public SOAPMessage invoke(SOAPMessage request)
        {
            try
            {
                // A plain tag name matches the element that call adds, which has no namespace.
                if (request.getSOAPBody().getElementsByTagName("decline").getLength() > 0)
                {
                    // The fault goes into the request's own body with a SOAP 1.1 Client code, and
                    // is thrown as a SOAPFaultException so the runtime replies with it.
                    SOAPFault fault = request.getSOAPBody().addFault();
                    fault.setFaultString("Card 4111111111111111 declined");
                    fault.setFaultCode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"));
                    throw new SOAPFaultException(fault);
                }
                return request;
            }
            catch (SOAPException e)
            {
                // invoke cannot throw checked exceptions, so a SOAPException is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    static Endpoint endpoint;
    static String address;
    final Logger logger = Logger.getLogger("test.soap");
    final List<String> lines = HandlersTest.capture(logger);
    final List<String> faultLines = HandlersTest.capture(Logger.getLogger(SoapFaultHandler.class.getName()));

    @BeforeClass
    public static void publish() throws Exception
    {
        // Port 0 asks the system for a free port; the socket is closed before publishing so the
        // endpoint can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            address = "http://127.0.0.1:" + socket.getLocalPort() + "/shop";
        }
        endpoint = Endpoint.publish(address, new Shop());
    }

    @AfterClass
    public static void stop()
    {
        endpoint.stop();
    }

    SOAPMessage call(String element, String text, Handler... handlers) throws Exception
    {
        QName port = new QName("urn:shop", "ShopPort");
        Service service = Service.create(new QName("urn:shop", "Shop"));
        service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, address);
        Dispatch<SOAPMessage> dispatch = service.createDispatch(port, SOAPMessage.class, Service.Mode.MESSAGE);
        // The runtime runs this list in order outbound and in reverse inbound.
        dispatch.getBinding().setHandlerChain(Arrays.asList(handlers));

        SOAPMessage request = MessageFactory.newInstance().createMessage();
        // addChildElement with only a local name gives an unqualified element holding the text.
        request.getSOAPBody().addChildElement(element).addTextNode(text);
        return dispatch.invoke(request);
    }

    @Test
    public void requestAndReplyAreLoggedWithCardsMasked() throws Exception
    {
        call("pay", "4111111111111111", new LogSoapMessage(Direction.Both, "shop", logger), new SoapFaultHandler(Direction.Inbound));
        // One line for the request and one for the reply, each with the SOAP logger's own labels,
        // which differ from those LogMessage uses.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("OUT shop -> ") && lines.get(0).contains("<pay>********1111****</pay>"));
        assertTrue(lines.get(1), lines.get(1).startsWith("IN shop <-- ") && lines.get(1).contains("<pay>********1111****</pay>"));
        // A normal reply leaves the fault handler's logger silent.
        assertTrue(faultLines.isEmpty());
    }

    @Test
    public void faultReplyIsLoggedAndThrown() throws Exception
    {
        // Without the handler the runtime would throw a SOAPFaultException of its own.
        WebServiceException e = assertThrows(WebServiceException.class, () -> call("decline", "", new LogSoapMessage(Direction.Both, "shop", logger), new SoapFaultHandler(Direction.Inbound)));
        // SoapFaultHandler replaces the fault with a plain RuntimeException that carries the
        // unmasked fault string, and this reaches the caller as the cause of a
        // WebServiceException.
        assertEquals(RuntimeException.class, e.getCause().getClass());
        assertEquals("Card 4111111111111111 declined", e.getCause().getMessage());
        assertEquals(1, faultLines.size());
        // The fault handler logs under its own class logger, with the card masked.
        assertTrue(faultLines.get(0).startsWith("IN <-- ") && faultLines.get(0).contains("Card ********1111**** declined"));
    }

    @Test
    public void faultPassesThroughWrapInSoapEnvelopeToLaterHandlers() throws Exception
    {
        // Inbound, the runtime runs the list in reverse: the wrapper sees the fault first.
        assertThrows(SOAPFaultException.class, () -> call("decline", "", new LogMessage(Direction.Inbound, "shop", logger), new WrapInSoapEnvelope(Direction.Inbound, "1.1")));
        // The logical LogMessage still sees the fault and logs its masked text, and the
        // SOAPFaultException still reaches the caller.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("Card ********1111**** declined"));
    }
}
