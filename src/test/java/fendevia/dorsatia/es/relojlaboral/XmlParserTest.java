/*
 * Parses a reply with several top-level elements, which standard XML forbids in one document, and
 * checks that all of them are found. Missing tags and elements read as empty strings.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void readsAReplyWithSeveralTopLevelTags() {
        XmlParser parser = new XmlParser();
        Document doc = parser.parse("<?xml version=\"1.0\"?><error>0</error>"
                + "<fichero><nombre>a.pdf</nombre><id>7</id></fichero><fichero><nombre>b.png</nombre></fichero>");

        NodeList ficheros = doc.getElementsByTagName("fichero");
        assertEquals(2, ficheros.getLength());
        assertEquals("0", parser.getText((Element) doc.getElementsByTagName("error").item(0)));
        assertEquals("a.pdf", parser.getTag((Element) ficheros.item(0), "nombre"));
        // A tag absent from the element gives "", not null.
        assertEquals("", parser.getTag((Element) ficheros.item(1), "id"));
        // item(0) of an empty NodeList is null, and getText still gives "" for it.
        assertEquals("", parser.getText((Element) doc.getElementsByTagName("msgerr").item(0)));
        // An unclosed element makes parse return null rather than throw.
        assertNull(parser.parse("<error>0</error><roto>"));
    }
}
