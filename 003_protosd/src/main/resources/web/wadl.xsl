<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the WADL of the REST interface into a plain XHTML list of resources and methods
     (XHTML, since the page is served as WADL's XML type). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:wadl="http://wadl.dev.java.net/2009/02" xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="wadl">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html>
      <head><title>ProtoSD REST interface</title></head>
      <body>
        <h1>ProtoSD REST interface</h1>
        <p>Base: <xsl:value-of select="//wadl:resources/@base"/></p>
        <ul>
          <xsl:apply-templates select="//wadl:resources/wadl:resource"/>
        </ul>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="wadl:resource">
    <xsl:param name="prefix"/>
    <xsl:variable name="path">
      <xsl:value-of select="$prefix"/>
      <xsl:if test="not(starts-with(@path, '/'))">/</xsl:if>
      <xsl:value-of select="@path"/>
    </xsl:variable>
    <xsl:for-each select="wadl:method">
      <li>
        <b><xsl:value-of select="@name"/></b><xsl:text> </xsl:text>
        <xsl:value-of select="$path"/>
        <xsl:for-each select="wadl:response/wadl:representation">
          <xsl:text> → </xsl:text><xsl:value-of select="@mediaType"/>
        </xsl:for-each>
      </li>
    </xsl:for-each>
    <xsl:apply-templates select="wadl:resource">
      <xsl:with-param name="prefix" select="$path"/>
    </xsl:apply-templates>
  </xsl:template>
</xsl:stylesheet>
