/*
 * Downloads an RSS feed from the given address and turns each item element into an RSSItem with
 * title, description, link, publication date and image URL. parseXml opens the URL and parses it
 * into a DOM, with external entities turned off where the parser allows. It then walks each item's
 * element children and copies their text by tag name. Any failure is printed and ends parsing, so
 * the caller gets the items collected up to that point, possibly none.
 */
package jp.co.cytenex.backport.news;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DOMParser {
    public ArrayList<RSSItem> parseXml(String strRss) {
        ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
         URL url = null;
        try {
            // A malformed address is only printed and url stays null, so openStream below throws
            // inside the outer try and an empty list is returned.
            url = new URL(strRss);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
             DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
             try {
                 // Both features stop the parser from fetching external entities; a factory that
                 // rejects them throws ParserConfigurationException, which is ignored so parsing
                 // still goes ahead.
                 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             } catch (ParserConfigurationException e) {
                 // parser does not support these features
             }
             DocumentBuilder db = dbf.newDocumentBuilder();
             Document doc = db.parse(new InputSource(url.openStream()));
             doc.getDocumentElement().normalize();

             // Matches item elements at any depth in document order, wherever they sit in the
             // feed.
             NodeList nodeList = doc.getElementsByTagName("item");
             int count = nodeList.getLength();
             for(int i = 0; i < count; i++) {
                     Node rssItem = nodeList.item(i);
                   // One RSSItem is added per item element even when none of its children match a
                   // known tag.
                   RSSItem rssItem2 = new RSSItem();
                     NodeList itemchilds = rssItem.getChildNodes();
                     int containercount = itemchilds.getLength();
                     // Only element children are read; whitespace and other nodes between them are
                     // skipped.
                     for(int j = 0; j < containercount; j++) {
                         if (itemchilds.item(j).getNodeType() != Node.ELEMENT_NODE) {
                             continue;
                         }
                         String nodeQualName = itemchilds.item(j).getNodeName();
                         String nodeValue;
                         try{
                             // getFirstChild is null for an empty element, which lands in the
                             // catch; an element whose first child is another element yields a
                             // null value and is skipped below.
                             nodeValue = itemchilds.item(j).getFirstChild().getNodeValue();
                         }
                         catch (NullPointerException e){
                             // element without content, e.g. an enclosure carrying its image in the url attribute
                             Node urlAttr = itemchilds.item(j).getAttributes().getNamedItem("url");
                             // The url attribute is read from any empty child element, not only
                             // enclosure, and the last one found overwrites earlier ones.
                             if (urlAttr != null) {
                                 rssItem2.setImage(urlAttr.getNodeValue());
                             }
                             nodeValue = null;
                         }
                         if(nodeValue != null) {
                             if ("title".equals(nodeQualName)) {
                                 rssItem2.setTitle(nodeValue);
                             } else if ("description".equals(nodeQualName)) {
                                 rssItem2.setDescription(nodeValue);
                             } else if ("pubDate".equals(nodeQualName)) {
                                 // Every occurrence of the literal " +0000" is removed; other
                                 // offsets stay in the string.
                                 nodeValue = nodeValue.replace(" +0000", "");
                                 rssItem2.setDate(nodeValue);
                             }else if("enclosure".equals(nodeQualName)){
                                 // image is taken from the url attribute
                             }else if ("link".equals(nodeQualName)) {
                                 rssItem2.setLink(nodeValue);
                             }

                         }
                     }
                     rssItems.add(rssItem2);
             }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return rssItems;
    }
}
