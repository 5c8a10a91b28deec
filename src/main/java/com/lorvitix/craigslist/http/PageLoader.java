/*
 * Fetches one web page and records how the fetch went. execute chooses the path: with no params it
 * runs a GET through an Apache HttpClient (loadContent), otherwise it POSTs them, URL-encoded or
 * multipart, through HttpURLConnection (postRequest). Both paths share the cookie store from
 * Session.getCookieStore, which storeCookies and addCookieHeader copy into and out of on the POST
 * side, and a 302 answer to a POST is followed by a GET of its Location. The body is cached in
 * content, while status, errorMessage and redirectCount hold the last outcome. The find methods
 * load the page if needed and pull form fields out of its HTML with regular expressions.
 */
package com.lorvitix.craigslist.http;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.RegexMatcher;
import com.lorvitix.craigslist.utils.TlsSocketFactory;

public class PageLoader {
	
	/**
	 * This stays null, so the User-Agent checks in both request paths add no header.
	 */
	private static final String userAgent = null;
	/**
	 * One shared instance is set on every HTTPS POST connection.
	 */
	static final HostnameVerifier platformVerifier = new AllowAllHostnameVerifier(); 
	/**
	 * This is set only together with params, and it picks the Content-Type and body layout in
	 * postRequest.
	 */
	PostEncoding encoding;
	/**
	 * status, errorMessage and redirectCount are reset at the start of each request and read
	 * through isSuccess, getErrorMessage and getRedirectCount.
	 */
	Status status = Status.SUCCESS;
	String errorMessage = "";
	final String charset = "UTF-8";
	int redirectCount = 0;
	/**
	 * A non-null list makes execute POST instead of GET, and each element must be a KeyValue.
	 */
	List params = null;
	/**
	 * This caches the last body: loadContent returns it without any network access while it is
	 * non-null.
	 */
	String content = null;
	String url;
	
