/*
 * Holds a list of DataObjectInfo entries and converts it to and from XML. The document has a
 * dataobjectcollection root with version "1" and one dataobject element per item, each carrying id
 * and ns attributes and a label child. ToXmlFile writes that document into an app-private file
 * through ToXml. FromXml parses a stream and rebuilds the list with GetDataObjectInfos, which
 * reads only dataobject elements, so the version attribute is written but never checked. Null
 * items are skipped on save, and an element whose parsing throws is logged and dropped.
 */
package at.ralravex.mobilecubesandroidclient;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataObjectInfoCollection 
{
	/**
	 * These names are used by the writer. The reader uses the same literals directly, so a change
	 * here must be made there too.
	 */
	public static String DATAOBJECTCOLLECTION = "dataobjectcollection";
	public static String DATAOBJECT = "dataobject";
	public static String ID = "id";
	public static String NAMESPACE = "ns";
	public static String LABEL = "label";
	public static String VERSION = "version";
	
	private ArrayList<DataObjectInfo> myItems = new ArrayList<DataObjectInfo>();
	
	public DataObjectInfo get(int index)
	{
		return myItems.get(index);
	}
	
	public ArrayList<DataObjectInfo> getItems()
	{
		// Returns the collection's own list, so callers that add or remove entries change this
		// collection.
		return myItems;
	}
	
    /**
     * Speichert die Daten am Gerät
     * @param ctx
     * @param filename
     * @throws ParserConfigurationException
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     * @throws IOException 
     */
    public void ToXmlFile(Context ctx, String filename) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException
    {         
    	// Try-with-resources closes the file even when ToXml throws. MODE_PRIVATE replaces any
    	// earlier contents of the file.
    	try (FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE))
    	{
    		// Eingestellte Werte speichern
    		StreamResult res = new StreamResult(fos);
    		ToXml(res);
    	}
    }
	
    /**
     * Speichert die Daten im übergebenen Stream
     * @param out
     * @throws ParserConfigurationException
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     */
    public void ToXml(StreamResult out) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException
    {         
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
        // ***** Basisinformation
        Element rootElement = doc.createElement(DATAOBJECTCOLLECTION);
        doc.appendChild(rootElement);
        
        // Versionsnummer
        rootElement.setAttribute(VERSION, "1");

        // Null items produce no element, so the file can hold fewer entries than the list.
        for(DataObjectInfo d : myItems)
        {
        	if(d != null)
        	{
        		Element e = doc.createElement(DATAOBJECT);
            	rootElement.appendChild(e);
            	// The id is written in decimal, for example 42 as "42", which Long.parseLong reads
            	// back on load.
            	e.setAttribute(ID, String.valueOf(d.getID()));
            	e.setAttribute(NAMESPACE, d.getNamespace());
            	
            	// Label
            	Element labelElement = doc.createElement(LABEL);
            	e.appendChild(labelElement);
            	// The label goes into a text child, which getTextValue later finds as the first
            	// text node.
            	labelElement.setTextContent(d.getLabel());
        	}
        }

        // Ausgabe
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// A default transformer copies the DOM to the output unchanged.
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource src = new DOMSource(doc);
        transformer.transform(src, out);
    }	
    
    public static DataObjectInfoCollection FromXml(InputStream ins) throws ParserConfigurationException, SAXException, IOException
    {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();

		// The stream is not closed here, so the caller keeps ownership of it.
		Document doc = db.parse(ins);
		// Normalizing merges adjacent text nodes, so getTextValue's first text node holds the
		// whole label.
		doc.getDocumentElement().normalize();
		
		DataObjectInfoCollection ditc = new DataObjectInfoCollection();
		
		// Alle Items aus dem Dokument extrahieren
		ditc.myItems = GetDataObjectInfos(doc);
		
		return ditc;
    }
    
  	/***
  	 * Liest alle DataObjectInfos im XML Dokument und liefert sie als Liste zurück
  	 * @param doc
  	 * @return
  	 */
  	public static ArrayList<DataObjectInfo> GetDataObjectInfos(Document doc)
  	{
  		// getElementsByTagName finds dataobject elements at any depth, in document order.
  		ArrayList<DataObjectInfo> list = new ArrayList<DataObjectInfo>();
  		
  		// Alle gefundenen Items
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
  					// getAttribute returns "" for a missing attribute, so a missing id leaves the
  					// ID at 0. A non-numeric id such as "abc" is logged and also set to 0.
  					if(id != null && id.length() > 0)
  					{
  						try
  						{
  							ni.setID(Long.parseLong(id));
  						}
  						catch(Exception ex2)
  						{
  							Log.i("RalraVex", "Failed parsing ID: " + ex2.getMessage());
  							ni.setID(0);
  						}
  					}
  					
  					ni.setNamespace(e.getAttribute("ns"));
  					// Without an id, the namespace is replaced by "DataObject.NET.DataObject" even
  					// if an ns attribute is present.
  					if(id == null || id.length() == 0)
  					{
  						ni.setNamespace("DataObject.NET.DataObject");
  					}
  					ni.setLabel(getSingleElementValue(e, "label"));
  				}
  				// The entry is added even when the element was null, and it then keeps its default
  				// values.
  				list.add(ni);
  			}
  			catch(Exception ex)
  			{
  				// Das einzelne DataObject-Auslesen schlug fehl.
  				Log.e("RalraVex", "Failed parsing dataobject-node: " + ex.getMessage());
  			}
  		}
  		return list;
  	}	
    
  	
    /**
     * Liefert den Text des ersten Kindelements mit dem übergebenen Namen
     */
    public static String getSingleElementValue(Element parent, String key) 
    {
        // The search covers all descendants, not only direct children, and takes the first match
        // in document order.
        NodeList children = parent.getElementsByTagName(key);
        if(children.getLength() > 0)
        {
            return getTextValue(children.item(0));
        }
        else
        {
            // A missing label yields an empty string rather than null.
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
                    // Only the first text child counts. For example, <label>a<b/>c</label> gives
                    // "a", and a child of another node type, such as a CDATA section, is skipped.
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
                    {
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
