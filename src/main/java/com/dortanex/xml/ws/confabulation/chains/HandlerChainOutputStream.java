package com.dortanex.xml.ws.confabulation.chains;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Filter stream invoking logical handlers on the outbound data.
 * 
 *
 */
public class HandlerChainOutputStream extends FilterOutputStream
{
    /**
     * Constructor taking a list of handlers and an underlying stream to send the result to.
     * 
     * @param out Stream to send the handler processed output to.
     * @param handlers List of implemented handlers.
     */
    public HandlerChainOutputStream(OutputStream out, Collection<LogicalHandler> handlers)
    {
        // Outbound handlers run in the given order. The input stream runs them in reverse.
        super(out);
        this.handlers.addAll(handlers);
        
        LOGGER.finer("HandlerChainOutputStream created with: " + this.handlers);
    }

    
    /**
     * Constructor taking a list of handlers and an underlying stream to send the result to.
     * 
     * @param out Stream to send the handler processed output to.
     * @param handlers List of implemented handlers.
     */    
    public HandlerChainOutputStream(OutputStream out, LogicalHandler ... handlers)
    {
        super(out);
        for (LogicalHandler h : handlers)
        {
            this.handlers.add(h);
        }
        
        LOGGER.finer("HandlerChainOutputStream created with: " + this.handlers);        
    }


    /**
     * Accumulates the data to the internal buffer.
     * 
     * @param b The byte to be written.
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */
    @Override
    public void write(int b) throws IOException // slow-ish - byte-based
    {
        // Nothing reaches the underlying stream before close; all written data is held in memory.
        buffer.write(b);
    }
    

    /**
     * Accumulates the data to the internal buffer.
     * 
     * @param b The bytes to be written.
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */
    @Override
    public void write(byte[] b) throws IOException
    {
        buffer.write(b);
    }

    
    /**
     * Accumulates the data to the internal buffer.
     * 
     * @param b The bytes to be written.
     * @param off Offset of the first byte to be written.
     * @param len Number of bytes to be written.
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */    
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        buffer.write(b, off, len);
    }

    
    /**
     * Flushes the internal buffer; nothing is sent to the underlying stream until close.
     * 
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */      
    @Override
    public void flush() throws IOException
    {
        // Does not push anything to the underlying stream.
        buffer.flush();
    }


    /**
     * Runs the handler chain over the accumulated bytes, pushes the result through to the underlying stream and closes it.
     * 
     * @throws IOException IO failures propagated (usually via directly underlying stream)
     */    
    @Override
    public void close() throws IOException
    {
        if (!closed)
        {
            // Set before the handlers run, so a repeat close only logs a warning. This applies
            // even if the first close failed.
            closed = true;
            boolean sent = false;
            try
            {
                LOGGER.finer("Stream closed, invoking handler chain before sending output to destination");
                
                // The whole accumulated output becomes a single message.
                BasicLogicalMessageContext context = new BasicLogicalMessageContext(buffer.toByteArray()); // Context to take the accumulated output stream
                
                // Tells handlers this message is outbound.
                context.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, true); // Invocation of this class is for OUTBOUND
                boolean handlerFailure = false;
                Throwable handlerFailureCause = null;
                
                // A handler that throws is recorded and later handlers still run. A false return
                // stops all later handlers.
                for (Handler<LogicalMessageContext> h : handlers)
                {
                    try
                    {
                        LOGGER.finest("Invoking handler: " + h);
                        
                        boolean cont = h.handleMessage(context);
                        if (!cont)
                        {
                            /* 
                             * Remaining handlers are skipped; the message is sent in its current state.
                             */
                            
                            LOGGER.fine("Handler " + h + " requested that chain processing be aborted - sending message in current state");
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
                    // Every handler is closed, including any skipped by an early stop. Close
                    // failures are only logged.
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
                                       
                // Finally, send output to downstream
                if (!handlerFailure)
                {
                    LOGGER.finer("Sending processed message to underlying stream");

                    // This is the payload as left by the last handler that ran.
                    Source payload = context.getMessage().getPayload(); // Use LogicalMessage interface to get the processed payload
                    StreamResult result = new StreamResult(out);

                    try
                    {
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        // An empty value allows no protocol for external DTDs or stylesheets
                        // during the transform.
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                        // The result is written straight to the underlying stream, not buffered
                        // first.
                        transformerFactory.newTransformer().transform(payload, result);
                        sent = true;
                    }
                    catch (Exception ex)
                    {
                        throw new IOException("Failed to send message to underlying stream", ex);
                    }                
                }
                else
                {
                    // Some message handler failure...
                    throw new IOException("Message handler failed (message not sent): " + handlerFailureCause.getMessage(), handlerFailureCause);
                }
            }
            finally
            {
                try
                {
                    // The underlying stream is closed whether sending succeeded or failed. A close
                    // failure is raised only after a successful send, so any earlier IOException
                    // still propagates.
                    out.close(); // Just in case... 
                }
                catch (Exception ex)
                {
                    if (sent) throw ex;
                }
            }
        }
        else
        {
            LOGGER.warning("Request to close already-closed stream");
        }
    }


    /*
     * BACKING DATA FOR I/O BEHAVIOR
     */
    private boolean closed = false; // Has this class been closed?
    /**
     * An initial capacity of 100000 bytes; the buffer grows as needed.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(100000);
    private List<LogicalHandler> handlers = new ArrayList<LogicalHandler>();
    private static final Logger LOGGER = Logger.getLogger(HandlerChainOutputStream.class.getName());
}
