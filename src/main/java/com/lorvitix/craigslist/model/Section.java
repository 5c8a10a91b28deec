/*
 * Mutable record for one section, held in three public string fields.
 */
package com.lorvitix.craigslist.model;

public final class Section
{
	public String name;
	public String url;
	public String code;
}
