/*
 * Converts between a flat string map and a small XML document: buildXml writes one child element
 * per entry under a named root, and parseXmlToMap reads a document back into name/text pairs plus
 * the root's tag.
 */
package app.eft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlUtil {
        /**
         * Builds the text by plain concatenation: each value is appended through its string form,
         * so a null value gives the text null, and entries follow the map's iteration order.
         * ("Msg", {A=1}) gives the declaration followed by <Msg><A>1</A></Msg>, and null fields
         * give an empty root.
         */
        public static String buildXml(String topLevelNodeName, Map<String,Object> fields) {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            xml.append("<");
            xml.append(topLevelNodeName);
            xml.append(">");
            if (fields != null) {
                for (String key : fields.keySet()) {
                    xml.append("<");
                    xml.append(key);
                    xml.append(">");
                    xml.append(fields.get(key));
                    xml.append("</");
                    xml.append(key);
                    xml.append(">");
                }
            }
            xml.append("</");
            xml.append(topLevelNodeName);
            xml.append(">");

            return xml.toString();
        }

        public static Map<String, String> parseXmlToMap(String xml) {

            Map<String, String> result = new HashMap<String, String>();
            // The string is encoded as UTF-8, the encoding buildXml declares.
            InputStream stream = new ByteArrayInputStream(xml.getBytes(Charset.availableCharsets().get("UTF-8")));

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities and DTDs out; a parser lacking a feature simply skips it
                for (String feature : new String[] {
                        "http://xml.org/sax/features/external-general-entities",
                        "http://xml.org/sax/features/external-parameter-entities",
                        "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
                    try {
                        dbf.setFeature(feature, false);
                    } catch (ParserConfigurationException unsupported) {
                        // feature not supported by this parser
                    }
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(stream);
                doc.getDocumentElement().normalize();

                // The root tag is stored under topLevelElement, so a child element of that name
                // would overwrite it.
                result.put("topLevelElement", doc.getDocumentElement().getTagName());

                // getElementsByTagName("*") lists the root first and then every descendant in
                // document order, hence the loop starts at 1. Each element maps to its full text
                // content, nested text included, and a repeated name keeps the last value:
                // <Msg><A>1</A><B><C>2</C></B></Msg> yields topLevelElement=Msg, A=1, B=2, C=2.
                NodeList nodes = doc.getElementsByTagName("*");

                for (int i = 1; i < nodes.getLength(); i++) {

                    Element element = (Element) nodes.item(i);
                    result.put(element.getNodeName(), element.getTextContent());
                }
            } catch (Exception e) {
                // Parse errors are only logged; the returned map then holds whatever was stored
                // before the failure, possibly nothing.
                SdkLog.log(LogLevel.Debug, "Unable to parse from Xml to map " + e.getMessage());
            }
            return result;
        }
}
