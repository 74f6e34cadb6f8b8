package com.dortanex.xml.utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility calendar operations for XML. Supports creation of dates offset from the present.
 * 
 *
 */
public class XMLGregorianCalendarUtilities
{
    /**
     * Creates a new XML gregorian calendar value based on the offset in days.
     * 
     * @param daySpread Offset (in days) from present date.
     * @return A calendar object the given offset from the present time.
     */
    public static XMLGregorianCalendar createOffsetDate(int daySpread)
    {
        try
        {
            // The factory is created on first use and reused afterwards.
            if (datatypeFactory == null) // create on first usage
            {
                datatypeFactory = DatatypeFactory.newInstance(); 
            }
            
            // Starts from the current time in the default time zone; the time of day is kept. A
            // negative daySpread moves backwards, and add rolls over month and year boundaries.
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.DATE, daySpread);
            return datatypeFactory.newXMLGregorianCalendar(cal);
        }
        catch (DatatypeConfigurationException e)
        {
            throw new RuntimeException("Error producing XML date", e);
        }
    }
    
        
    /*
     * PRIVATE MEMBERS
     */
    private static DatatypeFactory datatypeFactory;
}
