/*
 * Mutable pair of a label and an option value, held in public fields.
 */
package com.lorvitix.craigslist.model;

public final class Option
{
	public String label;
	public String optionValue;
}
