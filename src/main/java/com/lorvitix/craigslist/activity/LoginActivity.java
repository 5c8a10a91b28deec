/*
 * Signs a user in: login saves the typed name and password to default preferences, reads them
 * back, checks both are present, resets Session cookies and starts a LoginPage with this activity
 * as listener. The answer arrives in one of two callbacks. onLoginResult copies cookies into the
 * WebView store and finishes with result code 1 on success. onRecaptchaRequired opens
 * VerificationActivity, and onActivityResult then resubmits with the returned code. A failed
 * LoginPage is kept so its server page can be shown or mailed.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitix.craigslistfree.R;

import greendroid.app.GDActivity;

import java.util.List;

import org.apache.http.cookie.Cookie;

import com.lorvitix.craigslist.http.LoginListener;
import com.lorvitix.craigslist.http.LoginPage;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.DeviceInfo;

public class LoginActivity extends GDActivity implements LoginListener {
	/**
	 * Filled from preferences in onCreate and from the fields in login; onActivityResult resubmits
	 * with them.
	 */
	String username = null;
	String password = null;
	ProgressDialog progressDialog = null;
	/**
	 * The last failed LoginPage, read by openAccountPage, openTermsPage and sendBugReport.
	 */
	LoginPage loginResult = null;
	
	/**
	 * Copies each cookie from Session's cookie store into the WebView CookieManager as
	 * "name=value; domain=...; path=...", set against the accounts URL, so WebView pages send the
	 * same cookies. Session cookies are removed first, and the 900 ms pause gives that removal
	 * time to finish before new cookies are set; sync() then writes them out.
	 */
	private void copyCookiesToWebView() {
	    List cookies = Session.getCookieStore().getCookies();
	    	    
	    CookieSyncManager.createInstance(getApplicationContext());
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    cookieManager.removeSessionCookie();
	    
	    SystemClock.sleep(900);
	    
	    for(int i=0; i < cookies.size(); i++) {
	        Cookie cookie = (Cookie)cookies.get(i);
	        String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
	        cookieManager.setCookie("https://accounts.craigslist.org/", cookieString);
	        String cookieLog = "Cookies " + cookie.getDomain() + "||||" + cookieString;
	    }
	    CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Shows the server's terms page in BrowserActivity with its 30-row text area shrunk to 10
	 * rows, after copying cookies so the browser carries the same session.
	 */
	private void openTermsPage() {
		copyCookiesToWebView();

		Intent myIntent = new Intent(LoginActivity.this, BrowserActivity.class);
		Bundle b = new Bundle();
		b.putString("url", "https://accounts.craigslist.org/");
		String termHtml = loginResult.getContent();
		termHtml = termHtml.replace("rows=\"30\"", "rows=\"10\"");
		b.putString("htmlPage", termHtml);
		myIntent.putExtras(b);
		LoginActivity.this.startActivity(myIntent);
	}

	/**
	 * Without loginResult only device details are sent; otherwise the redirect count, error
	 * message and server content are appended.
	 */
	final void sendBugReport() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
		String mailBody = deviceInfo.getDeviceInfo();

    	if (loginResult != null) {
        	mailBody += loginResult.getRedirectCount() + "\n";
    		mailBody += loginResult.getErrorMessage() + "\n";
    		mailBody += loginResult.getContent();
    	}
		
		intent.setType("text/plain");
		intent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "bugreport@example.com" } );
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Craigslist Mobile Bug Report - Login");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
		startActivity(Intent.createChooser(intent, "Send mail..."));
	}

	@Override
	public final void onRecaptchaRequired(LoginPage loginPage) {
		progressDialog.cancel();
		
		// The value from loadContent is used as the verification URL. Null means no challenge page
		// can be opened here, so the user is told to verify in a browser instead.
		String verificationUrl = loginPage.loadContent();
		if (verificationUrl != null) {
			Intent myIntent = new Intent(LoginActivity.this, VerificationActivity.class);
			Bundle b = new Bundle();
			b.putString("VerificationUrl", verificationUrl);
			myIntent.putExtras(b);
			// Request code 1200; the code the user enters comes back through onActivityResult.
			LoginActivity.this.startActivityForResult(myIntent, 1200);
		} else {
			TextView text = (TextView)findViewById(R.id.login_info);
			text.setText("Please verifiy your account using a Browser");
		}
	}

	@Override
	public final void onLoginResult(boolean result, String message, LoginPage loginPage) {
		if (!isFinishing()) {
			String content = loginPage.getContent();
			if (result) {
				copyCookiesToWebView();

				Toast.makeText(getApplicationContext(), "Successfully login", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("loginStatue", true);
				intent.putExtras(b);
				// The caller receives result code 1 with loginStatue true on success.
				LoginActivity.this.setResult(1, intent);
				finish();
			} else {
				// A failed login whose page holds the terms of use opens the terms page instead of
				// the error dialog.
				if (content != null && content.contains("CRAIGSLIST TERMS OF USE")) {
					loginResult = loginPage;
					openTermsPage();
				} else {
					loginResult = loginPage;

					TextView text = (TextView)findViewById(R.id.login_info);
					
					if (message == null) {
						text.setText("Login failed");
					} else {
						text.setText(message);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setMessage("Login failed: " + (message == null ? "" : message) + "\nShow message from the server?")
						   .setCancelable(false)
					       .setPositiveButton("Yes", new LoginConfirmListener(this))
					       .setNegativeButton("Cancel", new LoginCancelListener(this))
	                       .setNeutralButton("Bug Report", new LoginRetryListener(LoginActivity.this));
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			// progressDialog must already exist here; login and onActivityResult create it right
			// after starting each request.
			progressDialog.cancel();
		}
	}

	/**
	 * Shows the stored server response in BrowserActivity and does nothing before a login has
	 * failed.
	 */
	final void openAccountPage() {
		if (loginResult != null) {
			Intent myIntent = new Intent(LoginActivity.this, BrowserActivity.class);
			Bundle b = new Bundle();
			b.putString("url", "https://accounts.craigslist.org/");
			b.putString("htmlPage", loginResult.getContent());
			myIntent.putExtras(b);
			LoginActivity.this.startActivity(myIntent);
		}
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * Reads both fields, then saves them; blank fields remove the stored value rather than saving
	 * an empty string, so the read-back below catches them.
	 */
	public void login(View v) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		EditText edit = (EditText)findViewById(R.id.login_name);
		if (edit != null) {
			username = edit.getText().toString();
		}
		edit = (EditText)findViewById(R.id.login_pass);
		if (edit != null) {
			password = edit.getText().toString();
		}

		SharedPreferences.Editor editor = pref.edit();
		if (username != null && username.length() > 0) {
			editor.putString("LOGIN_NAME", username);
		} else {
			editor.remove("LOGIN_NAME");
		}
		if (password != null && password.length() > 0) {
			editor.putString("LOGIN_PASS", password);
		} else {
			editor.remove("LOGIN_PASS");
		}
		editor.commit();

		// Each attempt starts without cookies left from an earlier session.
		Session.resetCookies();
		
		TextView text = (TextView)findViewById(R.id.login_info);
		text.setText("Login ....");

		// The values are read back after commit, so the checks see exactly what was just saved.
		SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(this);
		String name = pref2.getString("LOGIN_NAME", null);
		String pass = pref2.getString("LOGIN_PASS", null);
		
		if (name == null || name.length() == 0) {
			text.setText("Please Enter username");
			return;
		}
		if (pass == null || pass.length() == 0) {
			text.setText("Please Enter password");
			return;
		}
		
		LoginPage loginPage = new LoginPage();
		loginPage.login(name, pass, this);
						
		progressDialog = ProgressDialog.show(this, "", "Logging in, please wait...", true, true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity with data is treated as the verification result, and its code is
		// submitted together with the stored username and password.
		if (data == null) {
			return;
		}

		Bundle extras = data.getExtras();
		String verificationCode = extras.getString("verificationCode");
		LoginPage loginPage = new LoginPage();
		loginPage.submitChallenge(username, password, this, verificationCode);
		progressDialog = ProgressDialog.show(this, "", "Logging in, please wait...", true, true);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.login_view);
		setTitle("Login");

		// Prefills both fields from preferences and attaches watchers, then focuses the name field
		// and asks for the soft keyboard.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		username = pref.getString("LOGIN_NAME", null);
		password = pref.getString("LOGIN_PASS", null);

		EditText edit = (EditText)findViewById(R.id.login_name);
		if (edit != null) {
			if (username != null && username.length() > 0) {
				edit.setText(username);
			}
			edit.addTextChangedListener(new LoginUsernameWatcher(this, edit));
		}
		edit = (EditText)findViewById(R.id.login_pass);
		if (edit != null) {
			if (password != null && password.length() > 0) {
				edit.setText(password);
			}
			edit.addTextChangedListener(new LoginPasswordWatcher(this, edit));
			edit.setOnEditorActionListener(new LoginEditorActionListener(this));
		}

		edit = (EditText)findViewById(R.id.login_name);
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Opens the signup page in an outside app through ACTION_VIEW.
	 */
	public void signup(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://accounts.craigslist.org/signup")));
	}
}
