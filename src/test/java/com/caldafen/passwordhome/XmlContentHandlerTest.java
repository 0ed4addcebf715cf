/*
 * Feeds XML through a SAX reader to XmlContentHandler and checks that each element holding a
 * versionCode and a versionName becomes one ParsedDataSet, in document order and named after that
 * element. Elements without them, such as app and name, give no set. The whitespace between tags
 * does not reach the values, so the code reads 12.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XmlContentHandlerTest {

    @Test
    public void readsOneSetPerElementHoldingAVersion() throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        XmlContentHandler handler = new XmlContentHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader("<app><name>x</name>"
                + "<Versions>\n <versionCode>12</versionCode>\n <versionName>1.2</versionName>\n</Versions>"
                + "<Beta><versionCode>13</versionCode><versionName>1.3b</versionName></Beta></app>")));
        List<ParsedDataSet> sets = handler.getParsedData();
        assertEquals(2, sets.size());
        assertEquals("Versions", sets.get(0).getParentTag());
        assertEquals("12", sets.get(0).getVersionCode());
        assertEquals("1.2", sets.get(0).getVersionName());
        assertEquals("Beta", sets.get(1).getParentTag());
    }
}
