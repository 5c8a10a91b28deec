/*
 * Loads pages of the posting flow into a shared content field and reads them with regular
 * expressions and marker phrases. load clears the old page and starts a task, and cancel stops it.
 * The readers classify the page, turn radio buttons into sections, and gather form inputs, a
 * hidden field, the form action and links. While content is null, each reader returns an empty
 * list, null or POST_PAGE_UNKNOWN.
 */
package com.lorvitix.craigslist.http;

import java.util.ArrayList;

import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.model.Section;
import com.lorvitix.craigslist.utils.RegexMatcher;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public final class PostPage extends PageLoader {
	/**
	 * Keeps the task started by the latest load so cancel can stop it; each load replaces it.
	 */
	PageLoadTask loadTask = null;

    public PostPage() {
        super(null);
    }

	/**
	 * Each radio input becomes a section, for example `<input type="radio" name="id"
	 * value="fso">for sale by owner` gives name "for sale by owner", code "id" and url "fso". A
	 * "bypass this step" choice, when present, is added first.
	 */
	public final ArrayList<Section> loadContent() {
        ArrayList<Section> sections = new ArrayList<>();
        if (content != null) {
            String content = this.content;
            if (content != null) {
                String name;
                if (content.indexOf("bypass this step") >= 0) {
                    Section section = new Section();
                    RegexMatcher regexMatcher = new RegexMatcher(content, "<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"[^>]*><big>bypass this step</big>", null, null);
                    
                    if (regexMatcher.find()) {
                        section.name = "Bypass this step";
                        section.code = regexMatcher.group(1);
                        section.url = regexMatcher.group(2);
                        sections.add(section);
                    }
                }
                RegexMatcher radioMatcher = new RegexMatcher(content, "<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"[^>]*>([^<]*)", null, null);
              
                while (radioMatcher.find()) {
                    name = radioMatcher.group(1);
                    String value = radioMatcher.group(2);
                    String label = radioMatcher.group(3);
                    // The scan stops at the first incomplete match rather than skipping it, so
                    // later radios are not read.
                    if (name == null || value == null || label == null) {
                        break;
                    }
                    Section section = new Section();
                    // Whitespace runs are collapsed before entities are decoded, so "  cars
                    // &amp;\n trucks " becomes "cars & trucks".
                    section.name = StringEscapeUtils.unescapeHtml4(StringUtils.normalizeSpace(label)).trim();
                    section.code = name;
                    section.url = value;
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    public final void load(String url, PageListener pageListener) {
        // Clearing content first makes every reader report nothing until content is set again.
        content = null;
        this.url = url;
        loadTask = new PageLoadTask();
        loadTask.setListener(pageListener);
        loadTask.execute(this);
    }
    
    public final KeyValue getHiddenField() {
    	KeyValue hidden = null;
        if (content != null) {
            // Line breaks are removed so a tag split across lines still matches. Only the first
            // hidden input whose name has at least 10 characters is returned, and shorter names
            // are skipped.
            String content = this.content.replaceAll("[\r\n]", "");
            RegexMatcher regexMatcher = new RegexMatcher(content, "<input type=\"hidden\" name=\"([^\"]{10,})\" value=\"([^\"]*)\">", null, null);
           
            if (regexMatcher.find()) {
            	String name = regexMatcher.group(1);
                String value = regexMatcher.group(2);
                if (name != null && value != null) {
                	hidden = new KeyValue(name, value);
                }
            }
        }
        return hidden;
    }

    public final String getFormAction() {
    	String formAction = null;
        if (content != null) {
            formAction = RegexMatcher.findGroup(content, "action=\"([^\"]*)\"");
            // relative actions are resolved against the posting host
            if (formAction != null && formAction.indexOf("http://") < 0 && formAction.indexOf("https://") < 0) {
                formAction = "https://post.craigslist.org" + formAction;
            }
        }
        return formAction;
    }

    public final void cancel() {
        if (loadTask != null) {
            loadTask.cancel(false);
            // Dropping the reference makes a second cancel, or one before any load, do nothing.
            loadTask = null;
        }
    }

    public final String getPostToClassifiedsLink() {
		String link = null;
        if (content != null) {
            link = RegexMatcher.findGroup(content, "<li><a[^>]*href=\"([^\"]*)\">post to classifieds</a>");
        }
        return link;
    }

    /**
     * The first matching phrase wins, so a page containing both "posting body" and "please choose
     * a category:" is a category page. Either phone phrase makes the page a phone verification
     * page once the first five checks fail. POST_PAGE_MAIN is never returned here.
     */
    public final PostPageType getPageType() {
    	if (content == null) {
            return PostPageType.POST_PAGE_UNKNOWN;
        }
    	if(content.indexOf("images to be displayed with this posting") >= 0){
    		return PostPageType.POST_PAGE_ADD_IMAGE;
    	} else if (content.indexOf("what type of posting is this:") >= 0) {
            return PostPageType.POST_PAGE_SECTION;
        } else if (content.indexOf("please choose a category:") >= 0) {
            return PostPageType.POST_PAGE_CATEGORY;
        } else if (content.indexOf("posting body") >= 0) {
            return PostPageType.POST_PAGE_COMPOSE;
        } else if (content.indexOf("choose the location that fits best:") >= 0) {
            return PostPageType.POST_PAGE_SUBURB;
        } else if (content.indexOf("Telephone Account Verification") < 0 && content.indexOf("Phone verified") < 0) {
            if (content.indexOf("To finalize your post") >= 0) {
                return PostPageType.POST_PAGE_VERIFICATION;
            }
            if (content.indexOf("Please review and confirm") >= 0) {
                return PostPageType.POST_PAGE_CONFIRM;
            }
            if (content.indexOf("MODIFICATIONS TO THIS AGREEMENT") >= 0) {
                return PostPageType.POST_PAGE_TERM_OF_USE;
            }
            if (content.indexOf("You need to have a") >= 0) {
                return PostPageType.POST_PAGE_PHONE_VERIFICATION;
            }
            if (content.indexOf("needs to be authenticated by phone") >= 0) {
                return PostPageType.POST_PAGE_PHONE_VERIFICATION;
            }
            if (content.indexOf("Which of these locations fits best") >= 0) {
                return PostPageType.POST_PAGE_AREA;
            }
            if (content.indexOf("your email address is included in the body of your posting") >= 0) {
                return PostPageType.POST_PAGE_EMAIL_IN_BODY;
            }
            return PostPageType.POST_PAGE_UNKNOWN;
        } else {
            return PostPageType.POST_PAGE_PHONE_VERIFICATION;
        }
    }

    public final ArrayList<KeyValue> getFormInputs() {
        ArrayList<KeyValue> inputs = new ArrayList<>();
       
        if (content != null) {
            // The pattern needs name before value inside the tag, so an input written with value
            // first is not collected.
            RegexMatcher regexMatcher = new RegexMatcher(content, "<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"", "<form", "</form>");
            
            while (regexMatcher.find()) {
            	String name = regexMatcher.group(1);
                String value = regexMatcher.group(2);
                if (name == null || value == null) {
                    break;
                }
                inputs.add(new KeyValue(name, value));
            }
        }
        return inputs;
    }
    /**
     * [^<]* lets other attributes and line breaks come before src, but not a following tag.
     */
    static String iframePattern = "<iframe[^<]*src=\"([^\"]*)\"";
	public final String getIframeSrc() {
		if (content == null) {
			return null;
		}
		return RegexMatcher.findGroup(content, iframePattern);
	}
}
