/*
 * Builds a posting form as a list of row layouts, collects the text fields and up to eight photos,
 * then submits them through a chain of asynchronous page loads. submitPost checks the fields and
 * sends the first multipart request built from formPage. Each reply comes back to onPageLoaded,
 * which uses state and the reply's page type to choose the next request: confirmation, one image
 * upload per round trip, terms acceptance, or a verification activity whose result continues in
 * onActivityResult. activePage is reused for every request, and each load shows progressDialog,
 * which onPageLoaded cancels when the reply arrives. Camera and gallery results also arrive in
 * onActivityResult; they are scaled and stored in pictures at pictureIndex.
 */
package com.lorvitix.craigslist.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.PostEncoding;
import com.lorvitix.craigslist.http.PostPage;
import com.lorvitix.craigslist.http.PostPageType;
import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.DeviceInfo;
import com.lorvitix.craigslistfree.R;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;

public class PostComposeActivity extends GDListActivity implements PageListener {

	/**
	 * Row layout resource ids in display order, one per list cell; filled through adapter.add in
	 * onCreate.
	 */
	ArrayList<Integer> cells;

	PostComposeLayoutAdapter adapter;
	/**
	 * Dialog for the load in progress; onPageLoaded cancels it on every reply, so one must be
	 * showing before each reply arrives, either directly or through pendingMessage.
	 */
	ProgressDialog progressDialog = null;

	// pending post message, shown as a progress dialog when the activity
	// resumes
	String pendingMessage = null;

	/**
	 * Path the camera is told to write to; set by takePicture, then decoded and deleted in
	 * onActivityResult.
	 */
	String cameraImagePath = null;

	// states
	// POST_COMPOSE_STATE_INITIAL
	// POST_COMPOSE_STATE_SUBMIT
	// POST_COMPOSE_STATE_CONFIRM
	// POST_COMPOSE_STATE_VALID
	PostComposeState state = PostComposeState.INITIAL;

	// POST_COMPOSE_STATE_INITIAL
	PostPage formPage;

	// POST_COMPOSE_STATE_SUBMIT
	PostPage activePage;

	// Form data
	String title = null;
	/**
	 * These values are read by submitPost and written back into the views by bindFormViews when a
	 * row is rebound; null means nothing was entered.
	 */
	String email = null;
	String price = null;
	String location = null;
	String description = null;
	/**
	 * Holds the privacy spinner's item text; only the exact text "Hide" selects the hidden option
	 * in submitPost.
	 */
	String privacy = null;

	/**
	 * Recomputed in onCreate from the form markup; decides whether the price row is added.
	 */
	boolean hasPriceField = true;

	boolean showImages = true;

	/**
	 * Set from Session.isSessionValid in onCreate; true shows the privacy spinner row instead of
	 * the email entry row.
	 */
	boolean useEmailSpinner = false;

	/**
	 * Eight photo slots matching buttons post_image0 to post_image7; null means the slot is empty.
	 * Allocated in onCreate.
	 */
	Bitmap[] pictures = null;
	/**
	 * Slot picked in showPictureMenu; the camera or gallery result and clearPicture act on this
	 * slot, so it must be set before they run.
	 */
	int pictureIndex;

	/**
	 * Next slot to consider for upload; reset to 0 by submitPost and advanced in onPageLoaded past
	 * empty and already-sent slots.
	 */
	int uploadIndex;

	// success flag
	boolean posted = false;

	/**
	 * Reads the image size first, then decodes at a power-of-two reduction so neither side exceeds
	 * 600 pixels.
	 */
	private static Bitmap decodeSampledBitmap(String path) {
		int targetWidth = 600;
		int targetHeight = 600;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		int scalingFactor = 1;
		// Example: 2448x3264 halves to 1224x1632, then 612x816, then 306x408, giving a scaling
		// factor of 8.
		while (imageWidth > targetWidth || imageHeight > targetHeight) {
			imageWidth /= 2;
			imageHeight /= 2;
			scalingFactor *= 2;
		}

		// Decode bitmap with inSampleSize set
		final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		// The decoder reduces each side by this factor, so the example above yields about 306x408.
		sampleOptions.inSampleSize = scalingFactor;
		return BitmapFactory.decodeFile(path, sampleOptions);
	}

