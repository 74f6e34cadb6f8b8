/*
 * Wraps the payload's root element in a SOAP envelope for the SOAP version named at construction,
 * acting outbound by default. The versions "1.1" and "1.2" map to wrapper objects in a static
 * table filled when the class loads. handleMessage looks up the wrapper, lets it rebuild the
 * document around the root and sets the owning document back as the payload. An unknown version is
 * found only when a relevant message arrives, which then throws a RuntimeException, while faults
 * pass through untouched.
 */
package com.dortanex.xml.ws.confabulation.handlers.encoding;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xslt.utilities.SourceUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WrapInSoapEnvelope extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>
	{
	
		/**
		 * soapVersion should be a key of wrappers, "1.1" or "1.2". Other values are accepted here
		 * and fail later in handleMessage.
		 */
		public WrapInSoapEnvelope(String soapVersion)
			{
				this(Direction.Outbound, soapVersion);
			}
		
		public WrapInSoapEnvelope(Direction direction, String soapVersion)
			{
				super(direction);
				this.soapVersion = soapVersion;
			}
	
		public boolean handleMessage(LogicalMessageContext logicalMessageContext)
			{
				if (directionIsRelevant(logicalMessageContext))
					{
						Element messageRoot = SourceUtility.getMessageContent(logicalMessageContext.getMessage().getPayload());
						LOGGER.finer("Finding wrapper for SOAP version " + soapVersion);
						// The lookup uses the exact string, so "1.1" matches but "1.10" or
						// "SOAP11" do not.
						SOAPWrapper wrapper = wrappers.get(soapVersion);
						if (wrapper == null) throw new RuntimeException("SOAP Version not understood: " + soapVersion);
							wrapper.wrap(messageRoot);
							logicalMessageContext.getMessage().setPayload(new DOMSource(messageRoot.getOwnerDocument()));
					}
				return true;
			}
		
		public boolean handleFault(LogicalMessageContext logicalMessageContext)
			{
				// Faults are never wrapped; they pass on to the rest of the handler chain.
				return true;
			}

		public void close(MessageContext messageContext)
			{
			}
		
		/**
		 * Builds Envelope, Header and Body in the SOAP 1.1 namespace with the prefix soap11,
		 * leaves Header empty and moves the original root into Body. A root that is already a SOAP
		 * 1.1 Envelope is left alone with a warning.
		 */
		static private class SOAP11Wrapper implements SOAPWrapper
			{
				public void wrap(Element rootElement)
					{
						// The local name is compared, so an Envelope with any prefix (or none)
						// in the SOAP namespace is left as it is.
						if
							(
								"Envelope".equals(rootElement.getLocalName())
								&&
								SOAP11Wrapper.SOAP_ENV_NAMESPACE.equals(rootElement.getNamespaceURI())
							)
							{
								LOGGER.warning("Message is already in a SOAP 1.1 envelope, not double-wrapping");
							}
						else
							{
								Document doc = rootElement.getOwnerDocument();
								Element soapBody = rootElement.getOwnerDocument().createElementNS(SOAP11Wrapper.SOAP_ENV_NAMESPACE, "soap11:Body");
								// The root must be detached before a new document element can be
								// appended, since a DOM document holds at most one element child.
								// This also requires the root to be a direct child of the
								// document.
								Node payLoad = doc.removeChild(rootElement);
								soapBody.appendChild(payLoad);
								Element soapHeader = rootElement.getOwnerDocument().createElementNS(SOAP11Wrapper.SOAP_ENV_NAMESPACE, "soap11:Header");
								Element soapEnvelope = rootElement.getOwnerDocument().createElementNS(SOAP11Wrapper.SOAP_ENV_NAMESPACE, "soap11:Envelope");
								soapEnvelope.setAttribute("xmlns:soap11", SOAP11Wrapper.SOAP_ENV_NAMESPACE);
								soapEnvelope.appendChild(soapHeader);
								soapEnvelope.appendChild(soapBody);
								// The result is soap11:Envelope holding soap11:Header and then
								// soap11:Body, which holds the original root.
								doc.appendChild(soapEnvelope);
							}
					}
				public static final String SOAP_ENV_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
			}
		
		/**
		 * Follows the same steps as SOAP11Wrapper, with the SOAP 1.2 namespace and the soap12
		 * prefix.
		 */
		static private class SOAP12Wrapper implements SOAPWrapper
			{
				public void wrap(Element rootElement)
					{
						if
							(
								"Envelope".equals(rootElement.getLocalName())
								&&
								SOAP12Wrapper.SOAP_ENV_NAMESPACE.equals(rootElement.getNamespaceURI())
							)
							{
								LOGGER.warning("Message is already in a SOAP 1.2 envelope, not double-wrapping");
							}
						else
							{
								Document doc = rootElement.getOwnerDocument();
								Element soapBody = rootElement.getOwnerDocument().createElementNS(SOAP12Wrapper.SOAP_ENV_NAMESPACE, "soap12:Body");
								Node payLoad = doc.removeChild(rootElement);
								soapBody.appendChild(payLoad);
								Element soapHeader = rootElement.getOwnerDocument().createElementNS(SOAP12Wrapper.SOAP_ENV_NAMESPACE, "soap12:Header");
								Element soapEnvelope = rootElement.getOwnerDocument().createElementNS(SOAP12Wrapper.SOAP_ENV_NAMESPACE, "soap12:Envelope");
								soapEnvelope.setAttribute("xmlns:soap12", SOAP12Wrapper.SOAP_ENV_NAMESPACE);
								soapEnvelope.appendChild(soapHeader);
								soapEnvelope.appendChild(soapBody);
								doc.appendChild(soapEnvelope);
							}
				}
				public static final String SOAP_ENV_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
			}
		
		/**
		 * An implementation rearranges the owner document of the given element in place and
		 * returns nothing; the caller reads the result from that document.
		 */
		static public interface SOAPWrapper
			{
				public void wrap(Element rootElement);
			}
		
		/**
		 * Shared by all instances, filled once in the static block below and only read after that.
		 */
		static private Map<String, SOAPWrapper> wrappers = new HashMap<String, SOAPWrapper>();
		private static final Logger LOGGER = Logger.getLogger(WrapInSoapEnvelope.class.getName());
		private String soapVersion;
		static
			{
				wrappers.put("1.1", new SOAP11Wrapper());
				wrappers.put("1.2", new SOAP12Wrapper());
			}
	}
