package com.solnelix.models;

import java.util.ArrayList;
import java.util.List;

public class Menu2
{
	private List<MenuItem2> 		items	= new ArrayList<MenuItem2> ();
	private String 		name	= "";	
 	
	public class MenuItem2 
	{
		private String 	name 	= "";	
		private String 	value 	= "";
		
		public String getValue() { return value; }
		
		public String getName() { return name; }

		public MenuItem2 (String name, String value)
		{
			this.name = name;	
			this.value = value;	
		}
	}
	
	public void addItem (String name, String value) 
	{ 
		items.add (new MenuItem2 (name, value)); 
	}

	public List<MenuItem2> getItems() { return items; }

	public Menu2 (String name, List items)
	{
		this.name 	= name;	
		// The caller's list is kept and changed in place. It must allow add at index 0, and null
		// throws NullPointerException.
		this.items 	= items;	
		// the list starts with a section header carrying the menu name
		this.items.add (0, new MenuItem2 ("section", name));
	}
}
