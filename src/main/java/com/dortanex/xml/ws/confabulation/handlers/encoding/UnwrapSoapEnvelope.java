/*
 * Removes the SOAP envelope from a logical message, inbound by default, by handing the message to
 * a TransformMessage. That delegate is built with an XSLT stylesheet loaded through this class's
 * class loader. The direction is checked here before delegating, and the same direction is also
 * passed to the delegate. Messages in other directions pass through, and the handler returns true.
 */
package com.dortanex.xml.ws.confabulation.handlers.encoding;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xml.ws.confabulation.handlers.manipulation.TransformMessage;

import java.util.logging.Logger;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

public class UnwrapSoapEnvelope extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>
	{

		public UnwrapSoapEnvelope()
			{
				this(Direction.Inbound);
			}
		
		public UnwrapSoapEnvelope(Direction direction)
			{
				// The stylesheet is set up once per instance. A configuration failure is rethrown
				// unchecked, so the handler cannot be constructed without a working transform.
				super(direction);
				try
					{
						// This handler is built upon the transform handler and a transformation (RemoveSOAPEnvelope):
						delegate = new TransformMessage(direction, "com/dortanex/xml/ws/confabulation/handlers/encoding/RemoveSOAPEnvelope.xsl", getClass().getClassLoader());
					}
				catch (TransformerConfigurationException e)
					{
						throw new RuntimeException("Failed to set up SOAP unwrapping (XSLT)", e);
					}
			}
		
		public boolean handleMessage(LogicalMessageContext logicalMessageContext)
			{
				// Delegate the actual work:
				if (directionIsRelevant(logicalMessageContext))
					{
						LOGGER.fine("Removing SOAP envelope");
						return delegate.handleMessage(logicalMessageContext);
					}
				else return true;
			}

		/**
		 * Faults go to the delegate's fault path, so they are unwrapped too when the direction
		 * matches.
		 */
		public boolean handleFault(LogicalMessageContext logicalMessageContext)
			{
				// Delegate the actual work:
				if (directionIsRelevant(logicalMessageContext))
					{
						LOGGER.fine("Removing SOAP envelope");
						return delegate.handleFault(logicalMessageContext);
					}
				else return true;
			}

		public void close(MessageContext messageContext)
			{
			}

		private TransformMessage delegate;
		private static final Logger LOGGER = Logger.getLogger(UnwrapSoapEnvelope.class.getName());
	}
