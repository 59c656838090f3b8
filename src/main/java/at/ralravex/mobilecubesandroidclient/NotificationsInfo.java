/*
 * Collects notifications and server status parsed from an XML response and keeps them in a private
 * buffer file between runs. Load(String) and Load(InputStream) parse a response with DOM into a
 * fresh instance and record any failure as error text instead of throwing. Load(Context) reads the
 * buffer file through the same parser, Save writes the list back in the element layout the parser
 * reads, and Clear deletes the file. Add and AddRange merge further entries while skipping IDs
 * already held, and Sort orders the entries by ID.
 */
package at.ralravex.mobilecubesandroidclient;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationsInfo
{
	/**
	 * Name of the buffer file inside the app's private files directory, shared by Clear,
	 * Load(Context) and Save.
	 */
	private static String NOTIFYBUFFERFILE = "NotifyBuffer";

	public int getCount() {
		return myCount;
	}

	public Date getServerTime() {
		return myServerTime;
	}

	public String[] getTexts() {
		return myTexts;
	}

	/**
	 * After a load, myCount holds the value of the response's notificationcount element. Each
	 * entry that Add accepts then raises it by one, so it need not equal the list size.
	 */
	private int myCount;
	private Date myServerTime;
	private String[] myTexts;
	private List<NotificationInfo> myNotificationInfos;
	private StringBuilder		myErrors = new StringBuilder();

	public NotificationsInfo() {
		myNotificationInfos = new ArrayList<NotificationInfo>();
	}
	
	/**
	 * Returns a new array holding the current entries, so callers can change the array without
	 * touching the list.
	 */
	public NotificationInfo[] getNotificationInfos() {
		if (myNotificationInfos == null)
			return null;
		
		NotificationInfo[] items = new NotificationInfo[myNotificationInfos.size()];
		myNotificationInfos.toArray(items);
		return items;
	}

	public void Sort() {
        // Sorts ascending by ID with null entries first; for example, IDs 7, null, 3 become null,
        // 3, 7.
        Collections.sort(myNotificationInfos, new Comparator<NotificationInfo>() {
            @Override 
            public int compare(NotificationInfo lhs, NotificationInfo rhs) {
            	if (lhs == null) {
            		if (rhs == null)
            			return 0;
            		return -1; // rhs is bigger
            	}
            	if (rhs == null)
            		return 1;

            	if (lhs.getID() == rhs.getID())
            		return 0;
            	if (lhs.getID() > rhs.getID())
            		return 1;
            	return -1;
            }     
        });    			
	}
	
	public boolean hasErrors() {
    	return myErrors.length() > 0;
	}

	public String getErrors() {
		return myErrors.toString();
	}
	
	/**
	 * Ignores null and any ID already present, so the first entry with a given ID wins. The
	 * duplicate check is a linear scan. Each added entry is counted, so getCount() follows the list.
	 */
	public void Add(NotificationInfo notificationInfo) {
		if (notificationInfo == null)
			return;

		if (myNotificationInfos == null) {
			myNotificationInfos = new ArrayList<NotificationInfo>();
		} else {
			for(NotificationInfo ni : myNotificationInfos) {
				if (ni != null) {
					if (ni.getID() == notificationInfo.getID())
						return;	// duplicate
				}
			}
		}
		myNotificationInfos.add(notificationInfo);
		myCount++;
	}
	
	public void AddRange(NotificationInfo[] notificationInfos) {
		if (notificationInfos == null)
			return;

		if (myNotificationInfos == null)
			myNotificationInfos = new ArrayList<NotificationInfo>();
	
		for (int i=0; i<notificationInfos.length; i++)
			Add(notificationInfos[i]);
	}
	
	public static NotificationsInfo Load(String body) {
		InputStream in = new ByteArrayInputStream(body.getBytes());
		return Load(in);
	}

	public static NotificationsInfo Load(InputStream in) {

		NotificationsInfo result = new NotificationsInfo();
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed document where the parser allows it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			if (doc != null) {
				doc.getDocumentElement().normalize();
				// These steps run in order inside one try. An exception in one of them, such as
				// from a non-numeric notificationcount, skips the rest and leaves their defaults.
				result.myCount = GetNotificationCount(doc);
				result.myServerTime = GetServerTime(doc);
				// The parsed list replaces the buffer directly and bypasses Add, so duplicate IDs
				// in the XML are kept and myCount is not raised for them.
				result.myNotificationInfos = GetNotificationInfos(doc);
				// Exception elements sent by the server join the error text alongside parse
				// failures.
				result.AddError(GetExceptions(doc));
			}
		} catch (ParserConfigurationException e) {
			result.AddError(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			result.AddError(e.getMessage());
			e.printStackTrace();
		}		
		return result;
	}

	/**
	 * Ignores null and empty text and separates messages with CRLF, so two errors read as
	 * "a\r\nb".
	 */
	private void AddError(String s) {
		if (s != null && !s.isEmpty()) {
			if (myErrors.length() > 0)
				myErrors.append("\r\n");
			myErrors.append(s);
		}
	}
	
	private static int GetNotificationCount(Document doc) {
		NodeList nodes = doc.getElementsByTagName("notificationcount");

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node != null) {
				// Uses the first notificationcount element and its first child's text. A missing
				// element gives 0, while an empty element or non-numeric text throws.
				return Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
			}
		}
		return 0;
	}

	private static Date GetServerTime(Document doc) {
		NodeList nodes = doc.getElementsByTagName("response");

		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element)nodes.item(i);
			if (node != null) {
				// Only the first response element is consulted; a missing servertime attribute
				// reads as an empty string and so gives null.
				return DateFromString(node.getAttribute("servertime"));
			}
		}
		return null;
	}
	
	public static Date DateFromString(String sDate) {
		if (sDate == null || sDate.length() <= 0)
			return null;
		
		// Parses in the device time zone, unlike the UTC timestamps of single notifications;
		// failures are printed and give null.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = null;
		try {
			dt = fmt.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}
	
	public static String  GetExceptions(Document doc) {
		StringBuilder result = new StringBuilder();
		
		try {
			NodeList nodes = doc.getElementsByTagName("exception");

			for (int i = 0; i < nodes.getLength(); i++) {
				
				// Each exception element contributes its first direct text child, and the messages
				// are joined with CRLF.
				String s = getTextValue(nodes.item(i));
				if (s != "") {
					if (result.length() > 0)
						result.append("\r\n");
					result.append(s);
				}
			}

		} catch (Exception ex) {
			Log.e("RalraVex", "Failed parsing exception-node: " + ex.getMessage());
			result.append("Failed parsing exception node: " + ex.getMessage());
		}
		
		return result.toString();
	}

	public static List<NotificationInfo> GetNotificationInfos(Document doc) {
		
		List<NotificationInfo> notificationInfos = new ArrayList<NotificationInfo>();
		// Reads every notify element in the document, at any depth.
		NodeList nodes = doc.getElementsByTagName("notify");

		for (int i = 0; i < nodes.getLength(); i++) {
			try {
				NotificationInfo entry = new NotificationInfo();

				Element node = (Element)nodes.item(i);
				if (node != null) {
					String sID = node.getAttribute("id");
					// A missing id leaves the ID at 0; a non-numeric one is logged and replaced by
					// a fixed fallback value.
					if (sID != null && sID.length() > 0) {
						try {
							long lNotificationID = Long.parseLong(sID);
							entry.putID(lNotificationID);
						} catch (Exception ex) {
							Log.i("RalraVex", "Failed parsing ID: " + ex.getMessage());
							entry.putID(4711);
						}
					}
					String tsString = node.getAttribute("ts");
					if (tsString != null && tsString.length() > 0) {
						entry.putTimestampString(tsString);
					}
					entry.putLabel(getSingleElementValue(node, "label"));
					entry.putDescription(getSingleElementValue(node, "desc"));
					entry.putFrom(getSingleElementValue(node, "from"));
				}

				// An entry is added even when its element lacked data. Only an exception inside
				// this block drops the entry, and the loop then goes on with the next element.
				notificationInfos.add(entry);

			} catch (Exception ex) {
				Log.e("RalraVex", "Failed parsing notify-node: " + ex.getMessage());
			}
		}
		return notificationInfos;
	}

	/**
	 * Searches all descendants, not just direct children, and takes the first match; an absent
	 * element gives the empty string.
	 */
	public static String getSingleElementValue(Element parent, String label) {
		NodeList nodes = parent.getElementsByTagName(label);
		if (nodes.getLength() > 0)
			return getTextValue(nodes.item(0));
		return "";
	}

	/**
	 * Returns only the first direct text child, so for <label>a<b/>c</label> it yields "a".
	 */
	private static String getTextValue(Node parent) {
		if (parent == null || !parent.hasChildNodes())
			return "";
		
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}

	public static void Clear(Context context)
	{
		String sPath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), NOTIFYBUFFERFILE);
		Log.d("RalraVex", sPath);
		File oFile = new File(sPath);
		// Deletes the file only if it exists as a regular file; a missing file is not treated as
		// an error.
		if (oFile.isFile()) {
			oFile.delete();
		}
	}

	public static NotificationsInfo Load(Context context)
	{
		String sPath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), NOTIFYBUFFERFILE);
		Log.d("RalraVex", sPath);
		File oFile = new File(sPath);
		// Existence is checked on the absolute path, then the file is opened by name through
		// openFileInput, which resolves to the same file. A missing or unopenable file gives an
		// empty instance.
		if (oFile.isFile()) {
			try (FileInputStream oInput = context.openFileInput(NOTIFYBUFFERFILE)) {
				return Load(oInput);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new NotificationsInfo();
	}
	
	public void Save(Context context, int maxNotifications)
	{
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			// The element names (response, notify, label, desc, from) and the id and ts attributes
			// match what Load parses, so a saved buffer reads back through Load(Context). No
			// notificationcount element or servertime attribute is written.
			Element rootElement = doc.createElement("response");
			doc.appendChild(rootElement);

			Attr rootAttr = doc.createAttribute("version");
		    rootAttr.setValue("1");
		    rootElement.setAttributeNode(rootAttr);
			
			Element notificationsElement = doc.createElement("notifications");
			rootElement.appendChild(notificationsElement);

			int count = myNotificationInfos.size();
			for(int i=0; i<count; i++) {
				NotificationInfo ni = myNotificationInfos.get(i);
				if (ni != null) {
					Element element = doc.createElement("notify");
					notificationsElement.appendChild(element);
					
					Attr attr = doc.createAttribute("id");
				    attr.setValue(String.valueOf(ni.getID()));
				    element.setAttributeNode(attr);
				    
				    Attr tsAttr = doc.createAttribute("ts");
				    tsAttr.setValue(ni.getTimestampString());
				    element.setAttributeNode(tsAttr);
				    
					Element labelElement = doc.createElement("label");
					labelElement.appendChild(doc.createTextNode(ni.getLabel()));
					element.appendChild(labelElement);

					Element descElement = doc.createElement("desc");
					descElement.appendChild(doc.createTextNode(ni.getDescription()));
					element.appendChild(descElement);

					Element fromElement = doc.createElement("from");
					fromElement.appendChild(doc.createTextNode(ni.getFrom()));
					element.appendChild(fromElement);
				}
			}

			Source source = new DOMSource(doc);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// MODE_PRIVATE replaces any earlier buffer; errors from building or writing the
			// document are printed and not reported to the caller.
			try (FileOutputStream fos = context.openFileOutput(NOTIFYBUFFERFILE, Context.MODE_PRIVATE)) {
				Result result = new StreamResult(fos);
				transformer.transform(source, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
