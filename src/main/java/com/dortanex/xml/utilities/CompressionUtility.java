package com.dortanex.xml.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * Utility class used to compress strings down to a suitable size for transport via e.g. Web Services (gzip, then base 64 encoded).
 * 
 *
 */
public class CompressionUtility
{
    /**
     * Compresses the string passed in.
     * 
     * @param data The data to be compressed.
     * @return The compressed data.
     */
    public static String compressString(String data)
    {
        // The output is base64 text of gzip bytes of the UTF-8 string, and only uncompressString
        // reverses it. A null data throws NullPointerException, which is not wrapped.
        try 
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedOutputStream bufos = new BufferedOutputStream(new GZIPOutputStream(bos));

            bufos.write(data.getBytes("utf-8"));
            try
            {
                // Closing the buffered stream flushes it and closes the GZIP stream, which writes
                // the gzip trailer. Calling toByteArray before this would give a truncated stream.
                bufos.close();
                bos.close();
            }
            catch (Exception ex)
            {
                /* ignored */
            }
    
            return DatatypeConverter.printBase64Binary(bos.toByteArray()); 
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to encode string", e);
        }
    }
    
    
    /**
     * De-compress a string previously compressed with {@link #compressString(String)}.
     * 
     * @param data The compressed data to be "inflated".
     * @return The de-compressed data.
     */
    public static String uncompressString(String data)
    {
        try
        {
            byte[] compressedData = DatatypeConverter.parseBase64Binary(data);
            // The 100000 is the inflater's input buffer size in bytes. Input that is not in gzip
            // format raises an IOException, which is rethrown unchecked.
            InputStream in = new BufferedInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(compressedData), 100000));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                int b = in.read();
                while (b != -1)
                {
                    out.write(b);
                    b = in.read();
                }
            }
            finally
            {
                in.close();
            }

            // Decoded as UTF-8 to match the encoding in compressString.
            return new String(out.toByteArray(), "utf-8");
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to decode compressed string", e);
        }        
    }
}
