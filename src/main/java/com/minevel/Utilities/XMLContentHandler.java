/*
 * SAX handler that turns XML into lists of key-value maps for the tag names passed to the
 * constructor. Each start of a tracked tag appends an empty map to that tag's list. Each leaf
 * element that ends directly inside the innermost open tracked tag stores its trimmed text in that
 * map under its own name. The openParents stack, pushed when a start follows a start and popped on
 * the matching end, decides which element a leaf belongs to. When a bg element ends, the b maps
 * collected inside it get a position label and the group's own leaf values; getContents then
 * returns the finished per-tag lists.
 */
package com.minevel.Utilities;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {

	private String lastEvent = null;
	private String lastTag = null;
	
	private ArrayList<String> elementName;
	private ArrayList<String> openParents;
	private ArrayList<HashMap<String, Object>> store;
	private HashMap<String, Object> entry;
	
	/**
	 * These start at -1, so the first s, ag or m start makes the counter 0, the index of the
	 * latest such tag.
	 */
	private int sids = -1;
	private int agids = -1;
	private int mids = -1;
	
	/**
	 * The group id rises by one at each bg end; buttonCount counts the b entries tagged with the
	 * current id.
	 */
	private int buttonGroupID = 0;
	private int buttonCount = 0;
	private HashMap<String, Object> buttonGroupProperties = null;
	
	private HashMap<String,Object> items = null;
	private HashMap<String,Object> parents = null;
	
	private String currentTagName = null;
	private String currentEndTagName = null;
	
	private String currentTagValue = null;
	private String currentParentValue = null;
	
	private StringBuilder builder = null;
	
	/**
	 * The caller's list is kept by reference and read during the whole parse.
	 */
	public XMLContentHandler(ArrayList<String> elementName) {
		super();
		this.elementName = elementName;
	}


	/**
	 * Text can arrive in several chunks, and whitespace between tags also lands here; endElement
	 * trims the joined result.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}


	@Override
	public void startDocument() throws SAXException {
		builder = new StringBuilder();
		items = new HashMap<String,Object>();
		parents = new HashMap<String,Object>();
		for(int i=0; i<elementName.size(); i++){
			parents.put(elementName.get(i), new ArrayList<HashMap<String,Object>>());
		}
		openParents = new ArrayList<String>();
	}

	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
    throws SAXException {
		super.startElement(uri, localName, name, attributes);
		currentTagName = localName;
		
		if(currentTagName.equals("s")){
			sids++;
		}else if(currentTagName.equals("ag")){
			agids++;
		}else if(currentTagName.equals("m")){
			mids++;
		}
		
		// Every occurrence of a tracked tag gets its own map, so the last map in the list always
		// belongs to the most recent occurrence.
		if(elementName.contains(currentTagName)){
			currentParentValue = currentTagName;
			store = (ArrayList<HashMap<String,Object>>)parents.get(currentParentValue);
			
			HashMap<String, Object> st = new HashMap<String, Object>();
			store.add(st);
			st = null;
			store = null;
		}
		
		// A start right after a start means lastTag encloses this element, so lastTag becomes an
		// open parent; each element is pushed only once, at its first child.
		if(lastEvent != null && lastEvent.equals("start")){
			openParents.add(lastTag);
		}
		
		lastEvent = "start";
		lastTag = currentTagName;
		
		if(currentTagName.equals("bg")){
			buttonGroupProperties = new HashMap<String, Object>();
		}
	}

	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		currentTagValue = builder.toString().trim();
		
		if(currentTagValue.contains("[UDID]")){
			currentTagValue = currentTagValue.replace("[UDID]", ACoreServices.getUDID());
		}
		
		// Two ends in a row mean the element now closing had children, so it becomes the parent
		// whose entry is finished.
		if(lastEvent.equals("end")){
			currentParentValue = localName;
		}

		lastEvent = "end";
		
		// For example, with b tracked, <b><t>x</t></b> stores {t=x} in b's newest map;
		// currentTagName is null when a parent closes, so only leaves are stored.
		if(elementName.contains(currentParentValue) && openParents.get(openParents.size()-1).equals(currentParentValue)){
			if(currentTagName != null){
				store = (ArrayList<HashMap<String,Object>>)parents.get(currentParentValue);
				entry = store.get(store.size()-1);
			
				entry.put(currentTagName, currentTagValue);
				
				entry = null;
				store = null;
			}
		}
		
		// Leaf values directly under bg become group properties; a childless b right under bg is
		// excluded.
		if(currentTagName != null && openParents.get(openParents.size() -1).equals("bg") && !lastTag.equals("b")){
			buttonGroupProperties.put(currentTagName, currentTagValue);
		}
		
		currentTagValue = null;
		currentTagName = null;
		builder = null;
		// A fresh builder keeps the next element's text from mixing with this one.
		builder = new StringBuilder();
		
		currentEndTagName = localName;
		
		// A tracked tag without child elements is never pushed onto openParents, so it never reaches
		// items.
		if(elementName.contains(currentEndTagName) && openParents.get(openParents.size()-1).equals(currentParentValue)){
			store = (ArrayList<HashMap<String,Object>>)parents.get(currentParentValue);
			entry = store.get(store.size()-1);
			
			// For example, after two s starts sids is 1, so the e entry records sid 1; age and me
			// pair with agid and mid the same way.
			if(currentEndTagName.equals("e")){
				entry.put("sid", sids);
			}else if(currentEndTagName.equals("age")){
				entry.put("agid", agids);
			}else if(currentEndTagName.equals("me")){
				entry.put("mid", mids);
			}
			
			if(currentEndTagName.equals("b")){
				if(openParents.size() >= 2 && 
						openParents.get(openParents.size()-2).equals("bg")){
					entry.put("bgid", Integer.valueOf(buttonGroupID));
					buttonCount++;
				}
			}
			
			// items holds the same list object as parents, so repeated puts for the same tag only
			// replace it with itself.
			items.put(currentEndTagName, store);
			
			entry = null;
			store = null;
		}
		
		// For example, with three buttons in the group, the labels go first (pos becomes 2),
		// center (3 is not 2), then last (3 equals 3); a lone button gets single.
		if(currentEndTagName.equals("bg")){
			ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>> ) parents.get("b");
			int pos = -1;
			for(int i=0; i<temp.size(); i++){
				HashMap<String, Object> bholder = temp.get(i);
				if(bholder.get("bgid") != null && GenericViewController.getInteger(bholder, "bgid") == buttonGroupID){
					if(pos == -1){
						if(buttonCount == 1){
							bholder.put("groupedType", "single");
						}else{
							pos = 1;
							bholder.put("groupedType", "first");
						}
					}else{
						if(buttonCount == pos){
							bholder.put("groupedType", "last");
						}else{
							bholder.put("groupedType", "center");
						}
					}
					pos++;
					// putAll overwrites button keys of the same name, groupedType included.
					bholder.putAll(buttonGroupProperties);
				}
			}
			
			buttonGroupProperties = null;
			buttonGroupID++;
			buttonCount = 0;
		}
		
		if(openParents.get(openParents.size()-1).equals(currentEndTagName)){
			openParents.remove(openParents.size()-1);
			// The enclosing open tag is the parent again for the leaves that follow.
			if(openParents.size() > 0) currentParentValue = openParents.get(openParents.size()-1);
		}
		
		
	}
	
	@Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Only the working structures are dropped; items survives for getContents.
        parents = null;
        openParents = null;
    }
	
	/**
	 * Returns null before startDocument runs.
	 */
	public HashMap<String,Object> getContents(){
		return items;
	}
}
