package com.dortanex.xslt.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Utility methods for handling javax.xml.transform.Source parameters.
 *
 * <p>Sources are very useful when reading data that enters an unknown format, so they 
 * work great when sampling content but DOMSources work better for burrowing deep into 
 * content.</p>
 *
 * <p>One way to use these utilities is as follows:
 * <ul>
 * <li>Pipe all incoming sources into safelyDuplicate(Source)
 * <br/>StreamSources and SAXSources are read once and given a fresh stream over the 
 * same data, and a new Source of the same kind is returned; DOMSources are copied.</li>
 * <li>Call getMessageContent(Source)
 * <br/>To make it easy to traverse Source content one of the Utility methods you should 
 * use is getMessageContent - call it with your source and it will either give you the 
 * underlying content (if DOMSource) or build it from scratch.  The point is that it is 
 * OK to read the content once but you are screwed if call getInputStream/getReader 
 * twice so we always convert it to DOM (regardless of underlying type) to make it
 * as easy as possible for readers to traverse the content.<br/>
 * <em>Caveat, this results in a copy of the content so don't do this for big messages.</em>
 * </li>
 * <li>Never, ever call getInputStream/getReader on the original source yourself.</li>
 * </ul>
 * </p>
 */
public class SourceUtility {
    /**
     * Duplicate a soon to be previously used Source - provide a new InputStream and 
     * return a new Source that can safely use that InputStream. 
     *
     * <p>The original StreamSource/SAXSource is read fully and then given a new 
     * InputStream over the same data, so it can still be used afterwards. A DOMSource 
     * is copied into a new DOMSource. Returns null for null input.</p>
     */
    public static Source safelyDuplicate(final Source _input) throws UnsupportedSourceType {
        //Now, it looks like a duplicate, but under the hood it is quite different.  We do read the 
        //StreamSource/SAXSource so that we can do things like call getMessageContent(Source) lots of 
        //times without throwing exceptions.
        if(_input == null) return null;
        // Stream and SAX sources are serialized once to bytes; the original and the returned copy
        // then read separate streams over the same array, so each can be consumed independently.
        if(_input instanceof StreamSource) {
            try {
                final StreamSource streamSource = (StreamSource)_input;
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final StreamResult tempResult = new StreamResult(bos);
                //Dump original source to a bytearrayoutputstream so we can now copy back to the original
                //StreamSource.
                XSLTTransform.transform(_input, tempResult, null, null);
                final byte[] data = bos.toByteArray();
                // Resetting the original's stream lets callers keep using it after the transform
                // above consumed it.
                streamSource.setInputStream(new ByteArrayInputStream(data));         
                return new StreamSource(new ByteArrayInputStream(data));
            }
            catch(final Exception e) {
                // Transform failures are rethrown unchecked; only an unknown Source type raises
                // the checked UnsupportedSourceType.
                throw new RuntimeException("Failed to duplicate StreamSource", e);
            }
        }
        else if(_input instanceof DOMSource) {
            try {
                final DOMResult result = new DOMResult();
                // An identity transform into a DOMResult builds a new tree, so edits to the copy
                // do not reach the original node.
                XSLTTransform.transform(_input, result, null, null);
                return new DOMSource(result.getNode());
            }
            catch(final Exception e) {
                throw new RuntimeException("Failed to duplicate DOMSource", e);
            }
        }
        else if(_input instanceof SAXSource) {
            try {
                final SAXSource saxSource = (SAXSource)_input;
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final StreamResult tempResult = new StreamResult(bos);
                //Dump original source to a bytearrayoutputstream so we can now copy back to the original
                //SAXSource.
                XSLTTransform.transform(_input, tempResult, null, null);
                final byte[] data = bos.toByteArray();
                // Only the InputSource is replaced; any XMLReader already set on the original is
                // kept.
                saxSource.setInputSource(new InputSource(new ByteArrayInputStream(data)));          
                return new SAXSource(new InputSource(new ByteArrayInputStream(data)));
            }
            catch(final Exception e) {
                throw new RuntimeException("Failed to duplicate SAXSource", e);
            }
        }
        else {
            throw new UnsupportedSourceType(_input.getClass(), StreamSource.class, DOMSource.class, SAXSource.class);
        }
    }

    
    /**
     * Returns the document element for a Document and the node itself for an Element. For a
     * DOMSource the live node is returned, not a copy. Other sources are parsed, which consumes
     * their input, so duplicate them first if they are read again.
     */
    public static org.w3c.dom.Element getMessageContent(final Source _source) {
        if(_source instanceof DOMSource) {
            final Node n = ((DOMSource)_source).getNode();
            if(n instanceof Document) return ((Document)n).getDocumentElement();
            else if(n instanceof Element) return (Element)n;
            else throw new RuntimeException("Provided DOMSource did not contain Document or Element");
        }
        else {
            try {
                final DOMResult result = new DOMResult();
                XSLTTransform.transform(_source, result, null, null);
                final Node n = result.getNode();
                if(n instanceof Document) return ((Document)n).getDocumentElement();
                else if(n instanceof org.w3c.dom.Element) return (org.w3c.dom.Element)n;
                else throw new RuntimeException("Parsed message did not contain Document or Element");
            }
            catch(final Exception e) {
               // Every failure here, including the "did not contain Document or Element" case
               // above, is rewrapped with this message.
               throw new RuntimeException("Failed to parse message as XML", e);
            }
        }
    }
}
