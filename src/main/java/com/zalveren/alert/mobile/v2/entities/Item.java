/*
 * Holds a named entry with data, a java.sql.Date, a path and an int icon, all set once in the
 * constructor and only read afterwards; items sort by name, ignoring case.
 */
package com.zalveren.alert.mobile.v2.entities;

import java.sql.Date;

public class Item implements Comparable<Item>
{
	private String _name;
	private String _data;
	private String _path;
	private Date _date;
	private int _icon;

	public Item(String name, String data, Date date, String path, int icon)
	{
		_name = name;
		_data = data;
		_date = date;
		_path = path;
		_icon = icon;
	}

	public String getName()
	{
		return _name;
	}

	public String getData()
	{
		return _data;
	}

	public Date getDate()
	{
		return _date;
	}
	public String getPath()
	{
		return _path;
	}

	public int getIcon()
	{
		return _icon;
	}

	/**
	 * Compares lower-cased names, so "apple" against "Banana" gives a negative result. A null name
	 * on this item throws IllegalArgumentException, and a null name on the other item throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Item o)
	{
		if(this._name != null)
		{
			return this._name.toLowerCase().compareTo(o.getName().toLowerCase());
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
}
