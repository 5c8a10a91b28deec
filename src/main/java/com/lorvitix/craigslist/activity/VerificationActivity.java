/*
 * Runs a two-step word-verification exchange through one CaptchaParser. onCreate loads the
 * challenge page under DOWNLOAD_VERIFICATION_IMAGE, and onPageLoaded then shows the image and
 * focuses the answer field. verifiy posts the challenge value and the typed words under
 * GET_VERIFICATION_CODE, and the next onPageLoaded returns the resulting code to the caller with
 * result code 1. The step field tells the shared onPageLoaded callback which response it is
 * handling, so it must be set before each loadAsync.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.http.CaptchaParser;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslistfree.R;

import greendroid.app.GDActivity;
import greendroid.widget.AsyncImageView;

import java.util.ArrayList;

public class VerificationActivity extends GDActivity implements PageListener, AsyncImageView.OnImageLoadedListener {

	/**
	 * member variables
	 */
	CaptchaParser verificationRequest = null;
	VerificationStep step;
	ProgressDialog progressDialog = null;

	/**
	 * Clears and focuses the answer field and requests the soft keyboard. It runs after the image
	 * URL is set and again when the image loads, and each call replaces the editor listener with a
	 * fresh one.
	 */
	private void focusWordsField() {

		EditText editText = (EditText) findViewById(R.id.verification_words);
		editText.requestFocus();
		editText.setText("");

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		editText.setOnEditorActionListener(new VerificationEditorActionListener(this));

	}

	private void loadVerificationImage() {

		// loadContent yields a relative image path, or null when none was found; the path is
		// appended to the fixed service base before the image is fetched.
		final String rawUrl = verificationRequest.loadContent();
		if (rawUrl != null) {

			String url = "http://www.google.com/recaptcha/api/" + rawUrl;
			AsyncImageView imageView = (AsyncImageView) findViewById(R.id.verification_image);
			imageView.setUrl(url);

			focusWordsField();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("Cannot load the verification words, please go back and try again.")
					.setCancelable(false).setPositiveButton("OK", new VerificationDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	/**
	 * Focusing again here also clears any text typed while the image was still loading.
	 */
	@Override
	public final void onImageLoaded() {

		focusWordsField();

	}

	@Override
	public final void onPageLoaded(PageLoader loader) {

		// Once the activity is finishing, the response is ignored entirely.
		if (!this.isFinishing()) {

			// cancel the progress dialog
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			// A failed load only closes the progress dialog, so the user stays on the current
			// step.
			if (loader.isSuccess()) {
				switch (step) {
				case DOWNLOAD_VERIFICATION_IMAGE:

					this.loadVerificationImage();

					break;

				case GET_VERIFICATION_CODE:

					final String code = verificationRequest.getTextareaContent();
					// With no code in the response, the image is loaded again from the parser and
					// the field is cleared for another try; step stays at GET_VERIFICATION_CODE.
					if (code == null) {
						// load the verification image again
						this.loadVerificationImage();
						break;
					}

					// The code goes back under the "verificationCode" extra with result code 1,
					// and finish then closes the screen.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("verificationCode", code);
					intent.putExtras(bundle);
					// set the return data
					setResult(1, intent);
					finish();

				default:
					break;
				}
			}

		}

	}

	/**
	 * Button handler that closes without setting a result, so the caller receives the default
	 * RESULT_CANCELED.
	 */
	public void cancel(View v) {

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.verification_view);

		// The starting Intent must carry extras holding a "VerificationUrl" string.
		Bundle bundle = this.getIntent().getExtras();
		String verificationUrl = bundle.getString("VerificationUrl");
		step = VerificationStep.DOWNLOAD_VERIFICATION_IMAGE;
		verificationRequest = new CaptchaParser(verificationUrl);
		verificationRequest.loadAsync(this);

		setTitle("Words Verification");

		// Stored so that onPageLoaded can close it when the response arrives.
		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

	}

	/**
	 * The step is switched before posting so the response is read as the verification result
	 * rather than a new image. The challenge value comes from the page loaded earlier, so this
	 * must run after that load succeeded.
	 */
	public void verifiy(View v) {

		step = VerificationStep.GET_VERIFICATION_CODE;
		EditText editText = (EditText) findViewById(R.id.verification_words);
		final String words = editText.getText().toString();

		// set parameter
		ArrayList<KeyValue> params = new ArrayList<KeyValue>();
		params.add(new KeyValue("recaptcha_challenge_field", verificationRequest.getChallengeValue()));
		// Values are sent as typed; the request form-encodes them.
		params.add(new KeyValue("recaptcha_response_field", words));

		// The submit button's own name and value are posted too, as a browser sends them with the
		// form.
		params.add(new KeyValue("submit", "I'm a human"));
		verificationRequest.setParams(params);
		// load the content of response page
		verificationRequest.loadAsync(this);

		progressDialog = ProgressDialog.show(this, "", "Verifying. Please wait...", true, true);

	}
}
