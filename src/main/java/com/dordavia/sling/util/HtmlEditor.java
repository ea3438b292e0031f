package com.dordavia.sling.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * Holds one fetched HTML page and removes parts of it; the removals change the page in place.
 */
public class HtmlEditor {
    private static final HtmlEditor instance = new HtmlEditor();

    private Document document;

    private HtmlEditor() {
    }

    public static HtmlEditor getInstance() {
        return instance;
    }

    /**
     * Fetches and parses the page; false when it could not be fetched, and the page held before
     * is then kept.
     */
    public boolean loadHtml(String url) {
        try {
            document = Jsoup.connect(url).get();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Document getDocument() {
        return document;
    }

    public Element findElementById(String id) {
        return document.getElementById(id);
    }

    public void removeMatching(String cssQuery) {
        document.select(cssQuery).remove();
    }

    public void removeByAttribute(String attribute, String value) {
        document.getElementsByAttributeValue(attribute, value).remove();
    }

    public void removeByClass(String className) {
        document.getElementsByClass(className).remove();
    }

    public void removeById(String id) {
        Element element = document.getElementById(id);
        if (element != null) {
            element.remove();
        }
    }

    public void removeByTag(String tagName) {
        document.getElementsByTag(tagName).remove();
    }

    /**
     * Removes the parent of each element whose attribute has the value.
     */
    public void removeParent(String attribute, String value) {
        for (Element element : document.getElementsByAttributeValue(attribute, value)) {
            if (element.parent() != null) {
                element.parent().remove();
            }
        }
    }

    public void removeGrandparent(String attribute, String value) {
        for (Element element : document.getElementsByAttributeValue(attribute, value)) {
            if (element.parent() != null && element.parent().parent() != null) {
                element.parent().parent().remove();
            }
        }
    }

    public void removeNextSibling(String attribute, String value) {
        for (Element element : document.getElementsByAttributeValue(attribute, value)) {
            Element sibling = element.nextElementSibling();
            if (sibling != null) {
                sibling.remove();
            }
        }
    }

    /**
     * Removes a whole page section: the heading that holds each element whose attribute has the
     * value, and everything after that heading up to the next heading of the same level.
     */
    public void removeAncestors(String attribute, String value) {
        for (Element element : document.getElementsByAttributeValue(attribute, value)) {
            Element heading = element.parent();
            if (heading == null) {
                continue;
            }
            Element sibling = heading.nextElementSibling();
            while (sibling != null && !sibling.tagName().equals(heading.tagName())) {
                Element next = sibling.nextElementSibling();
                sibling.remove();
                sibling = next;
            }
            heading.remove();
        }
    }
}
