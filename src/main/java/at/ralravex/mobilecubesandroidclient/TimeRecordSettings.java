/*
 * Builds a TimeRecordSettings object from an XML stream. The stream is parsed into a DOM with
 * external entities turned off where the parser supports it. Every "dataobject" element under a
 * "recent" element becomes a time record stamp, and every one under a "types" element becomes an
 * enumeration entry. Each reader builds a fresh list and replaces the field only at the end, so
 * calling it again drops earlier contents. If one item fails, it is logged and skipped. An id that
 * cannot be parsed only resets that item's id to 0.
 */
package at.ralravex.mobilecubesandroidclient;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class TimeRecordSettings {
    /**
     * Starts as an empty list, so callers get an empty list rather than null before any XML is
     * read. A caller passing null to the setter undoes that.
     */
    private List<TimeRecordStamp> myRecentTimeRecordStamps = new ArrayList<TimeRecordStamp>();

    List<TimeRecordStamp> getRecentTimeRecordStamps() {
        return myRecentTimeRecordStamps;
    }

    void setRecentTimeRecordStamps(List<TimeRecordStamp> value) {
        this.myRecentTimeRecordStamps = value;
    }

    private List<EnumerationInfo> myTimeRecordStampTypes = new ArrayList<EnumerationInfo>();

    List<EnumerationInfo> getTimeRecordStampTypes() {
        return myTimeRecordStampTypes;
    }

    /**
     * Order matters only in that both readers run on the same normalized document. They fill
     * independent lists, so swapping them changes nothing.
     */
    public static TimeRecordSettings FromXml(InputStream xmlReader) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // These features stop external general and parameter entities from being resolved
            // during parsing. If the parser rejects them, parsing still goes ahead with its
            // defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // not every parser implementation supports these features
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document xmldoc = db.parse(xmlReader);
        // Merges adjacent text nodes, so getTextValue later sees a label's text as one node rather
        // than fragments.
        xmldoc.getDocumentElement().normalize();

        TimeRecordSettings result = new TimeRecordSettings();
        result.ReadRecentTimeRecordStamps(xmldoc);
        result.ReadTimeRecordStampTypes(xmldoc);
        return result;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. A "types" element
     * nested inside another would have its dataobjects collected twice.
     */
    public void ReadTimeRecordStampTypes(Document xmldoc) {
        List<EnumerationInfo> typeList = new ArrayList<EnumerationInfo>();

        NodeList nodesTypes = xmldoc.getElementsByTagName("types");
        for (int nodeIndex = 0; nodeIndex < nodesTypes.getLength(); nodeIndex++) {
            // getElementsByTagName returns only elements, so this cast holds for every item.
            Element elementTypes = (Element) nodesTypes.item(nodeIndex);
            if (elementTypes != null) {
                NodeList nodesItems = elementTypes.getElementsByTagName("dataobject");
                for (int i = 0; i < nodesItems.getLength(); i++) {
                    try {
                        Element elementItem = (Element) nodesItems.item(i);
                        if (elementItem != null) {
                            EnumerationInfo item = new EnumerationInfo();

                            String id = elementItem.getAttribute("id");
                            // DOM returns an empty string for an absent attribute. In that case
                            // the id keeps its default of 0, the same value used when parsing
                            // fails.
                            if (id != null && id.length() > 0) {
                                try {
                                    item.setID(Long.parseLong(id));
                                } catch (Exception ex) {
                                    Log.i("RalraVex", "Failed parsing ID: " + ex.getMessage());
                                    item.setID(0);
                                }
                            }

                            item.setLabel(getSingleElementValue(elementItem, "label"));
                            typeList.add(item);
                        }
                    } catch (Exception ex) {
                        Log.e("RalraVex", "Failed parsing enumeration-node: " + ex.getMessage());
                    }
                }
            }
        }

        this.myTimeRecordStampTypes = typeList;
    }

    /**
     * Mirrors ReadTimeRecordStampTypes, but also reads the "ts" and "et" date attributes. The type
     * id, longitude and latitude are left at 0.
     */
    public void ReadRecentTimeRecordStamps(Document xmldoc) {
        List<TimeRecordStamp> stampList = new ArrayList<TimeRecordStamp>();

        NodeList nodesRecent = xmldoc.getElementsByTagName("recent");
        for (int nodeIndex = 0; nodeIndex < nodesRecent.getLength(); nodeIndex++) {
            Element elementRecent = (Element) nodesRecent.item(nodeIndex);
            if (elementRecent != null) {
                NodeList nodesItems = elementRecent.getElementsByTagName("dataobject");
                for (int i = 0; i < nodesItems.getLength(); i++) {
                    try {
                        Element elementItem = (Element) nodesItems.item(i);
                        if (elementItem != null) {
                            // TimeRecordStamp and EnumerationInfo are inner, non-static classes.
                            // They can only be created through an enclosing TimeRecordSettings
                            // instance, which is why these readers are instance methods.
                            TimeRecordStamp item = new TimeRecordStamp();

                            String id = elementItem.getAttribute("id");
                            if (id != null && id.length() > 0) {
                                try {
                                    item.setID(Long.parseLong(id));
                                } catch (Exception ex) {
                                    Log.i("RalraVex", "Failed parsing ID: " + ex.getMessage());
                                    item.setID(0);
                                }
                            }

                            item.setLabel(getSingleElementValue(elementItem, "label"));
                            // getDateAttributeValue returns null for a missing or malformed value,
                            // so a stamp can have a null start or end time.
                            item.setTimeStamp(getDateAttributeValue(elementItem, "ts"));
                            item.setEndTime(getDateAttributeValue(elementItem, "et"));
                            stampList.add(item);
                        }
                    } catch (Exception ex) {
                        Log.e("RalraVex", "Failed parsing timerecordstamp-node: " + ex.getMessage());
                    }
                }
            }
        }
        this.myRecentTimeRecordStamps = stampList;
    }

    /**
     * Holds an id and label for one selectable type; both are filled from a "types" dataobject.
     */
    class EnumerationInfo {
        private long myID;

        long getID() {
            return myID;
        }

        void setID(long value) {
            myID = value;
        }

        private String myLabel;

        String getLabel() {
            return myLabel;
        }

        void setLabel(String value) {
            myLabel = value;
        }
    }

    /**
     * Holds one recent time record. Start and end times are in UTC, and the end time may be null.
     */
    class TimeRecordStamp {
        private long myID;

        long getID() {
            return myID;
        }

        void setID(long value) {
            myID = value;
        }

        private long myTypeID;

        long getTypeID() {
            return myTypeID;
        }

        void setTypeID(long value) {
            myTypeID = value;
        }

        private String myLabel;

        String getLabel() {
            return myLabel;
        }

        void setLabel(String value) {
            myLabel = value;
        }

        private Date myTimeStamp;

        Date getTimeStamp() {
            return myTimeStamp;
        }

        void setTimeStamp(Date value) {
            myTimeStamp = value;
        }

        private Date myEndTime;

        Date getEndTime() {
            return myEndTime;
        }

        void setEndTime(Date value) {
            myEndTime = value;
        }

        private double myLongitude;

        double getLongitude() {
            return myLongitude;
        }

        void setLongitude(double value) {
            myLongitude = value;
        }

        private double myLatitude;

        double getLatitude() {
            return myLatitude;
        }

        void setLatitude(double value) {
            myLatitude = value;
        }
    }

    // Parses a UTC date attribute in the form "yyyy-MM-dd HH:mm:ss"; null if missing or invalid
    public static Date getDateAttributeValue(Element element, String attributeName) {

        // Creates a new SimpleDateFormat on each call, because instances of that class keep
        // mutable parsing state and must not be shared across threads.
        String dateString = element.getAttribute(attributeName);
        if (dateString != null && !dateString.isEmpty()) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Sets the zone to UTC, so a value like "... 12:00:00" becomes the instant of noon
            // UTC, whatever the device's zone is.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return formatter.parse(dateString);
            } catch (ParseException e) {
                // A parse failure is printed and not rethrown, so control falls through to the
                // null return.
                e.printStackTrace();
            }
        }

        return null;
    }

    // Method to get value of an <Element> without attribute
    public static String getSingleElementValue(Element element, String elementName) {
        // Matches descendants at any depth and uses only the first match in document order. With
        // no match it returns an empty string, never null.
        NodeList nodes = element.getElementsByTagName(elementName);
        if (nodes.getLength() > 0) {
            Node item = nodes.item(0);
            return getTextValue(item);
        }
        return "";
    }

    // Helper method to get the string value from a node
    private static String getTextValue(Node node) {
        // Only the first child of type TEXT_NODE is returned. For mixed content such as a child
        // element followed by text, only the text after that element comes back. CDATA sections
        // are a different node type and are passed over.
        if (node != null) {
            if (node.hasChildNodes()) {
                Node child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }
}
