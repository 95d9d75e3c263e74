<?xml version="1.0"?>
<!-- Test converter: Selnolia_4.0 QuoteRequest to Partner_1.0, adds a Converted field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="BusinessObject">
    <xsl:copy><xsl:apply-templates/><Converted>Partner_1.0</Converted></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
