<?xml version="1.0" encoding="UTF-8"?>
<!--
  Used by UnwrapSoapEnvelope: outputs the element inside the Body of a SOAP 1.1 or SOAP 1.2
  envelope, with all its content. The Envelope and its Header are dropped, and so are the
  declarations of the envelope's namespaces where the content does not use them.
-->
<xsl:stylesheet version="2.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:soap11="http://schemas.xmlsoap.org/soap/envelope/"
		xmlns:soap12="http://www.w3.org/2003/05/soap-envelope">

	<xsl:template match="/">
		<xsl:apply-templates select="soap11:Envelope/soap11:Body/* | soap12:Envelope/soap12:Body/*"/>
	</xsl:template>

	<xsl:template match="*">
		<xsl:copy copy-namespaces="no">
			<xsl:copy-of select="namespace::*[not(. = ('http://schemas.xmlsoap.org/soap/envelope/', 'http://www.w3.org/2003/05/soap-envelope'))]"/>
			<xsl:apply-templates select="@* | node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="@* | text() | comment() | processing-instruction()">
		<xsl:copy/>
	</xsl:template>

</xsl:stylesheet>
