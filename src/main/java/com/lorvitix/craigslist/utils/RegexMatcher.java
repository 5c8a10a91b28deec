/*
 * Regex helpers that can first narrow the input to the text between two marker strings. The static
 * methods return the first capture group of the first match, or null; an instance keeps a Matcher
 * over the narrowed text so callers can loop with find() and group().
 */
package com.lorvitix.craigslist.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexMatcher {
	
	/**
	 * Stays null when the input is null or a marker is missing, so find() returns false and
	 * group() returns null instead of throwing.
	 */
	Matcher matcher = null;
	
	/**
	 * Creates a matcher that will match input sequence based on the parameters provided. 
	 * If either of the delimiters is NULL, it will be substituted for the start/end of the text to parse.
	 * If no csSpecifier or seDelimSpecifier are present, it will match within all text.
	 * Use find() to see if a match exists, and group() to obtain the matched text.
	 * 
	 * @param toParse A String containing the page text to parse.
	 * @param regExp The regular expression to use for the match.
	 * @param csSpecifier The 'start' token of the text to parse.
	 * @param seDelimSpecifier The 'end' token of the text to parse.
	 */
    public RegexMatcher(final String toParse, final String regExp, final String csSpecifier, final String seDelimSpecifier)
    {
        if (toParse != null)
        {
            String parseThis = substringBetween(toParse, csSpecifier, seDelimSpecifier); 
            if(parseThis != null)
            {
                // An invalid expression throws PatternSyntaxException from the constructor.
                Pattern p = Pattern.compile(regExp); 
                this.matcher = p.matcher(parseThis);    
            }
        }
    }
	
	/**
	 * Easy function to find a regular expression group on a string.
	 * If the string to match is NULL or if the regular expression does not match anything, this function will return NULL.
	 * @param toParse A String to parse.
	 * @param regExp The regular expression to use.
	 * @return A string either containing the regular expression group or NULL.
	 */
	public static String findGroup(final String toParse, final String regExp)
	{
		// The expression needs at least one capturing group, or group(1) throws; a group that took
		// no part in the match also yields null.
		String result = null;
		
		if (toParse != null)
		{
			final Pattern pattern = Pattern.compile(regExp);
			final Matcher matcher = pattern.matcher(toParse);
			
			if(matcher.find())
			{
				result = matcher.group(1);
			}
		}
		
		return result;
	}	
	
	/**
	 * Returns a string containing what's between the start and 
	 * end strings. If either the start or the end strings are NULL, the start or end of the string is used. 
	 * If the input is NULL, NULL is returned; an empty input is returned as is.
	 * 
	 * @param sourceString A String to parse.
	 * @param start The start string to use.
	 * @param end The end string to use.
	 * @return A string either containing the substring or NULL.
	 */
	public static String substringBetween(final String sourceString, final String start, final String end)
	{
		String result = null;
		
		if (sourceString == null)
			result = null;
		else
		{
			if (sourceString.length() == 0)
				result = sourceString;
			else
			{
				// Example: "<b>x</b>" between "<b>" and "</b>" gives startIndex 3 and endIndex 4,
				// so "x".
				int startIndex, endIndex = -1;
				
				if(start == null)
				{
					startIndex = 0;	
				}
				else
				{
					// A missing start marker returns null rather than falling back to the start of
					// the text.
					startIndex = sourceString.indexOf(start, 0);
					if(startIndex < 0)
					{
						return result;
					}
					startIndex += start.length();
				}
				if(end == null)
				{
					endIndex = sourceString.length();
				}
				else
				{
					// The end marker is searched only after the start marker, so an earlier
					// occurrence of it is ignored.
					endIndex = sourceString.indexOf(end, startIndex);
					if(endIndex < 0)
					{
						return result;
					}
				}
				if(endIndex < startIndex)
				{
					return result;
				}
				
				result = sourceString.substring(startIndex, endIndex);
			}
		}
		
		return result;
	}
	
	/**
	 * A combination of "substringBetween" and "findGroup" functions.
	 * 
	 * @param sourceString A String to parse.
	 * @param group The regular expression to use.
	 * @param start The start string to use.
	 * @param end The end string to use.
	 * @return A string either containing the substring or NULL.
	 */
	public static String extractGroupBetween(final String sourceString, final String group, final String start, final String end) {
		
		String result = null;
		
		if (sourceString != null)
		{
			// Example: "a<b>id=42</b>" with "id=(\\d+)" between "<b>" and "</b>" returns "42".
			final String toParse = RegexMatcher.substringBetween(sourceString, start, end);
			if (toParse != null) {
				result = RegexMatcher.findGroup(toParse, group);
			}
		}
		
		return result;
	}
	
	public final String group(final int index) {
		// Calling group before a successful find() makes Matcher throw IllegalStateException.
		return (this.matcher == null) ? null : matcher.group(index);
	}
	
    public final boolean find()
    {
        return (this.matcher == null) ? false : this.matcher.find();
    }
	
}
