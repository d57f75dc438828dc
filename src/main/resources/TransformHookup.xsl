<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a hook-up screen with custom ca: tags into the standard hook-up XML: each ca: tag gives way to its content. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="*[starts-with(name(), 'ca:')]">
        <xsl:apply-templates/>
    </xsl:template>
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
