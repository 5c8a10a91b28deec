/*
 * Mutable record for one metro area, set and read through public fields.
 */
package com.lorvitix.craigslist.model;

public final class Metro
{
	public String name;
	public String url;
	public String state;
	public String region;
	public boolean isDefault;
}
