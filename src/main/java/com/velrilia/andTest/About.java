/*
 * Shows an About screen whose buttons, help text and version line depend on the build flavor and
 * on whether it was opened in monitor mode. open() starts it with an "about_context" extra, which
 * onCreate reads to set aboutMode before choosing the help text. The static helpers build a
 * plain-text device report from DeviceUtils sections and hand it to a mail chooser, share a store
 * link by mail, or open the online help page in a viewer. The button handlers at the end call
 * those helpers through the context and activity fields that onCreate fills in, so they rely on
 * onCreate having run.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class About extends AppCompatActivity {

	/**
	 * Holds the application context, set in onCreate and passed to the report and mail helpers by
	 * sendEmail.
	 */
	Context context;
	Activity activity;
	/**
	 * Starts as the normal context and changes only in onCreate, where it picks the help text and
	 * can hide the license button.
	 */
	int aboutMode;

	public About() {
		this.aboutMode = ScrollingActivityStart.ABOUT_CONTEXT_NORMAL;
	}

	// Report builder

	public static String buildReport(Activity act, Context context, boolean addBugPrompt, boolean addSuggestionPrompt) {
		// Sections are appended in a fixed order: device, OS, chipset (API 21 and up only),
		// context, extended, then store or build, then version, and finally the optional prompts.
		String report = "";

		// basic device data
		report += DeviceUtils.getDeviceSection(false);
		report += DeviceUtils.getOsSection(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			report += DeviceUtils.getSocSection(false);
		}
		report += DeviceUtils.getContextSection(act, context, false);
		report += DeviceUtils.getExtendedSection(null, context, false, false);

		// Build and version
		String snippet = DeviceUtils.getStoreSection(false);
		report += snippet;
		// The build section is a fallback, so a report carries only one of the two. For example,
		// an empty store section is followed by the build section, while a non-empty one means no
		// build section is appended.
		if (snippet.length() == 0) {
			snippet = DeviceUtils.getBuildSection(context,  false);
			report += snippet;
		}
		snippet = DeviceUtils.getVersionSection(act, false);  // Always on.
		report += snippet;

		// Blank lines separate the device data from the prompts the sender fills in.
		report += "\n\n\n";
		
		if(addBugPrompt) {
			report += "If you would like to report a bug with this app, please enter a description below:\n<please enter description here>\n\n";
		}
		
		if(addSuggestionPrompt) {
			report += "If you have a suggestion to help improve this app, please enter a description below:\n<please enter description here>\n";
		}
		
		return report;
	}

	// Get help

	public static void openHelpPage(Activity act) {
		Intent i;
		// Checks run in order, so a build matching the info flavor gets the information page
		// before the other checks are tried.
		if (ScrollingActivityStart.isAndInfoBuild()) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://phone-test-maker.example/android-phone-test/android-phone-information/"));
		} else if (ScrollingActivityStart.isAppTestProBuild()) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://phone-test-maker.example/android-phone-test/android-phone-test-help/"));
		} else {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://phone-test-maker.example/android-phone-test/android-phone-test-help/"));
		}
		act.startActivity(i);
	}

	/**
	 * onCreate compares the value stored in the "about_context" extra against the monitor
	 * constant.
	 */
	public static void open(Activity act, int aboutContext) {
		Intent intent = new Intent(act, About.class);
		intent.putExtra("about_context", aboutContext);
		act.startActivity(intent);
	}

	public static void shareApp(Activity act, Context context) {

		// Build the share email

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The rfc822 type limits the chooser to apps that handle mail messages.
		emailIntent.setType("message/rfc822");

		// Set email subject

		String subject = "Check this out: " +  DeviceUtils.getAppName(context, false);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Set email body

		String link;
		// Pro builds link to their own store listing, and every other flavor gets the default
		// listing.
		if (ScrollingActivityStart.isAppTestProBuild()) {
			link = "https://play.google.com/store/apps/details?id=com.example.aTestPro";
		} else {
			link = "https://play.google.com/store/apps/details?id=com.example.andTest";
		}
		String body  = "I thought you might like to try this Android app:\n\n" + link;
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// Start email activity to let user send

		try {
			// If no app can take the intent, ActivityNotFoundException is caught and a long toast
			// reports that no mail client is available.
			act.startActivity(Intent.createChooser(emailIntent, act.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(act, act.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
		} 
	}

	// Send a bug report email

	public static void sendBugReport(Activity act, Context context) {

		// Build the bug report email

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		// The support recipient is preset so the user only needs to write the description.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@phone-test-maker.example"});

		// Set email subject

		String subject = DeviceUtils.getAppName(context, false) + " " + act.getString( R.string.reportbug);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Set email body

		String body  = buildReport(act, context, true,  false);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// Start email activity to let user send

		try {
			act.startActivity(Intent.createChooser(emailIntent, act.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(act, act.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
		} 
	}

	// Lifecycle overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        ScrollingActivityStart.testState.setupActionBar( this, R.string.title_activity_about, false );

		context = this.getApplicationContext();
		activity = this;

		// Customize button layout

		if (ScrollingActivityStart.isAndInfoBuild()) {
			((Button) findViewById(R.id.license)).setVisibility(View.GONE);
			// Converts 200 dp to pixels for the current screen, for example 400 px at density 2.0,
			// and the int cast drops any fraction.
			int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					200, this.getResources().getDisplayMetrics());
			((Button) findViewById(R.id.about_back)).setWidth(buttonWidth);
			((Button) findViewById(R.id.reportbug)).setWidth(buttonWidth);
			((Button) findViewById(R.id.instructions)).setWidth(buttonWidth);
		} else if (ScrollingActivityStart.isAndTestBuild() || ScrollingActivityStart.isAppTestProBuild()) {
			((Button) findViewById(R.id.reportbug)).setVisibility(View.GONE);
			((Button) findViewById(R.id.instructions)).setVisibility(View.GONE);
		}

		// Customize text colors

		TextView versionTextView = (TextView)findViewById(R.id.about_version);
		versionTextView.setTextColor(Color.WHITE);
		versionTextView.setText(DeviceUtils.getVersionString(context));

		// See if we were opened in monitor mode.

		Bundle extras = getIntent().getExtras();
		// Without extras, aboutMode keeps its default from the constructor.
		if (extras != null) {
			if (extras.getInt("about_context") == ScrollingActivityStart.ABOUT_CONTEXT_MONITOR) {
				aboutMode = ScrollingActivityStart.ABOUT_CONTEXT_MONITOR;
			}
		} 

		// Customize help text based on mode

		TextView helpTextView = (TextView)findViewById(R.id.about_help);
		helpTextView.setTextColor(Color.WHITE);
		if (ScrollingActivityStart.isAndInfoBuild()) {
			helpTextView.setText(R.string.online_help_andinfo);
		} else if (ScrollingActivityStart.isAndTestBuild() || ScrollingActivityStart.isAppTestProBuild()) {
			// In monitor mode the license button is also hidden, on top of the flavor-based hiding
			// done earlier.
			if (aboutMode == ScrollingActivityStart.ABOUT_CONTEXT_MONITOR) {
				helpTextView.setText(R.string.online_help_andtest_monitor);
				((Button) findViewById(R.id.license)).setVisibility(View.GONE);
			} else {
				helpTextView.setText(R.string.online_help);
			}
		}

		// Make links in the help text clickable

		helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // FAB click handler

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The listener receives this activity instance.
        fab.setOnClickListener(new FabClickListener(this));

    }

	public void onLicense(View view) {
		try {        	
			Intent intent = new Intent( this, ScrollingActivityLicense.class);
			startActivity(intent);
		} catch( Exception e ) {
		}
	} // onLicense

	/**
	 * Closing the activity returns to whatever screen started it.
	 */
	public void onOK(View view) {
		finish();
	} // onOK

    /**
     * This handler uses the activity and context fields, which are null until onCreate assigns
     * them.
     */
    public void sendEmail( View view ) {
    	About.sendBugReport( activity, context );
	}
    
    public void sendMessageInstructions( View view ) {
		About.openHelpPage( activity );
	}

} // class About
