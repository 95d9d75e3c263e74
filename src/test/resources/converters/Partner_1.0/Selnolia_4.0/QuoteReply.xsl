<?xml version="1.0"?>
<!-- Test converter: Partner_1.0 QuoteReply to Selnolia_4.0, renames Symbol to Ticker. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="Symbol">
    <Ticker><xsl:apply-templates/></Ticker>
  </xsl:template>
</xsl:stylesheet>
