package com.dortanex.xml.ws.confabulation.chains;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.ws.LogicalMessage;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Message context data structure.
 * 
 *
 */
public class BasicLogicalMessageContext implements LogicalMessageContext
{
    /** Message-based constructor
     * 
     * @param message Message bytes for use by the context.
     */
    public BasicLogicalMessageContext(byte[] message)
    {
        // A null message throws NullPointerException here, before any message is built.
        LOGGER.finer("Created with Message: byte[" + message.length + "]");
        this.message = new BasicLogicalMessage(message);
    }

    
    /** Source-based constructor
     * 
     * @param message Message source for use by the context.
     */    
    public BasicLogicalMessageContext(Source message)
    {
        LOGGER.finer("Created with Message: " + message);
        this.message = new BasicLogicalMessage(message);
    }    
    
        
    /*--------------------
     * BEGIN JAX-WS MessageContext IMPLEMENTATION 
     */

    /**
     * Get the logical message carried by this context
     * 
     * @return The logical message for this context.
     */
    @Override
    public LogicalMessage getMessage()
    {
        return message;
    }


    /**
     * Sets the scope of the given property.
     * 
     * @param name The name of the property to set.
     * @param scope The scope to set on the property.
     */
    @Override
    public void setScope(String name, MessageContext.Scope scope)
    {
        // A scope can only be set on an existing property, so put the property first.
        if (contextData.containsKey(name))
        {
            scopes.put(name, scope);
        }
        else
        {
            throw new IllegalArgumentException("No such property: " + name);
        }        
    }


    /**
     * Returns the scope on the property with the name given.
     * @param name The name of the property being queried.
     * @return The scope of the property with the given name.
     */
    @Override
    public MessageContext.Scope getScope(String name)
    {
        if (contextData.containsKey(name))
        {
            if (scopes.containsKey(name))
            {
                return scopes.get(name);
            }
            else
            {
                // Properties with no explicit scope report HANDLER.
                return MessageContext.Scope.HANDLER; // Default... as per JAX-WS spec.
            }
        }
        else 
        {
            throw new IllegalArgumentException("No such property: " + name);
        }
    }

    /*** END *** (Scopes)   ************************************************************************/
    
    
    /*----------------------
     * BEGIN STANDARD MAP BEHAVIOUR
     */
    
    public int size()
    {
        // Map operations act on the properties only; the scopes table is not touched by them.
        return contextData.size();
    }

    
    public boolean isEmpty()
    {
        return contextData.isEmpty();
    }

    
    public boolean containsKey(Object key)
    {
        return contextData.containsKey(key);
    }

    
    public boolean containsValue(Object value)
    {
        return contextData.containsValue(value);
    }
    
    
    public Object get(Object key)
    {
        return contextData.get(key);
    }
    

    /**
     * A new property gets no scope entry and reports HANDLER until setScope is called.
     */
    public Object put(String key, Object value)
    {
        return contextData.put(key, value);
    }

    
    /**
     * Removing a property leaves any scope recorded for it. A later put of the same name reports
     * that old scope again.
     */
    public Object remove(Object key)
    {
        return contextData.remove(key);
    }

    
    public void putAll(Map<? extends String, ? extends Object> t)
    {
        contextData.putAll(t);
    }

    
    /**
     * Clears the properties; recorded scopes stay in place.
     */
    public void clear()
    {
        contextData.clear();
    }

    
    public Set<String> keySet()
    {
        // The returned views are backed by the property map, so changes through them change the
        // properties.
        return contextData.keySet();    
    }

    
    public Collection<Object> values()
    {
        return contextData.values();
    }

    
    public Set<java.util.Map.Entry<String, Object>> entrySet()
    {
        return contextData.entrySet();
    }
    
    /**
     * END STANDARD MAP BEHAVIOUR
     */    
    
    /**
     * END JAX-WS MessageContext / LogicalMessageContext IMPLEMENTATION
     */
    
    
    /*
     * INTERNAL MEMBERS
     */
    private HashMap<String, Object> contextData = new HashMap<>(); // Generic storage area for data due to the class being threaded through the
                                                                   // system.
    private HashMap<String, MessageContext.Scope> scopes = new HashMap<>(); // Scope cache...
    /**
     * Fixed at construction; handlers change the content through the message's setPayload, not by
     * replacing the message.
     */
    private BasicLogicalMessage message; // Messsage for the context in question...
    
    private static final Logger LOGGER = Logger.getLogger(BasicLogicalMessageContext.class.getName()); 
}
