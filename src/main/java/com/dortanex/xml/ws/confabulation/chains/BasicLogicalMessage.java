package com.dortanex.xml.ws.confabulation.chains;

import com.dortanex.xslt.utilities.SourceUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.LogicalMessage;

/**
 * Logical message representation.
 * 
 *
 */
public class BasicLogicalMessage implements LogicalMessage
{
    /** 
     * Source-based constructor.
     *  
     * @param payload The SOAP message payload.
     */
    public BasicLogicalMessage(Source payload)
    {
        // The source is stored as given, without reading or copying it.
        LOGGER.finer("Created with payload: " + payload);
        setPayload(payload);
    }

    
    /** 
     * Raw byte array based constructor.
     *  
     * @param payload The SOAP message payload as a raw byte array.
     */    
    public BasicLogicalMessage(byte[] payload)
    {
        // A null payload throws NullPointerException. The resulting stream source can be read only
        // once.
        this(new StreamSource(new ByteArrayInputStream(payload)));
        LOGGER.finer("Created with payload: byte[" + payload.length + "]");
    }

    
    /*---------------------------------------------------------------------------------------------------
     * BEGIN JAX-WS LOGICAL MESSAGE IMPLEMENTATION
     */ 
    
    /**
     * Returns the source of any payload for this message.
     * 
     * @return Source of the payload for this message.
     */
    @Override
    public Source getPayload()
    {
        return payload;
    }


    /**
     * Sets the source payload for this message.
     * 
     * @param source The source to set as the payload.
     */
   @Override
    public void setPayload(Source source)
    {
        payload = source;
    }


    /**
     * Returns the source as an object of the given type.
     * 
     * @param context JAXB context to use to unmarshall the payload.
     * @return Object representation of the implementation's data as a JAXB data object.
     */
    @Override
    public Object getPayload(JAXBContext context)
    {
        try
        {
            // A duplicate is unmarshalled, so a stream-based payload stays readable.
            return context.createUnmarshaller().unmarshal(SourceUtility.safelyDuplicate(payload));
        }
        catch (Exception e)
        {
            // Every failure, checked or not, surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e); // TODO: fix (proper error reporting via SOAPFaults, JAXRPCExceptions, or some other option)
        }
    }


    /**
     * Sets the source as an object of the given type.
     * 
     * @param payload Object to use as the payload to set on the message.
     * @param context JAXB context to use to marshall the payload object.
     */
    @Override
    public void setPayload(Object payload, JAXBContext context)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Marshalled fully into memory first. The payload is then replaced with a fresh stream
            // over those bytes, which can be read once.
            context.createMarshaller().marshal(payload, bos);
            
            setPayload(new StreamSource(new ByteArrayInputStream(bos.toByteArray())));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e); // TODO: fix (ie, proper error reporting via SOAPFaults, JAXRPCExceptions, or some other option) 
        }
    }
    
    /*---------------------------------------------------------------------------------------------------
     * END JAX-WS LOGICAL MESSAGE IMPLEMENTATION
     */
    
    
    private Source payload; // Payload for the message (note: soap header not included)    
    private static final Logger LOGGER = Logger.getLogger(BasicLogicalMessage.class.getName()); 
}
