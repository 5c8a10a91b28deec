/*
 * Lets a list adapter expose its section labels and each section's first position.
 */
package com.lorvitix.craigslist.utils;

public interface SectionAdapter
{
	Object[] getSections();
	int getPositionForSection(int section);
}
