/*
 * Reads a DOM response that lists tile base URLs for each map layer and builds a TileUrlInfo from
 * it. parse must run before getResult, which returns null until then, and each parse call starts a
 * new result. Under the root's newTileURL child, each layer's url entries are joined with commas
 * into one string and then assignTileUrls is called. Without that child, the root is handed to the
 * error parser instead.
 */
package com.nhn.android.maps.opt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TileUrlXmlParser extends DomResponseHandler {
    private StringBuilder urlBuilder = null;
    private TileUrlInfo result = null;

    @Override
    public Object getResult() {
        return result;
    }

    @Override
    public void parse(Document doc) {
        urlBuilder = new StringBuilder();
        result = new TileUrlInfo();

        Element root = doc.getDocumentElement();

        Element tileURLElem = getChildElement(root, "newTileURL");
        if (tileURLElem != null) {
            Element urlsElem = getChildElement(tileURLElem, "vectorURL");
            result.urls.vectorUrl = joinUrls(urlsElem);

            urlsElem = getChildElement(tileURLElem, "overlayURL");
            result.urls.overlayUrl = joinUrls(urlsElem);

            urlsElem = getChildElement(tileURLElem, "satelliteURL");
            result.urls.satelliteUrl = joinUrls(urlsElem);

            urlsElem = getChildElement(tileURLElem, "trafficURL");
            result.urls.trafficUrl = joinUrls(urlsElem);

            urlsElem = getChildElement(tileURLElem, "bicycleURL");
            result.urls.bicycleUrl = joinUrls(urlsElem);

            urlsElem = getChildElement(tileURLElem, "panoramaURL");
            result.urls.panoramaUrl = joinUrls(urlsElem);

            // The extra URL list is read only in debug mode: from onetileURL when tile debugging
            // is on, otherwise from mergedURL. Outside debug mode extraUrl is not assigned here.
            if (MapTileType.debugEnabled) {
                if (MapTileType.tileDebugEnabled) {
                    urlsElem = getChildElement(tileURLElem, "onetileURL");
                    result.urls.extraUrl = joinUrls(urlsElem);
                } else {
                    urlsElem = getChildElement(tileURLElem, "mergedURL");
                    result.urls.extraUrl = joinUrls(urlsElem);
                }
            }
            // Called only on the success path, after every layer string has been filled.
            result.urls.assignTileUrls();
        } else {
            result.errInfo = DomResponseParser.HandlerFactory.parseError(root, this);
        }

    }

    /**
     * Clears the shared builder first so one layer's URLs never carry into the next;
     * getElementsByTagName matches url elements at any depth below. A null element gives "", null
     * texts are skipped, and commas go only between entries, so "a" and "b" become "a,b".
     */
    private String joinUrls(Element element) {
        urlBuilder.setLength(0);
        if (element != null) {
            NodeList urlList = element.getElementsByTagName("url");
            for (int i = 0; i < urlList.getLength(); i++) {
                String url = getElementText((Element) urlList.item(i));
                if (url != null) {
                    if (urlBuilder.length() > 0)
                        urlBuilder.append(",");
                    urlBuilder.append(url);
                }
            }
        }
        return urlBuilder.toString();
    }
}
