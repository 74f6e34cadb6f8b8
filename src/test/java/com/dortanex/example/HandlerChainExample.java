package com.dortanex.example;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.chains.HandlerChainInputStream;
import com.dortanex.xml.ws.confabulation.chains.HandlerChainOutputStream;
import com.dortanex.xml.ws.confabulation.handlers.encoding.CompressContent;
import com.dortanex.xml.ws.confabulation.handlers.encoding.DecompressContent;
import com.dortanex.xml.ws.confabulation.handlers.encoding.UnwrapSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.encoding.WrapInSoapEnvelope;
import com.dortanex.xml.ws.confabulation.handlers.logging.LogMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.handler.LogicalHandler;

/**
 * The library's start: sends each XML file named on the command line out through a handler chain
 * (its content compressed and wrapped in a SOAP 1.1 envelope), then reads the result back in
 * through the same chain, which gives the original document again.
 */
public class HandlerChainExample
{
    public static void main(String[] args) throws Exception
    {
        // The outbound stream runs the list in order and the inbound stream in reverse; each
        // handler acts only in its own direction, so one list serves both ways.
        List<LogicalHandler> handlers = Arrays.asList(new LogMessage(Direction.Both), new DecompressContent(), new CompressContent(),
                new WrapInSoapEnvelope("1.1"), new UnwrapSoapEnvelope());

        for (String file : args)
        {
            System.out.println("=== " + file);
            try
            {
                ByteArrayOutputStream sent = new ByteArrayOutputStream();
                try (OutputStream out = new HandlerChainOutputStream(sent, handlers))
                {
                    out.write(Files.readAllBytes(Paths.get(file)));
                }
                System.out.println("Sent:\n" + sent.toString("UTF-8"));

                try (InputStream in = new HandlerChainInputStream(new ByteArrayInputStream(sent.toByteArray()), handlers))
                {
                    System.out.println("Read back:\n" + new String(in.readAllBytes(), "UTF-8"));
                }
            }
            catch (IOException ex)
            {
                System.out.println("Failed: " + ex.getMessage());
            }
        }
    }
}
