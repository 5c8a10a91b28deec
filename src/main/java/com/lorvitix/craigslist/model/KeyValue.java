/*
 * Pairs a string key with an untyped value; the constructor sets both and no method here changes
 * them.
 */
package com.lorvitix.craigslist.model;

public final class KeyValue
{
	String key;
	Object value;
	
	
	public KeyValue(String key, Object value)
	{
		this.key = key;
		this.value = value;
	}
	
	public final String getKey()
	{
		return key;
	}
	
	public final Object getValue()
	{
		return value;
	}
}