	private void showPictureMenu(View view, int index) {
		hideKeyboard(view);

		pictureIndex = index;

		// An empty slot offers capture or gallery; a filled slot adds a Remove choice handled by a
		// different listener class.
		if (pictures[pictureIndex] == null) {
			final String[] items = { "Take Picture", "Pick from Gallery" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Add Picture");
			builder.setItems(items, new PostComposeChoiceListener(this));

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			final String[] items = new String[] { "Take New Picture", "Pick from Gallery", "Remove Picture" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Add/Replace Picture");
			builder.setItems(items, new PostComposeOptionsListener(this));

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void showAlert(String msg, boolean bSuccess) {
		// Stored before the dialog opens so that finishIfPosted, when called, reflects this
		// alert's outcome.
		posted = bSuccess;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(true).setPositiveButton("OK", new PostComposeConfirmListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Each failed check shows an alert and returns before state changes, so no request goes out
	 * and the form stays in INITIAL.
	 */
	private void submitPost() {
		ArrayList parameters = new ArrayList();

		if (title == null || title.length() == 0) {
			showAlert("Please enter a title", false);
			return;
		}

		if (description == null || description.length() == 0) {
			showAlert("Please enter a description", false);
			return;
		}

		// A blank price or location is sent as an empty value rather than left out of the request.
		if (price == null) {
			price = "";
		}

		if (location == null) {
			location = "";
		}

		parameters.add(new KeyValue("PostingTitle", title));
		parameters.add(new KeyValue("Ask", price));
		parameters.add(new KeyValue("postal", location));

		// When the form asks for email confirmation, the typed email fills both fields. Otherwise
		// the saved LOGIN_NAME is used, and if none is saved the method returns without an alert.
		if (formPage.findInputValue("ConfirmEMail") != null) {

			if (email == null || email.length() == 0) {
				showAlert("Please enter your email", false);
				return;
			}

			parameters.add(new KeyValue("FromEMail", email));
			parameters.add(new KeyValue("ConfirmEMail", email));
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			email = prefs.getString("LOGIN_NAME", null);

			if (email == null)
				return;

			parameters.add(new KeyValue("FromEMail", email));
		}

		// reply email privacy
		if (privacy == null || privacy.compareTo("Hide") != 0) {
			parameters.add(new KeyValue("Privacy", "C"));
		} else {
			parameters.add(new KeyValue("Privacy", "A"));
		}

		parameters.add(new KeyValue("PostingBody", description));

		// Reset so image uploads for this submission start again at slot 0.
		uploadIndex = 0;

		// continue submit
		parameters.add(new KeyValue(formPage.findSubmitName(), "Continue"));

		// The form's hidden field, when present, is sent back with the request; every later
		// request in onPageLoaded does the same.
		KeyValue session = formPage.getHiddenField();
		if (session != null) {
			parameters.add(session);
		}

		// Set before the load starts so onPageLoaded reads the reply as the answer to the first
		// submit.
		state = PostComposeState.SUBMIT;

		activePage = new PostPage();
		activePage.setParamsAndUrl(parameters, PostEncoding.MULTIPART, formPage.getFormAction());
		activePage.loadAsync(this);

		// Not cancelable by the user; it stays up until onPageLoaded cancels it.
		progressDialog = ProgressDialog.show(this, "", "Posting. This could take a while ...", true, false);
	}

	private void showSuccessDialog() {
		String msg = "Post Success! Your post should be live in about 15 minutes.";
		String ok = "OK";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If DONE_RATING2 is not yet set, a review button is added and the positive button reads
		// "Later" instead of "OK".
		boolean rated = prefs.getBoolean("DONE_RATING2", false);

		posted = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (!rated) {
			msg = msg + "\n\nLike Craigslist Mobile? Please leave a review on Android Market. Thanks!";
			ok = "Later";
			builder.setNeutralButton("Review it!", new PostComposeReviewListener(this));
		}

		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(ok, new PostComposeActionListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reports RESULT_FIRST_USER to the caller and closes, but only after a posting outcome set
	 * posted to true.
	 */
	final void finishIfPosted() {
		if (posted) {
			setResult(RESULT_FIRST_USER, new Intent());
			finish();
		}
	}

	/**
	 * Called for each row view; every lookup may return null because a row holds only some fields.
	 * Saved text is restored before the watcher is attached, so restoring does not trigger that
	 * watcher.
	 */
	final void bindFormViews(View view) {
		EditText title = (EditText) view.findViewById(R.id.post_title);
		if (title != null) {
			if (this.title != null) {
				title.setText(this.title);
			}

			title.addTextChangedListener(new PostComposeTitleWatcher(this, title));
		}

		EditText email = (EditText) view.findViewById(R.id.post_email);
		if (email != null) {
			if (this.email != null) {
				email.setText(this.email);
			}

			email.addTextChangedListener(new PostComposeBodyWatcher(this, email));
		}

		Spinner privacySpinner = (Spinner) view.findViewById(R.id.post_email2);
		if (privacySpinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.post_email_option_array,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			privacySpinner.setAdapter(adapter);

			if (this.privacy != null) {
				// Selects the item whose text equals the saved value exactly; if nothing matches,
				// the default selection stays.
				for (int i = 0; i < adapter.getCount(); ++i) {
					CharSequence item = adapter.getItem(i);
					if (this.privacy.compareTo(item.toString()) == 0) {
						privacySpinner.setSelection(i);
					}
				}
			}

			privacySpinner.setOnItemSelectedListener(new PostComposeSpinnerListener(this));
		}

		EditText price = (EditText) view.findViewById(R.id.post_price);
		if (price != null) {
			if (this.price != null) {
				price.setText(this.price);
			}

			price.addTextChangedListener(new PostComposeFieldWatcher(this, price));
		}

		EditText location = (EditText) view.findViewById(R.id.post_location);
		if (location != null) {
			if (this.location != null) {
				location.setText(this.location);
			}

			location.addTextChangedListener(new PostComposeTitleWatcher2(this, location));
		}

		EditText desc = (EditText) view.findViewById(R.id.post_description);
		if (desc != null) {
			if (this.description != null) {
				desc.setText(this.description);
			}

			desc.addTextChangedListener(new PostComposeBodyWatcher2(this, desc));
		}

		// Filled slots show their bitmap with an empty label; empty slots keep the look from their
		// layout.
		Button image = (Button) view.findViewById(R.id.post_image0);
		if (image != null && pictures[0] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[0]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image1);
		if (image != null && pictures[1] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[1]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image2);
		if (image != null && pictures[2] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[2]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image3);
		if (image != null && pictures[3] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[3]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image4);
		if (image != null && pictures[4] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[4]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image5);
		if (image != null && pictures[5] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[5]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image6);
		if (image != null && pictures[6] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[6]));
			image.setText("");
		}

		image = (Button) view.findViewById(R.id.post_image7);
		if (image != null && pictures[7] != null) {
			image.setBackgroundDrawable(new BitmapDrawable(pictures[7]));
			image.setText("");
		}
	}

	@Override
	public final void onPageLoaded(PageLoader loader) {
		// A reply that arrives after the activity started finishing is ignored, so no dialogs open
		// on a closing window.
		if (isFinishing())
			return;

		// always cancel previous progress dialog
		progressDialog.cancel();

		// Empty content returns without an alert, leaving state unchanged.
		String html = activePage.getContent();
		if (html == null)
			return;

		if (state == PostComposeState.SUBMIT) {
			PostPageType pageType = activePage.getPageType();
			// The confirm page is answered by sending all of its inputs back with its submit
			// button, and the flow moves to CONFIRM.
			if (pageType == PostPageType.POST_PAGE_CONFIRM) {
				ArrayList parameters = activePage.getFormInputs();
				parameters.add(new KeyValue(activePage.findSubmitName(), "Continue"));
				state = PostComposeState.CONFIRM;
				activePage.setParamsAndUrl(parameters, PostEncoding.MULTIPART, activePage.getFormAction());
				activePage.loadAsync(this);
				// Unlike the first submit, this dialog can be cancelled by the user.
				progressDialog = ProgressDialog.show(this, "", "Confirming. Please wait...", true, true);
			} else if (pageType == PostPageType.POST_PAGE_COMPOSE) {
				showAlert("Please fill in all fields", false);
			} else if (pageType == PostPageType.POST_PAGE_EMAIL_IN_BODY) {
				showAlert("Your email address is included in the body of your posting, "
						+ "exposing you to phishing attacks and spam. Please consider removing it.", false);
			} else if (pageType == PostPageType.POST_PAGE_ADD_IMAGE) {
				// upload images one by one
				while (uploadIndex < 8 && pictures[uploadIndex] == null) {
					uploadIndex++;
				}

				// Example with photos in slots 2 and 5: the first image page sends image #3 and
				// sets uploadIndex to 3; the next sends image #6 and sets it to 6; the third finds
				// no more photos and sends "fin".
				if (uploadIndex < 8) {
					int imageIndex = uploadIndex;

					ArrayList parameters = new ArrayList();

					KeyValue session = activePage.getHiddenField();
					if (session != null) {
						parameters.add(session);
					}

					// add image
					String next = "add";

					// The name of the input paired with the "add" value is taken from the current
					// page and sent with that value.
					String name = activePage.findInputName(next);
					parameters.add(new KeyValue(name, next));
					// The bitmap goes in as the "file" part, which is why this request uses
					// multipart encoding.
					parameters.add(new KeyValue("file", pictures[imageIndex]));

					next = activePage.findSubmitName();
					parameters.add(new KeyValue(next, "add image"));

					activePage.setParamsAndUrl(parameters, PostEncoding.MULTIPART, activePage.getFormAction());
					activePage.loadAsync(this);

					progressDialog = ProgressDialog.show(this, "", "Uploading image #" + (imageIndex + 1) + ", please wait...",
							true, false);

					// Moved past the slot just sent, so the next image page picks the following
					// non-empty slot.
					++uploadIndex;
				} else {
					ArrayList parameters = new ArrayList();

					KeyValue session = activePage.getHiddenField();
					if (session != null) {
						parameters.add(session);
					}

					// image done
					String next = "fin";

					// Same lookup as the add step, but with the "fin" value, to tell the server
					// the image step is over.
					String name = activePage.findInputName(next);
					parameters.add(new KeyValue(name, next));

					next = activePage.findSubmitName();
					parameters.add(new KeyValue(next, "Done with Images"));

					if (session != null) {
						parameters.add(session);
					}

					// URL_ENCODED this time
					activePage.setParamsAndUrl(parameters, PostEncoding.URL_ENCODED, activePage.getFormAction());
					activePage.loadAsync(this);

					progressDialog = ProgressDialog.show(this, "", "Please wait...", true, false);
				}
			} else {
				// Success is recognised only by this exact text in the reply.
				if (html.indexOf("Your posting can be seen") >= 0) {
					showSuccessDialog();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Show Error, Cancel and Bug Report are handled by the listener classes;
					// openPreview and sendBugReport below are the actions they can reach.
					builder.setMessage("Unknown Error").setCancelable(true)
							.setPositiveButton("Show Error", new PostComposeCancelListener2(this))
							.setNegativeButton("Cancel", new PostComposeCancelListener(this))
							.setNeutralButton("Bug Report", new PostComposeSaveListener(this));

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		} else if (state == PostComposeState.CONFIRM) {
			// Replies to the confirm and terms requests are handled here, since the state stays
			// CONFIRM until a verification code is sent.
			PostPageType pageType = activePage.getPageType();
			// The verification page's iframe source goes to VerificationActivity; its result comes
			// back under request code 1338 in onActivityResult.
			if (pageType == PostPageType.POST_PAGE_VERIFICATION) {
				Intent intent = new Intent(this, VerificationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("VerificationUrl", activePage.getIframeSrc());
				intent.putExtras(bundle);
				startActivityForResult(intent, 1338);
			} else if (pageType == PostPageType.POST_PAGE_TERM_OF_USE) {
				// continue submit
				ArrayList parameters = activePage.getFormInputs();
				// Terms are accepted by sending all of the page's inputs back with the accept
				// label; the next reply is again handled in this branch.
				parameters.add(new KeyValue(activePage.findSubmitName(), "ACCEPT the terms of use"));
				activePage.setParamsAndUrl(parameters, PostEncoding.MULTIPART, activePage.getFormAction());
				activePage.loadAsync(this);
				progressDialog = ProgressDialog.show(this, "", "Posting. Please wait...", true, true);
			} else if (pageType == PostPageType.POST_PAGE_PHONE_VERIFICATION) {
				showAlert("Craigslist requires an account, verified by phone, for posting in this categorie. "
						+ "Please visit Craigslist website to verify your account.", true);
			} else {
				// A success page shows the success dialog, and an email follow-up notice is
				// reported as a success. Any other page becomes an error alert.
				if (html.indexOf("Your posting can be seen") >= 0) {
					showSuccessDialog();
				} else if (html.indexOf("You should receive an email shortly") >= 0) {
					showAlert("IMPORTANT - FURTHER ACTION IS REQUIRED TO COMPLETE YOUR REQUEST! "
							+ "You should receive an email shortly with a link to publish your ads.", true);
				} else {
					// Removes tags and decodes HTML entities to make a plain message, for example
					// "<p>Bad &amp; input</p>" becomes "Bad & input".
					String message = html.replaceAll("<[^>]*>", "");
					message = StringEscapeUtils.unescapeHtml4(message).trim();
					showAlert(message, false);
				}
			}
		} else if (state == PostComposeState.VALID) {
			// After a verification code is sent, the email notice is checked before the success
			// text. Even an unrecognised reply is shown with posted set to true.
			if (html.indexOf("You should receive an email shortly") >= 0) {
				showAlert("IMPORTANT - FURTHER ACTION IS REQUIRED TO COMPLETE YOUR REQUEST! "
						+ "You should receive an email shortly with a link to publish your ads.", true);
			} else if (html.indexOf("Your posting can be seen") >= 0) {
				showSuccessDialog();
			} else {
				String message = html.replaceAll("<[^>]*>", "");
				message = StringEscapeUtils.unescapeHtml4(message).trim();
				showAlert(message, true);
			}
		}
	}

	@Override
	public final boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean res = true;

		// Position 0 is the only item added in onCreate, the Export item, which submits the post.
		switch (position) {
		case 0:
			submitPost();
			break;

		default:
			res = super.onHandleActionBarItemClick(item, position);
			break;
		}

		return res;
	}

	/**
	 * Each addPictureN passes its fixed slot N to showPictureMenu.
	 */
	public void addPicture0(View view) {
		showPictureMenu(view, 0);
	}

	public void addPicture1(View view) {
		showPictureMenu(view, 1);
	}

	public void addPicture2(View view) {
		showPictureMenu(view, 2);
	}

	public void addPicture3(View view) {
		showPictureMenu(view, 3);
	}

	public void addPicture4(View view) {
		showPictureMenu(view, 4);
	}

	public void addPicture5(View view) {
		showPictureMenu(view, 5);
	}

	public void addPicture6(View view) {
		showPictureMenu(view, 6);
	}

	public void addPicture7(View view) {
		showPictureMenu(view, 7);
	}

	final void openPreview() {
		// Does nothing before the first request, since there is no reply to show yet.
		if (activePage == null)
			return;

		Intent intent = new Intent(this, BrowserActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("url", "https://post.craigslist.org/");
		// The browser activity gets the last reply's HTML together with the posting site's base
		// address.
		bundle.putString("htmlPage", activePage.getContent());
		intent.putExtras(bundle);

		startActivity(intent);
	}

	final void sendBugReport() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// The report joins device details with the last request and its reply, when a request has
		// been made.
		String reportText = new DeviceInfo(getApplicationContext()).getDeviceInfo();
		if (activePage != null) {
			String request = activePage.getRequest();
			reportText += (request + "\n");

			String reply = activePage.getContent();
			reportText += reply;
		}

		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "bugs@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Craigslist Mobile Bug Report - Posting");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportText);

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	final void takePicture() {
		// Named by the current time in milliseconds, so each capture gets a new file under
		// external storage.
		cameraImagePath = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".JPG";

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Build file location URI and store in an intent extra
		Uri fileUri = Uri.fromFile(new File(cameraImagePath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		// Request code 1337 marks a camera capture in onActivityResult.
		startActivityForResult(intent, 1337);
	}

	final void clearPicture() {
		// Empties the slot, then resets that slot's button to the "Add Picture" label and the
		// white background.
		pictures[pictureIndex] = null;

		Button button;

		switch (pictureIndex) {
		case 0:
			button = (Button) findViewById(R.id.post_image0);
			break;

		case 1:
			button = (Button) findViewById(R.id.post_image1);
			break;

		case 2:
			button = (Button) findViewById(R.id.post_image2);
			break;

		case 3:
			button = (Button) findViewById(R.id.post_image3);
			break;

		case 4:
			button = (Button) findViewById(R.id.post_image4);
			break;

		case 5:
			button = (Button) findViewById(R.id.post_image5);
			break;

		case 6:
			button = (Button) findViewById(R.id.post_image6);
			break;

		case 7:
			button = (Button) findViewById(R.id.post_image7);
			break;

		default:
			return;
		}

		button.setText("Add Picture");
		button.setBackgroundResource(R.drawable.white_button);
	}

	final void pickPicture() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1339 marks a gallery pick in onActivityResult.
		startActivityForResult(intent, 1339);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;

		// Verification result: without data nothing changes, and the flow stays in CONFIRM.
		if (requestCode == 1338) {
			if (data == null)
				return;

			// The returned code is sent as the challenge field together with the current page's
			// inputs and submit button.
			String code = data.getExtras().getString("verificationCode");
			ArrayList parameters = activePage.getFormInputs();
			parameters.add(new KeyValue("recaptcha_challenge_field", code));
			parameters.add(new KeyValue(activePage.findSubmitName(), "Contineu"));

			// Set before the load so the reply is handled by the VALID branch of onPageLoaded.
			state = PostComposeState.VALID;

			activePage.setParamsAndUrl(parameters, PostEncoding.MULTIPART, activePage.getFormAction());
			activePage.loadAsync(this);
			// No dialog is shown here; onResume shows this message, because it runs after
			// onActivityResult when the activity returns to the front.
			pendingMessage = "Posting, almost done...";

		} else if ((requestCode == 1337 || requestCode == 1339) && resultCode == RESULT_OK) {

			// Camera and gallery results are used only when the other activity returned RESULT_OK.
			if (requestCode == 1337) {
				// We always scale the output to no more than 600x600

				if (cameraImagePath != null) {
					// Only the scaled bitmap is kept; the full-size capture file is deleted right
					// after decoding.
					bitmap = decodeSampledBitmap(cameraImagePath);
					File file = new File(cameraImagePath);
					file.delete();
				}
			} else if (data != null) {
				Uri uri = data.getData();

				if (uri != null) {
					// The picked image's file path is read from the DATA column of the content
					// query and then decoded from disk.
					String[] filePath = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePath[0]);
						String imagePath = cursor.getString(columnIndex);

						bitmap = decodeSampledBitmap(imagePath);
					}

					// The cursor is closed whether or not a row was found.
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// Maps pictureIndex to its button id and stores the result in that slot, even when the
			// result is null.
			int id = 0;

			switch (pictureIndex) {
			case 0:
				id = R.id.post_image0;
				pictures[0] = bitmap;
				break;

			case 1:
				id = R.id.post_image1;
				pictures[1] = bitmap;
				break;

			case 2:
				id = R.id.post_image2;
				pictures[2] = bitmap;
				break;

			case 3:
				id = R.id.post_image3;
				pictures[3] = bitmap;
				break;

			case 4:
				id = R.id.post_image4;
				pictures[4] = bitmap;
				break;

			case 5:
				id = R.id.post_image5;
				pictures[5] = bitmap;
				break;

			case 6:
				id = R.id.post_image6;
				pictures[6] = bitmap;
				break;

			case 7:
				id = R.id.post_image7;
				pictures[7] = bitmap;
				break;

			default:
				return;
			}

			// The button is redrawn only when a bitmap was decoded.
			if (bitmap != null) {
				Button button = (Button) findViewById(id);
				button.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				button.setText("");
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The form page comes from the Session attribute; without it the activity closes, because
		// submitPost and the price check need it.
		formPage = (PostPage) Session.takeAttribute("POST_PAGE");

		if (formPage == null) {
			finish();
			return;
		}

		cells = new ArrayList();
		adapter = new PostComposeLayoutAdapter(this, this, cells);
		setListAdapter(adapter);

		// If a size="4" or size="3" input exists, then we use price field
		String size = formPage.findInputName("size=\"4\"");
		// A text input with size="4", or failing that size="3", marks the form as having a price
		// field.
		if (size == null) {
			size = formPage.findInputName("size=\"3\"");
		}

		if (size != null) {
			hasPriceField = true;
		} else {
			hasPriceField = false;
		}

		formPage.getContent();

		// A valid session switches the email row to the privacy spinner, and submitPost then uses
		// the saved login name when the form has no email confirmation input.
		useEmailSpinner = Session.isSessionValid();

		// Row order is title, email, optional price, location, the two image rows, description,
		// button and footer.
		adapter.add(R.layout.post_title_cell);

		if (useEmailSpinner) {
			adapter.add(R.layout.post_email2_cell);
		} else {
			adapter.add(R.layout.post_email_cell);
		}

		if (hasPriceField) {
			adapter.add(R.layout.post_price_cell);
		}

		adapter.add(R.layout.post_location_cell);

		if (showImages) {
			adapter.add(R.layout.post_image_cell);
			adapter.add(R.layout.post_image_cell2);
		}

		adapter.add(R.layout.post_description_cell);
		adapter.add(R.layout.post_button_cell);
		adapter.add(R.layout.post_footer_cell);

		ListView list = getListView();

		// Rows are separated by 1-pixel white dividers.
		list.setDivider(new ColorDrawable(0xffffffff));
		list.setDividerHeight(1);
		list.setBackgroundResource(R.drawable.list_bg_odd);

		setTitle("Compose New Post");

		addActionBarItem(ActionBarItem.Type.Export);

		// Must exist before any row is bound, because bindFormViews reads all eight slots.
		pictures = new Bitmap[8];

		ActionBar bar = getGDActionBar();
		// Replaces the action bar's home icon with the compose icon.
		ImageButton button = (ImageButton) bar.findViewById(R.id.gd_action_bar_home_item);
		button.setImageDrawable(getResources().getDrawable(R.drawable.gd_action_bar_compose));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted with a confirmation dialog, so discarding the post needs the Yes
		// choice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("Are you sure to cancel the post?").setCancelable(false)
					.setPositiveButton("Yes", new PostComposeDiscardListener(this))
					.setNegativeButton("No", new PostComposeNoopListener(this));

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shows the message that onActivityResult left, then clears it so it appears only once.
		if (pendingMessage != null) {
			progressDialog = ProgressDialog.show(this, "", pendingMessage, true, true);
			pendingMessage = null;
		}
	}

	public void postAds(View view) {
		// Same submit as the action bar item, but the keyboard is hidden first.
		hideKeyboard(view);
		submitPost();
	}
}
