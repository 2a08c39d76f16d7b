/*
 * Collects named entries under a section title: addEntry wraps each name and value list in a
 * SectionEntry and appends it, so getEntries returns them in insertion order.
 */
package com.solnelix.models;

import java.util.ArrayList;
import java.util.List;

public class Section
{	
	private String 						title 		= "";
	private String 						name		= "";
	private List <Section.SectionEntry> entries 	= new ArrayList <Section.SectionEntry> ();
	
	/**
	 * Inner, not static, so each entry holds a reference to its enclosing Section.
	 */
	public class SectionEntry 
	{
		private String 	name 	= "";	
		private List 	values 	= new ArrayList ();

		public List getValues() { return values; }
		
		public String getName() { return name; }

		public SectionEntry  (String name, List values)
		{
			this.name = name;	
			this.values = values;	
		}
	}
	
	public void addEntry (String name, List values) 
	{ 
		entries.add(new Section.SectionEntry(name, values)); 
	}

	public List getEntries() { return entries; }

	public String getTitle() { return title; }

	public Section (String name, String title)
	{
		this.name 	= name;	
		this.title 	= title;	
	}
}
