/*
 * Reduces HTML to a small subset: table-row, paragraph, hr and br breaks become <br />, img, a and
 * b tags survive without on* event attributes, and every other tag becomes a space. Kept tags are
 * first wrapped in the placeholders U+3010/U+3011 and breaks turned into U+2591, so the generic
 * tag stripper cannot touch them; the placeholders are then turned back into markup.
 */
package com.lorvitix.craigslist.utils;

public final class HtmlFilter
{
	// both arrays are null-terminated; the loops below stop at the null entry
	static String passTags[]={"img","a","b",null};
	static String blockPatterns[] = {"</table>","</tr>","<p\\b[^>]*>","</p>","<hr[^>]*>","<br[^>]*>",null};
     
    /**
     * Runs of three or more breaks collapse to two: "a<p>b</p><p>c" becomes "a<br />b<br /><br
     * />c".
     */
    public static String formatHtml(String content)
    {
      //Replace the blocks and paragraphs tags to the special characters;
      for(int i=0;blockPatterns[i]!=null;i++)
    	content = content.replaceAll("(?i)"+blockPatterns[i],"\u2591");
      
      //Mark the allowed html tags, matched by their whole name
      for(int i=0;passTags[i]!=null;i++)
    	content = content.replaceAll("(?i)<(/?+" + passTags[i] + "\\b[^>]*)>","\u3010$1\u3011");

      //Drop event handler attributes from the allowed tags
      content = content.replaceAll("(?i)\\s+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\u3011]*)(?=[^\u3010\u3011]*\u3011)", "");
      
      //Remove other tags
      content = content.replaceAll("<[^>]*>"," ");
      
      //Replace continuous special characters to only two
      content = content.replaceAll("\u2591{3,}","\u2591\u2591");
      
      //Replace special characters to html tag format
      content = content.replaceAll("\u2591","<br />");
      
      //Restore the allowed html tags
      for(int j=0;passTags[j]!=null;j++)
        	content = content.replaceAll("(?i)\u3010(/?" + passTags[j] + "\\b[^\u3011]*)\u3011","<$1>");
      return content;
    }
}
