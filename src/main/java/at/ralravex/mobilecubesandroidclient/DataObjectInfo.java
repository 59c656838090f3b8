package at.ralravex.mobilecubesandroidclient;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/***
 * 
 * Abbild einer DataObject-Information
 *
 */
public class DataObjectInfo 
{
	/**
	 * Plain holder for one dataobject entry read from or written to XML.
	 */
	private long myID;
	private String myLabel;
	private String myNamespace;	
	
	/***
	 * Erstellt ein neues "leeres" Objekt (zB für Deserialisierung)
	 */
	DataObjectInfo()
	{
	}
	
	/***
	 * Erstellt ein neues Objekt mit der übergebenen Information
	 * @param id
	 * @param namespace
	 * @param label
	 */
	public DataObjectInfo(long id,String namespace, String label)
	{
		this.myID = id;
		this.myLabel = label;
		this.setNamespace(namespace);
	}
	
	/***
	 * Hält die ID des DataObject Objektes
	 * @return
	 */
	public long getID()
	{
		return this.myID;
	}

	/***
	 * Hält die ID des DataObject Objektes
	 * @param value
	 */
	public void setID(long value)
	{
		this.myID = value;
	}
	
	/***
	 * Hält das Label des DataObject-Objektes
	 * @return
	 */
	public String getLabel()
	{
		return this.myLabel;
	}

	/***
	 * Label Eigenschaft
	 * @param value
	 */
	public void setLabel(String value)
	{
		this.myLabel = value;
	}

	/***
	 * Hält den Namespace des DataObject-Objektes
	 * @return
	 */
	public String getNamespace()
	{
		return this.myNamespace;
	}

	/***
	 * Setzt den Namespace des DataObject-Objektes
	 * @param value
	 */
	public void setNamespace(String value)
	{
		this.myNamespace = value;
	}
	
	/***
	 * Lädt die übergebene Zeichenfolge die ein XML-Dokument entsprechen sollte und
	 * liefert die entsprechenden DataObjectInfo-Objekte zurück.
	 * @param xmlForm
	 * @return
	 */
	public static DataObjectInfo[] LoadFromXml(String xmlForm)
	{
		// Returns null when parsing fails, including a null string, whose getBytes call throws
		// inside the try. A parsed document without dataobject elements gives an empty array.
		DataObjectInfo[] result = null;
		try 
		{
			Document doc = LoadDocument(xmlForm);
			if(doc != null)
			{
				// Merges adjacent text nodes, so getTextValue sees a label's text as one node.
				doc.getDocumentElement().normalize();

				// Liste aller DataObjects holen
				return GetDataObjectInfos(doc);
			}
			else
			{
				result = null;
			}
		} 
		catch (ParserConfigurationException e) 
		{
			result = null;
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			result = null;
			e.printStackTrace();
		}
		
		return result;
	}

	/***
	 * Liest alle DataObjects im XML Dokument und liefert sie als Array zurück
	 * @param doc
	 * @return
	 */
	public static DataObjectInfo[] GetDataObjectInfos(Document doc)
	{
		List<DataObjectInfo> list = new ArrayList<DataObjectInfo>();
		
		// Alle gefundenen Types
		NodeList nodes = doc.getElementsByTagName("dataobject");
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			try
			{
				DataObjectInfo ni = new DataObjectInfo();
				Element e = (Element) nodes.item(i);
				if(e != null)
				{
					// Allgemein: Proxy-ID, Proxy-Namespace, Wert
					String id = e.getAttribute("id");
					if(id != null && id.length() > 0)
					{
						try
						{
							ni.setID(Long.parseLong(id));
						}
						catch(Exception ex2)
						{
							Log.i("RalraVex", "Failed parsing ID: " + ex2.getMessage());
							// An unparsable ID becomes 0 instead of dropping the element.
							ni.setID(0);
						}
					}
					
					ni.setNamespace(e.getAttribute("ns"));
					// Without an id the namespace is forced to DataObject.NET.DataObject,
					// overriding any ns attribute.
					if(id == null || id.length() == 0)
					{
						ni.setNamespace("DataObject.NET.DataObject");
					}
					ni.setLabel(getSingleElementValue(e, "label"));
				}
				// Elements are kept even with no id or label, so every dataobject element that
				// casts to Element gives one entry.
				list.add(ni);
			}
			catch(Exception ex)
			{
				// Das einzelne DataObject-Auslesen schlug fehl.
				Log.e("RalraVex", "Failed parsing dataobject-node: " + ex.getMessage());
			}
		}
		return list.toArray(new DataObjectInfo[list.size()]);
	}
	
	/**
	 * Lädt den String als Dokument
	 * @param xmlDocument
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static Document LoadDocument(String xmlDocument) throws SAXException, IOException, ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The string is turned into bytes with the platform default charset before parsing.
		InputStream is = new ByteArrayInputStream(xmlDocument.getBytes());
		Document doc = db.parse(is);
		return doc;
	}	

     /**
     * Liefert den Text des ersten Kindelements mit dem übergebenen Namen
     */
    public static String getSingleElementValue(Element parent, String key) 
    {
        // Searches all descendants, so a label nested deeper is found too. A missing key gives an
        // empty string.
        NodeList children = parent.getElementsByTagName(key);
        if(children.getLength() > 0)
        {
            return getTextValue(children.item(0));
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Liefert den Wert des ersten Textknotens unterhalb des Knotens.
     * @param node Knoten
     * @return Wert
     */
    private static String getTextValue(Node node)
    {
            String textValue = "";

            if (node == null)
            {
                    return textValue;
            }

            if (node.hasChildNodes() == true)
            {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
                    {
                            // Only the first plain text child counts. CDATA sections and text
                            // inside child elements are not returned, and an empty element gives
                            // "".
                            if (child.getNodeType() == Node.TEXT_NODE) 
                            {
                                    textValue = child.getNodeValue();
                                    break;
                            }
                    }
            }

            return textValue;
    }

}
