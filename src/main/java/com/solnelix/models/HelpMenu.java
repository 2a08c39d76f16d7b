/*
 * Builds a named menu of name and value pairs in which the constructor puts a section entry
 * carrying the menu name first, and addItem appends after it.
 */
package com.solnelix.models;

import java.util.ArrayList;
import java.util.List;

public class HelpMenu
{
	private List<HelpMenuItem> 		items	= new ArrayList<HelpMenuItem> ();
	private String 		name	= "";	
 	
	/**
	 * Being a non-static inner class, an item can only be created through a HelpMenu instance.
	 */
	public class HelpMenuItem 
	{
		private String 	name 	= "";	
		private String 	value 	= "";
		
		public String getValue() { return value; }
		
		public String getName() { return name; }

		public HelpMenuItem (String name, String value)
		{
			this.name = name;	
			this.value = value;	
		}
	}
	
	public void addItem (String name, String value) 
	{ 
		items.add (new HelpMenuItem (name, value)); 
	}

	public List<HelpMenuItem> getItems() { return items; }

	public HelpMenu (String name, List items)
	{
		this.name 	= name;	
		// The caller's list is kept and changed in place. It must allow add at index 0, and null
		// throws NullPointerException.
		this.items 	= items;	
		// the list starts with a section header carrying the menu name
		this.items.add (0, new HelpMenuItem ("section", name));
	}
}
