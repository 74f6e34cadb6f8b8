/*
 * Checks how ReceiptNumberGenerator.generateReceiptNumber turns an invoice identifier into a
 * receipt identifier: a full identifier with an invoice segment becomes the same identifier with a
 * receipt segment, while a bare path or null gets a fixed unknown-receipt form.
 */
package com.dortanex.uri.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReceiptNumberGeneratorTest
{
    @Test
    public void invoiceIdentifierGivesTheMatchingReceipt()
    {
        // Only the invoice segment changes; the host, the service path and the trailing A1/17 are
        // kept.
        assertEquals("http://shop.example/svc/receipt/A1/17", ReceiptNumberGenerator.generateReceiptNumber("http://shop.example/svc/invoice/A1/17"));
    }

    @Test
    public void otherIdentifiersGiveTheUnknownReceiptForm()
    {
        // The whole bare path is appended after the receipt segment of the fixed form.
        assertEquals("http://www.unknown.co.za/receipt/svc/invoice/A1", ReceiptNumberGenerator.generateReceiptNumber("svc/invoice/A1"));
        // Without an identifier the receipt is built from the epoch.
        assertTrue(ReceiptNumberGenerator.generateReceiptNumber(null).matches("http://www\\.unknown\\.co\\.za/receipt/\\d+/\\d+"));
    }
}
