/*
 * Base for JAX-WS handlers that act on only one direction of message flow. A subclass stores a
 * Direction at construction and checks directionIsRelevant before doing its work. The direction of
 * the current message is read first from the standard outbound property. If that is absent, it is
 * read from the CXF inbound property, whose sense is the reverse.
 */
package com.dortanex.xml.ws.confabulation.handlers;

import com.dortanex.xml.ws.confabulation.Direction;

import java.util.logging.Logger;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

public abstract class DirectionalHandler<C extends MessageContext> implements Handler<C>
	{
		public DirectionalHandler(Direction direction)
			{
				setDirection(direction);
			}
	
		/**
		 * Returns true for a Both handler whatever the message, and otherwise only when the
		 * message direction matches. For example, an Outbound handler seeing the CXF inbound
		 * property "true" gets outbound=false and returns false. With neither property present
		 * only Both succeeds; any other setting throws.
		 */
		protected boolean directionIsRelevant(C context)
			{
				if (context.containsKey(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) // STANDARD WAY
					{
						// The value goes through toString, so a Boolean true and the text "true"
						// both count as true; any other text reads as false.
						boolean outbound = Boolean.valueOf(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY).toString());
						return (Direction.Both.equals(getDirection())) || ((outbound && Direction.Outbound.equals(getDirection())) || (!outbound && Direction.Inbound.equals(getDirection())));
					}
				else if (context.containsKey(CXF_INBOUND_PROPERTY)) // CXF WAY
					{
						boolean outbound = !Boolean.valueOf(context.get(CXF_INBOUND_PROPERTY).toString());
						return (Direction.Both.equals(getDirection())) || ((outbound && Direction.Outbound.equals(getDirection())) || (!outbound && Direction.Inbound.equals(getDirection())));
					}
				else  // MISC WAY
					{
						if (Direction.Both.equals(getDirection()))
							{
								return true;
							}
						else
							{
								throw new RuntimeException("Message context does not indicate whether it is outbound (MessageContext.MESSAGE_OUTBOUND_PROPERTY : Boolean)");
							}
					}
			}
		
		/**
		 * Uses the same property order as directionIsRelevant, but returns null instead of
		 * throwing when neither property is present.
		 */
		protected Direction getDirection(C context)
		{
			if (context.containsKey(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) // STANDARD WAY
			{
				boolean outbound = Boolean.valueOf(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY).toString());
				return outbound ? Direction.Outbound : Direction.Inbound;
			}
		else if (context.containsKey(CXF_INBOUND_PROPERTY)) // CXF WAY
			{
				boolean outbound = !Boolean.valueOf(context.get(CXF_INBOUND_PROPERTY).toString());
				return outbound ? Direction.Outbound : Direction.Inbound;
			}
		else  // MISC WAY
			{
			  return null;
			}
		}

		public Direction getDirection()
			{
				return direction;
			}

		public void setDirection(Direction direction)
			{
				this.direction = direction;
			}

		private Direction direction;
		
		private static final Logger LOGGER = Logger.getLogger(DirectionalHandler.class.getName());
		public static final String CXF_INBOUND_PROPERTY = "org.apache.cxf.message.inbound";
	}
