/*
 * Holds one listing's fields and derives display strings from them. postedAt is parsed on demand
 * with shared static formatters, trying a pattern with a time zone before one without. getDateLine
 * and getAge both fall back when parsing fails. getBody strips markup, and getListingId takes the
 * numeric id from the URL.
 */
package com.lorvitix.craigslist.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.lorvitix.craigslist.utils.RegexMatcher;

import org.apache.commons.text.StringEscapeUtils;

public final class Listing
{
	public String title;
	public String price;
	public String location;
	public String url;
	public String replyAddress;
	public String postedAt;
	public String image;
	public String body;
	public String attributes;
	public ArrayList images;
	public String contact;
	public String phone;
	
	/**
	 * Each is created on first use, by parseDate or getDateLine, and shared by all instances.
	 */
	static SimpleDateFormat postedDateFormat = null;
	static SimpleDateFormat postedDateFormatNoZone = null;
	static SimpleDateFormat shortDateFormat = null;
	
	private static Date parseDate(String date)
	{
		if (postedDateFormat == null) {
			postedDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mma zzz", Locale.US);
		}
		if (postedDateFormatNoZone == null) {
			postedDateFormatNoZone = new SimpleDateFormat("yyyy-MM-dd hh:mma", Locale.US);
		}
		
		// Parsing with a ParsePosition returns null on failure instead of throwing, which lets the
		// zone-less pattern be tried next; either pattern may match a prefix and ignore trailing
		// text.
		Date ret =  postedDateFormat.parse(date, new ParsePosition(0));
		if (ret == null) {
			ret = postedDateFormatNoZone.parse(date, new ParsePosition(0));
		}
		
		return ret;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getPrice()
	{
		// Returns price unchanged in every case, including null or empty.
		return price == null || price.length() == 0 ? price : price;
	}
	
	public final String getDateLine()
	{
		if (postedAt == null) {
            return location;
		} 
		
		Date date = parseDate(postedAt);
		if (date == null) {
            return location;
		} 
		
		if (shortDateFormat == null) {
			// Uses the default locale, unlike the parsing formats, which are fixed to US.
			shortDateFormat = new SimpleDateFormat("MMM d");
		}
		
		String dateStr = shortDateFormat.format(date);
		// Location comes first, joined to the date by a star separator; with no location only the
		// short date remains.
		String ret = location != null ? location + "  \u2727  " : "";
		
		ret = ret + (dateStr != null ? dateStr : "");
		return ret;
	}
	
	public final String getImageUrl()
	{
		// The first entry of images wins over the single image field.
		if (images != null && images.size() > 0) return (String)images.get(0);
		if (image != null) return image;
		return null;
	}
	
	public final String getAge()
	{
		if (postedAt != null) {
			Date date = parseDate(postedAt);
			if (date != null) {
				long time = date.getTime();
				
				// Seconds elapsed; a post stamped in the future counts as 0. Example: 3 days old
				// is 72 hours, not under 48, so it reads "3 days"; 40 days is 5 weeks, not under
				// 5, so 40 / 30 gives "1 months".
				int diff = (int)((System.currentTimeMillis() - time) / 1000);
				if (diff < 0) {
					diff = 0;
				}
				
				if (diff < 60) return diff + " secs";
				
				diff /= 60;
				if (diff < 60) return diff + " mins";
				
				diff /= 60;
				if (diff < 48) return diff + " hours";
				
				diff /= 24;
				if (diff < 14) return diff + " days";
				
				int weeks = diff / 7;
				if (weeks < 5) return weeks + " weeks";
				
				// months are counted from days
				diff /= 30;
				return diff + " months";
			}
		}
		
		return "";
	}
	
	public final String getBody()
	{
		if (body != null) {
			// Entities are unescaped before tags are stripped, so escaped markup such as &lt;b&gt;
			// is removed too; newlines are dropped without adding spaces.
			return StringEscapeUtils.unescapeHtml4(body).replaceAll("\\<.*?\\>", "").replaceAll("\n", "");
		}
		return "";
	}
	
	public final String getListingId()
	{
		if (url != null) {
			// The captured group is the run of digits after the last slash that comes before the
			// .html ending.
			return RegexMatcher.findGroup(url, ".*/([0-9]+).html");
		}
		return "";
	}
	
	public final String getUrl()
	{
		return url;
	}
}
