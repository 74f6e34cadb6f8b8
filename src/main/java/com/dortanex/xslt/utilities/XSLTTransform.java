package com.dortanex.xslt.utilities;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XSLTTransform {
   private static TransformerFactory factory;

   public static void transform(final Source input, final Result output, final String xsltResource, final ClassLoader xsltClassLoader) throws SAXParseException
   {
      transform(input, output, xsltResource, xsltClassLoader, null);
   }

   /**
    * Performs an XSLT transformation
    *
    * @param input               The input to be translated
    * @param output              The result of the translation
    * @param xsltResource        The name of the XSLT, or null for an identity copy
    * @param xsltClassLoader     The class loader (the context class loader is used if null)
    * @param parameters          XSLT parameters - map of parameter names to values
    */
   public static void transform(final Source input, final Result output, final String xsltResource, final ClassLoader xsltClassLoader, final Map<String, Object> parameters) throws SAXParseException {
      log.fine("Transforming from " + input + " to " + output + " using XSLT " + xsltResource + " loaded from " + xsltClassLoader);
      try {        
         // Stream and SAX input is re-wrapped with external entity and external DTD loading turned
         // off before parsing; DOM and other sources pass through unchanged.
         final Source source = withoutExternalEntities(input);
         // With no stylesheet the transformer is an identity copy from input to output.
         if(xsltResource == null) getTransformerFactory().newTransformer().transform(source, output);
         else {
            // The stylesheet is compiled on every call; no Templates object is cached.
            final Templates xslt = getXSLT(xsltResource, xsltClassLoader != null ? xsltClassLoader : Thread.currentThread().getContextClassLoader());
            final Transformer transformer = xslt.newTransformer();
            // A null map simply means no parameters are set.
            if(parameters != null) {
               for(final Map.Entry<String, Object> entry : parameters.entrySet()) {
                  transformer.setParameter(entry.getKey(), entry.getValue());
               }
            }
            transformer.transform(source, output);
         }
      }
      catch (final Exception e) {
         // Every failure leaves as a RuntimeException, so the declared SAXParseException is never
         // thrown from here.
         throw new RuntimeException("XSLT Transformation failed", e);
      }
   }

   private static Source withoutExternalEntities(final Source input) throws SAXException, ParserConfigurationException {
      final InputSource inputSource;
      XMLReader reader = null;
      if(input instanceof StreamSource) {
         // The InputSource takes over the stream, reader and system id of the StreamSource.
         inputSource = SAXSource.sourceToInputSource(input);
      }
      else if(input instanceof SAXSource) {
         inputSource = ((SAXSource)input).getInputSource();
         // A caller-supplied XMLReader is reused, and the same features are turned off on it.
         reader = ((SAXSource)input).getXMLReader();
      }
      else return input;
      if(reader == null) {
         // Readers created here are namespace-aware, as XSLT processing of namespaced input needs.
         final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
         parserFactory.setNamespaceAware(true);
         reader = parserFactory.newSAXParser().getXMLReader();
      }
      disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
      disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      final SAXSource saxSource = new SAXSource(reader, inputSource);
      // Keeps the system id so relative references in the document still resolve against it.
      if(input.getSystemId() != null) saxSource.setSystemId(input.getSystemId());
      return saxSource;
   }

   /**
    * A parser that does not know a feature is logged and skipped rather than failing the
    * transform; that feature then keeps the parser's default.
    */
   private static void disableFeature(final XMLReader reader, final String feature) {
      try {
         reader.setFeature(feature, false);
      }
      catch (final SAXNotRecognizedException | SAXNotSupportedException e) {
         log.finer("XML reader does not support feature " + feature);
      }
   }

   /**
    * Transforms an XML string with the given XSLT resource.
    *
    * @param inputXML
    * @param xsltResource
    */
    @Deprecated
   public static String transform(final String inputXML, final String xsltResource) throws SAXParseException {
      final Source inputDocument = new StreamSource(new StringReader(inputXML));
      // Written as characters, so the result needs no decoding whatever the output encoding.
      final StringWriter out = new StringWriter();
      final Result result = new StreamResult(out);
      transform(inputDocument, result, xsltResource, null);
      return out.toString();
   }

   private static Templates getXSLT(final String xsltResource, final ClassLoader loader) {
      try {
         log.fine("Compiling XSLT: " + xsltResource);
         // The resource is resolved through the given loader and passed as a URL, so imports and
         // includes in the stylesheet resolve relative to it.
         return getTransformerFactory().newTemplates(new StreamSource(loader.getResource(xsltResource).toExternalForm()));
      }
      catch (final TransformerConfigurationException e) { throw new RuntimeException("Failed to load XSLT: " + xsltResource, e); }    }

   /**
    * The factory implementation is named explicitly rather than looked up through
    * META-INF/services/javax.xml.transform.TransformerFactory, so the same implementation
    * is used whatever other providers are on the classpath.
    *
    * @return An XSLT Transformer factory (Saxon's net.sf.saxon.TransformerFactoryImpl).
    */
   public static synchronized TransformerFactory getTransformerFactory() {
      // Created once under the class lock and shared by all later calls.
      if (factory == null) {
         factory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", XSLTTransform.class.getClassLoader());
      }
      log.finer("Using XSLT transformation factory: " + factory.getClass().getName());
      return factory;
   }


   private static final Logger log = Logger.getLogger(XSLTTransform.class.getName());
}
