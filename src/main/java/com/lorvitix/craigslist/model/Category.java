/*
 * Mutable record for one category row, set and read through public fields.
 */
package com.lorvitix.craigslist.model;

public final class Category
{
	public String name;
	public String url;
	public String section;
	public boolean enabled;
}
