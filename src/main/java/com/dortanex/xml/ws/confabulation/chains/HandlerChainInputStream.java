package com.dortanex.xml.ws.confabulation.chains;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Filter stream invoking logical handlers on the inbound data.
 * 
 *
 */
public class HandlerChainInputStream extends FilterInputStream
{
    /**
     * Constructor taking a collection of handlers and an underlying stream of (SOAP) data to process.
     * 
     * @param in Underlying stream
     * @param handlers Handlers in the chain to be invoked.
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */
    public HandlerChainInputStream(InputStream in, Collection<LogicalHandler> handlers) throws IOException
    {
        // The constructor reads the whole underlying stream and runs the full chain before
        // returning. A handler or transform failure surfaces here as IOException.
        super(in);
        
        // Inbound handlers run in reverse of the given order, so [A, B, C] runs as C, B, A.
        this.handlers.addAll(handlers); // Convert the given structure to a LIFO ordered list - for inbound purposes!
        Collections.reverse(this.handlers);
        
        accumulateFromSource();
    }

    
    /** Constructor taking a list of handlers and an underlying stream of (SOAP) data to process.
     * 
     * @param in Underlying stream
     * @param handlers Handlers in the chain to be invoked.
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */
    public HandlerChainInputStream(InputStream in, LogicalHandler ... handlers) throws IOException
    {
        super(in);
        for (LogicalHandler h : handlers)
        {
            this.handlers.add(h);
        }
        
        Collections.reverse(this.handlers); // Convert the given structure to a LIFO ordered list...
        
        accumulateFromSource();
    }
        

    /*
     * Driver method to process the available XML data via the declared handlers into a resultant stream. Accumulates all information
     * straight from the underlying source data source and transmogrifies it in-memory to an exhausted source data stream/buffer. 
     */
    private void accumulateFromSource() throws IOException
    {
        LOGGER.finer("Accumulating all available data from underlying stream");
        
        // Read in all XML available from the underlying source...
        BufferedInputStream bin = new BufferedInputStream(in);        
        ByteArrayOutputStream initialBuffer = new ByteArrayOutputStream();
        int byteRead;
        // Reads byte by byte to end of stream, so the whole message is held in memory. The
        // underlying stream is not closed here.
        while ((byteRead = bin.read()) != -1)
        {
            initialBuffer.write(byteRead);
        }
        
        // Invoke the handler chain...
        BasicLogicalMessageContext context = new BasicLogicalMessageContext(initialBuffer.toByteArray()); // Middleware independent message context
        // Tells handlers this message is inbound.
        context.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, false); // Invocation of this class is for inbound retrieval

        boolean handlerFailure = false;
        Throwable handlerFailureCause = null;
        
        // A handler that throws is recorded and the loop moves on to the next handler. A false
        // return stops all later handlers.
        for (Handler<LogicalMessageContext> h : handlers)
        {
            try
            {
                // The payload description is built only at FINER, since it calls available() and
                // getNode().
                if (LOGGER.isLoggable(Level.FINER))
                {
                    LOGGER.finer("Invoking handler: " + h + " with " + 
                            ((context.getMessage().getPayload() instanceof StreamSource) ? "StreamSource [" + ((StreamSource)context.getMessage().getPayload()).getInputStream().available() + "]" :
                             ((context.getMessage().getPayload() instanceof DOMSource) ? "DOMSource [" + ((DOMSource)context.getMessage().getPayload()).getNode() + "]" : context.getMessage().getPayload().getClass().getName())));
                }
                
                boolean cont = h.handleMessage(context);
                if (!cont)
                {
                    /*
                     * Reading inbound, so an early FALSE cannot be returned to the source;
                     * the message is passed on in its current state.
                     */
                    
                    LOGGER.fine("Handler requested that chain processing be aborted - returning message in current state");
                    break; 
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Message handler failed (aborting call)", ex);
                handlerFailure = true;
                handlerFailureCause = ex;
            }
        }
        
        // Ask handlers to close
        for (Handler<LogicalMessageContext> h : handlers)
        {
            // Every handler is closed, including any skipped by an early stop. Close failures are
            // only logged, so one cannot prevent the others.
            try
            {
                LOGGER.finest("Closing handler: " + h);
                h.close(context);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "Handler did not close normally: " + ex);    
            }
        }
        
        // Finally, send output to (simulated) downstream
        if (!handlerFailure)
        {
            // Place a readable resultant message into the buffer ready for presentation...
            LOGGER.finer("Placing resultant message in buffer for access by caller");
                    
            // Reached only if no handler threw. The final payload is serialised as-is by an
            // identity transform into memory.
            Source payload = context.getMessage().getPayload();
            ByteArrayOutputStream finalContent = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(finalContent);

            try
            {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // An empty value allows no protocol for external DTDs or stylesheets during the
                // transform.
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                transformerFactory.newTransformer().transform(payload, result);
                // After this, all reads come from this buffer; the wrapped stream is never read
                // again.
                buffer = new ByteArrayInputStream(finalContent.toByteArray());
            }
            catch (Exception ex)
            {
                throw new IOException("Failed to process reply message", ex);
            }
        }
        else
        {
            // Some message handler failure...
            throw new IOException("Failed to process reply message: " + handlerFailureCause.getMessage(), handlerFailureCause);
        }
    }
    
    
    /*-----------------------------------------------------------------------------
     * DELEGATE HANDLING OF ALL FILTER IDIOMS TO THE WRAPPED BUFFER! (Nice.)
     */
    public int read() throws IOException
    {
        // All read-side calls go to the in-memory result, not to the underlying stream.
        return buffer.read();
    }
    
    
    public int read(byte[] b) throws IOException
    {
        return buffer.read(b);
    }
    
    
    public int read(byte[] b, int off, int len) throws IOException
    {
        return buffer.read(b, off, len);
    }
    
    
    public long skip(long n) throws IOException
    {
        return buffer.skip(n);
    }
    
    
    public int available() throws IOException
    {
        return buffer.available();
    }

    
    public void close() throws IOException
    {
        // Closes only the buffer; the underlying stream passed in is left open.
        buffer.close();
    }

    
    public void mark(int readlimit)
    {
        // mark and reset work because the buffer is a byte-array stream.
        buffer.mark(readlimit);
    }
    
    
    public void reset() throws IOException
    {
        buffer.reset();
    }
    
    
    public boolean markSupported()
    {
        return buffer.markSupported();
    }

    
    /**
     * Set only once the chain has run without a handler failure.
     */
    private ByteArrayInputStream buffer; // *** WARNING!!! *** Not output-streamable after creation. Basically does fully-inflated transformation in 
                                         // "accumulateFromSource()", so no lazy copy functionality can be implemented. 
    
    private List<LogicalHandler> handlers = new ArrayList<LogicalHandler>(); // Handlers in LIFO order for inbound chain processing! (see above)
    private static final Logger LOGGER = Logger.getLogger(HandlerChainInputStream.class.getName());  
}
