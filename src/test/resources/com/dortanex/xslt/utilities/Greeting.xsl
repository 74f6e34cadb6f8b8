<?xml version="1.0" encoding="UTF-8"?>
<!-- Test stylesheet: turns <name>X</name> into <greeting>$salutation X</greeting>, written in ISO-8859-1. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output encoding="ISO-8859-1"/>
	<xsl:param name="salutation" select="'Hello'"/>
	<xsl:template match="/name">
		<greeting><xsl:value-of select="concat($salutation, ' ', .)"/></greeting>
	</xsl:template>
</xsl:stylesheet>
