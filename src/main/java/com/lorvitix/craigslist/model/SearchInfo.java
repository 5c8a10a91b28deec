/*
 * A plain mutable holder passed between screens, with no behaviour or checks; unset fields keep
 * Java's defaults of null and false.
 */
package com.lorvitix.craigslist.model;

/**
 * What SearchActivity asks for and ItemListActivity turns into the listing request; any string may
 * be null.
 */
public final class SearchInfo
{
	public String location;
	public String baseUrl;
	public String categoryName;
	public String category;
	public String query;
	public String queryExtra;
	public String minAsk;
	public String maxAsk;
	public boolean hasPic;
	public String searchType;
	public String suffix;
	public boolean isSearch;
}
