package com.dortanex.uri.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class which can transform a given unique INVOICE identifier to one
 * which can act as a receipt number for the given invoice.
 * 
 * 
 */

public class ReceiptNumberGenerator
{
    /**
     * Attempts to infer what the receipt identifier was based on naming
     * conventions in the invoice identifier.
     * 
     * @param invoiceIdentifier The previously-generated invoice
     *            identifier/number.
     * @return The inferred receipt identifier/number.
     */
    public static String generateReceiptNumber(String invoiceIdentifier)
    {
        // A null invoiceIdentifier matches nothing and goes to the fallback.
        Matcher matcher = pattern.matcher(invoiceIdentifier != null ? invoiceIdentifier : "");
        if (matcher.matches())
        {
            // The greedy first group takes everything up to the last "/invoice/" that is followed
            // by exactly two slash-free segments. For example, "svc/invoice/A1/17" gives
            // "svc/receipt/A1/17".
            return matcher.group(1) + "/receipt/" + matcher.group(2) + "/" + matcher.group(3);
        }
        else 
        {
            return generateReceiptNumberForUnknownInvoice(invoiceIdentifier);
        }
        
    }
    
    
    /**
     * The fixed prefix makes the result longer than the invoice identifier, so the two can never
     * be equal.
     */
    private static String generateReceiptNumberForUnknownInvoice(String invoiceIdentifier)
    {
        /*
         * If not recognized as an internally-generated invoice number... at
         * least generate a receipt number that will be different to the
         * invoice. Without an invoice identifier, the receipt number is
         * based on the epoch.
         */
        return "http://www.unknown.co.za/receipt/" + (invoiceIdentifier != null ? invoiceIdentifier
                 : System.currentTimeMillis() + "/" + System.currentTimeMillis());        
    }   
    
    
    // PRIVATE STATIC MEMBERS    
    private static Pattern pattern = Pattern.compile("(.+)/invoice/([^/]+)/([^/]+)");
}
