package com.dortanex.xml.ws.confabulation;

/**
 * Which direction(s) a handler should be invoked on.
 * 
 *
 */
public enum Direction
{
    /** Outbound (from client)
     *  
     */
    Outbound, 
    /** Inbound (from service)
     *  
     */
    Inbound, 
    /** Both inbound and outbound invocations
     *  
     */
    Both
}
