package fendevia.dorsatia.es.relojlaboral;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lee las respuestas XML del servidor. Las respuestas suelen traer varias etiquetas sin una raiz
 * comun, asi que se leen dentro de una raiz propia.
 */
class XmlParser {

    /**
     * @return el documento, o null si el texto no es XML
     */
    Document parse(String xml) {
        try {
            String body = xml.trim();
            if (body.startsWith("<?xml"))
                body = body.substring(body.indexOf("?>") + 2);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<respuesta>" + body + "</respuesta>")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return el texto de la primera etiqueta {@code tag} dentro de {@code element}, o "" si no esta
     */
    String getTag(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : getText((Element) nodes.item(0));
    }

    /**
     * @return el texto del elemento, o "" si no hay elemento
     */
    String getText(Element element) {
        return element == null ? "" : element.getTextContent();
    }
}