	/**
	 * Returns the cached body or performs a GET of url. It returns null for a non-200 status or a
	 * missing entity, and after an exception it returns whatever content already holds.
	 */
	private String loadContent() {
		// The cache lets findInputValue, findInputName and findSubmitName share a single fetch.
		if (content != null) return content;
		status = Status.SUCCESS;
		errorMessage = "";
		redirectCount = 0;

		
		// Each call builds its own registry and connection manager; https URLs go through
		// TlsSocketFactory on port 443.
		TlsSocketFactory sf = new TlsSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sf, 443));

        HttpParams params = new BasicHttpParams();
        params.setParameter("http.conn-manager.max-total", new Integer(30));
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
		

		// The pool allows up to 30 connections in total and 30 per route.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);		
		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		// The redirect handler and the response interceptor below both receive this loader.
		client.setRedirectHandler(new HotspotCancelListener(this));

		HttpGet method = new HttpGet(url);
		method.addHeader("Accept-Encoding", "gzip");
		if (userAgent != null) method.addHeader("User-Agent", userAgent);
			
		try { 
			// Sharing the session store means cookies saved by storeCookies after a POST are sent
			// with this GET.
			client.setCookieStore(Session.getCookieStore());

			client.addResponseInterceptor(new ListPostRunnable(this));
			// HttpClient runs the response interceptors inside execute, before the status is read
			// here.
			HttpResponse response = client.execute(method);
			int responseCode = response.getStatusLine().getStatusCode();
			// Any other status, such as a 404 or a redirect the client did not follow, leaves
			// content null and returns null with WRONG_CODE.
			if (responseCode != 200) {
				status = Status.WRONG_CODE;
				errorMessage = Integer.toString(responseCode);
				Log.w(getClass().getSimpleName(), "Error " + responseCode + " for URL " + url);
				return null;
			}
			HttpEntity entity = response.getEntity();
            // A response without an entity leaves content null while status stays SUCCESS.
            if (entity != null) {
            	// A charset named in the Content-Type header is used directly.
            	String charset = EntityUtils.getContentCharSet(entity);
            	if (charset != null) {
            		content = EntityUtils.toString(entity, charset);
            	} else {
            		// No charset in the response headers: look for one declared in the page itself
            		byte[] data = EntityUtils.toByteArray(entity);
            		// The bytes are decoded as UTF-8 first only so that the page text can be
            		// searched for a declared charset.
            		content = new String(data, "UTF-8");
            		charset = null;            		
            		// The name runs up to the next quote. For example, content="text/html;
            		// charset=utf-8" and <meta charset="utf-8"> yield utf-8. The comparison with
            		// "UTF-8" is case-sensitive.
            		Pattern pattern = Pattern.compile("charset=[\"\']?([^\"\']*)");
            		Matcher matcher = pattern.matcher(content);
            		if (matcher.find()) charset = matcher.group(1);
            		// The same bytes are decoded again with the declared charset. An unknown name
            		// throws UnsupportedEncodingException, which the catch below turns into
            		// FAILURE while content keeps the UTF-8 text, so that text is still returned.
            		if (charset != null && charset.compareTo("UTF-8") != 0) content = new String(data, charset);
            	}
            }
		} catch (Exception e) {
			status = Status.FAILURE;
			// The exception text is appended to the message, which was reset to empty at the top.
			errorMessage = errorMessage + e.toString();
			// Aborting the request releases its connection back to the manager.
			method.abort();
			Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
		}		

		return content;
	}
	
	
	/**
	 * Copies each Set-Cookie header of a POST response into the shared session store. The scan
	 * starts at index 1 because HttpURLConnection returns the status line at index 0, and it ends
	 * at the first missing header. For example, "sid=ab; path=/; domain=.host.org;" gives cookie
	 * sid with value ab, path / and domain .host.org.
	 */
	private static void storeCookies(HttpURLConnection conn) {
		CookieStore store = Session.getCookieStore();
		for (int i = 1; ; ++i) {
			String headerValue = conn.getHeaderField(i);
			if (headerValue == null) break;
			String headerName = conn.getHeaderFieldKey(i).toLowerCase();
			if (headerName == null || headerName.indexOf("set-cookie") < 0) continue;
			String cookieName = RegexMatcher.findGroup(headerValue, "([^=]*)=");
			// The value and the attribute patterns need a terminating semicolon to match.
			String value = RegexMatcher.findGroup(headerValue, "=([^;]*);");
			String domain = RegexMatcher.findGroup(headerValue, "domain=([^;]*);");
			String path = RegexMatcher.findGroup(headerValue, "path=([^;]*);");
			BasicClientCookie c = new BasicClientCookie(cookieName, value);
			c.setDomain(domain);
			c.setPath(path);
			c.setVersion(0);
			// Every stored cookie expires 8 hours from now, that is 28,800,000 ms, whatever the
			// header says.
			long expTime = System.currentTimeMillis() + 8 * 60 * 60 * 1000;
			Date date = new Date(expTime);
			c.setExpiryDate(date);
			store.addCookie(c);
		}
		
	}
	
	/**
	 * POSTs the list to url and returns the body. A 302 is followed by a GET, and any other
	 * non-200 status returns null with WRONG_CODE.
	 */
	private String postRequest(List list, PostEncoding encoding) {
		status = Status.SUCCESS;
		errorMessage = "";
		redirectCount = 0;
		// This replaces the process-wide default SSL socket factory of HttpsURLConnection with one
		// built on TrustAllManager. A failure is ignored, which leaves the previous default in
		// place.
		TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager(this) };
	    try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
		BufferedReader reader = null;

		try {
			URL realUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
			// The cast to HttpsURLConnection is valid only for https URLs.
			if (realUrl.getProtocol().toLowerCase().equals("https")) {
	    		HttpsURLConnection https = (HttpsURLConnection) conn;
	    		// platformVerifier defers to the platform's default hostname verifier.
	    		https.setHostnameVerifier(platformVerifier);
			}
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "en-us;en");
			// The Referer is the target URL itself.
			conn.setRequestProperty("Referer", url);
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
			// The Cookie header is built from the shared store before the connection opens.
			addCookieHeader(conn);
			
			// The millisecond suffix makes the boundary differ from one request to the next.
			String boundary = "----WebKitFormBoundaryBVT2sxet9J7ByESS" + System.currentTimeMillis();
	        // setFollowRedirects is static and affects every later HttpURLConnection in the
	        // process. The instance setting covers this connection, so a 302 reaches the code
	        // below.
	        HttpURLConnection.setFollowRedirects(false);
	        conn.setInstanceFollowRedirects(false);
	        
			// With a null encoding no Content-Type is set and the body stays empty.
			if (encoding == PostEncoding.URL_ENCODED)
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			else if (encoding == PostEncoding.MULTIPART)
				conn.setRequestProperty ("Content-Type", "MultiPart/Form-Data; boundary=" + boundary);
			
			// getOutputStream opens the connection, so every request property must be set before
			// this line.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());

			if (encoding == PostEncoding.URL_ENCODED) {
				String urlParameters = "";
				if (encoding == PostEncoding.URL_ENCODED) {						
					String connector = "";
					// Keys are written as they are and values are URL-encoded, so [(a,"1"),(b,"x
					// y")] becomes "a=1&b=x+y". Every value must be a String.
					for (Object p : list) {
						KeyValue nameValue = (KeyValue) p;
						urlParameters += connector + nameValue.getKey()
							+ "=" + URLEncoder.encode((String) nameValue.getValue());
						connector = "&";
					}
				}
				// writeBytes keeps only the low byte of each char, which is enough here because
				// the encoded text is ASCII.
				out.writeBytes(urlParameters);
			} else if (encoding == PostEncoding.MULTIPART) {
				// The leading CRLF also ends the previous part, which is why the closing boundary
				// below starts with CRLF as well.
				String delimiter = "\r\n--" + boundary + "\r\n";
				for (KeyValue kv : (List<KeyValue>) list) {
					Object value = kv.getValue();
					// Any value that is not a String must be a Bitmap, which is sent as a PNG file
					// part.
					if (value instanceof String) {
						String stringData = "";
						stringData += delimiter;
						stringData += "Content-Disposition: form-data; name=\"" 
							+ kv.getKey() + "\"\r\n";
						stringData += "\r\n";
						stringData += (String) value;
						out.writeBytes(stringData);
					} else {
						Bitmap bitmap = (Bitmap) value;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 90 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
						byte[] image = bos.toByteArray();
						String stringData = "";
						stringData += delimiter;
						stringData += "Content-Disposition: form-data; name=\"" +
								kv.getKey() + "\"; filename=\"" 
								+ kv.getKey() + "\"\r\n";
						stringData += "Content-Type: image/png\r\n";
						stringData += "\r\n";
						out.writeBytes(stringData);
						out.write(image, 0, image.length);
					}
				}
				// The closing delimiter is "--" + boundary + "--".
				String stringData = "";
				stringData += "\r\n";
				stringData += "--" + boundary + "--\r\n";
				out.writeBytes(stringData);
			}

			// getResponseCode sends the request and waits for the status line.
			int responseCode = conn.getResponseCode();
			// Cookies are stored before any branch, so the redirect GET and later requests carry
			// them.
			storeCookies(conn);
			// Only 302 is followed; a 301 or 303 falls into the WRONG_CODE branch.
			if (responseCode == 302) {						
				// The cache is cleared so that loadContent fetches the redirect target instead of
				// returning the old body.
				content = null;
				url = getRedirectUrl(conn);
				// The redirect is counted before the null check, so the "No Redirection URL"
				// failure reports a count of 1.
				redirectCount++;
				if (url == null) {
					status = Status.FAILURE;
					errorMessage = "No Redirection URL";						
					return null;
				}
				// loadContent restarts the count with its own redirects, so this one is added after.
				loadContent();
				redirectCount++;
				return content;
			} else if (responseCode != 200) {
				// The page is logged first: loading it resets status and errorMessage.
				Log.w(getClass().getSimpleName(), "Error " + responseCode + " for URL " + url);
				// This GETs the same url and caches that body in content, even though null is
				// returned below.
				Log.w(getClass().getSimpleName(), "" + loadContent());
				status = Status.WRONG_CODE;
				errorMessage = Integer.toString(responseCode);
				return null;
			}

			// The body is decoded with the platform default charset in an 8096-char buffer.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8096);
			String line;
			content = "";
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators and each line gets a "\n", so CRLF endings
				// become LF.
				content += line + "\n";
			}
			reader.close();
		} catch (ProtocolException e) {
			// On either exception content keeps its earlier value, possibly null or a partial
			// body, and that value is returned.
			status = Status.FAILURE;
			errorMessage = e.toString();
			e.printStackTrace();
		} catch (IOException e) {
			status = Status.FAILURE;
			errorMessage = e.toString();
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return content;
	}
	
	/**
	 * Joins every stored cookie as "a=1;b=2", whatever its domain, path or expiry. An empty store
	 * sends an empty Cookie header.
	 */
	private static void addCookieHeader(HttpURLConnection conn) {
		String cookie = "";
		String separator = "";
		for (Cookie storedCookie : Session.getCookieStore().getCookies()) {
			cookie += separator + storedCookie.getName() + "=" + storedCookie.getValue();
			separator = ";";
		}
		conn.setRequestProperty("Cookie", cookie);
	}
	
	
	private String getRedirectUrl(HttpURLConnection conn) {
		for (int i = 1; ; ++i) {
			String headerValue = conn.getHeaderField(i);
			if (headerValue == null) return null;
			String headerName = conn.getHeaderFieldKey(i).toLowerCase();
			// Any header whose name contains "location" counts as the Location header.
			if (headerName == null || headerName.indexOf("location") < 0) continue;
			if (headerValue.indexOf("http") == 0) return headerValue;
			// Relative location: resolve it against the current URL's protocol, host and port
			try {
				URL currentUrl = new URL(url);
				return currentUrl.getProtocol() + "://" + currentUrl.getHost() + (currentUrl.getPort() < 0 ? "" : ":" + currentUrl.getPort()) + headerValue;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public PageLoader(String url) {
		this.url = url;
	}

	/**
	 * Hands this loader and the listener to a new PageLoadTask.
	 */
	public final void loadAsync(PageListener listener) {
		PageLoadTask task = new PageLoadTask();
		task.setListener(listener);
		task.execute(this);		
	}
	
	/**
	 * URL encoding is the default format for a POST.
	 */
	public final void setParams(List params) {
		setParamsAndEncoding(params, PostEncoding.URL_ENCODED);
	}
	
	public final void setParamsAndEncoding(List params, PostEncoding encoding) {
		this.params = params;
		this.encoding = encoding;
	}
	
	public final void setParamsAndUrl(List params, PostEncoding encoding, String url) {
		this.params = params;
		this.encoding = encoding;
		// A null url keeps the current target.
		if (url != null) this.url = url;
	}
	
	/**
	 * Returns the value of the input named name, for example ab12 from <input type="hidden"
	 * name="token" value="ab12">. The name must follow whitespace and come before value inside the
	 * tag, and it is used as regex text, so metacharacters in it act as regex syntax.
	 */
	public final String findInputValue(String name) {
		String content = loadContent();
		if (content == null) return null;
		// Removing line breaks lets a tag that is split across lines match.
		content = content.replaceAll("[\r\n]", "");
		return RegexMatcher.findGroup(content, "<input[^<>]*[ \t]+name=\"" + name + "\"[^>]*value=\"([^\"]*)\"");
	}
	
	/**
	 * Returns the name of the input whose tag contains value, which is also used as regex text.
	 * The pattern with name before value is tried first, then the one with value before name.
	 */
	public final String findInputName(String value) {
		String content = loadContent();
		if (content == null) return null;
		content = content.replaceAll("[\n\r]", "");
		String result = RegexMatcher.findGroup(content, "<input[^<>]*name=\"([^\"]*)\"[^>]*" + value);
		if (result != null) return result;
		return RegexMatcher.findGroup(content, "<input[^<>]*" + value + "[^>]*name=\"([^\"]*)\"");
	}
	
	public final boolean isSuccess() {
		return status == Status.SUCCESS;
	}
	
	public final String getErrorMessage() {
		return errorMessage;
	}
	
	public final int getRedirectCount() {
		return redirectCount;
	}
	
	/**
	 * A null params list selects the GET path and keeps the cache; otherwise the POST is sent
	 * again on every call.
	 */
	final String execute() {
		if (params == null) return loadContent();
		else return postRequest(params, encoding);
	}

	/**
	 * This returns the cached body and never fetches.
	 */
	public final String getContent() {
		return content;
	}
	
	/**
	 * What the loader last sent: its URL, then each posted key=value.
	 */
	public final String getRequest() {
		String request = url;
		if (params != null) {
			for (Object p : params) {
				// Concatenation uses each value's toString, so a Bitmap value shows as its object
				// string.
				request += "\n" + ((KeyValue) p).getKey() + "=" + ((KeyValue) p).getValue();
			}
		}
		return request;
	}

	/**
	 * type="submit" must come before name in the tag, so <input type="submit" name="go"> yields
	 * go.
	 */
	public final String findSubmitName() {
		String content = loadContent();
		return RegexMatcher.findGroup(content, "type=\"submit\"[^<>]*name=\"([^\"]*)\"");
	}
	
}
