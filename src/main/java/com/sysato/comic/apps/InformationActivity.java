/*
 * Shows the app's settings information page: it fills in the installed version name and turns the
 * email text into an underlined, clickable link. Tapping the link opens a chooser of mail apps for
 * a mailto address.
 */
package com.sysato.comic.apps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;

public class InformationActivity extends TitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.settings_related_information);
		setContentView(R.layout.activity_information);

		final TextView version = (TextView) this.findViewById(R.id.tv_person_setting_information_version_number);
		try {
			// Reads the version name of the app's own package. If the lookup throws
			// NameNotFoundException, the version view keeps its layout text.
			String versionName = this.getPackageManager().getPackageInfo(this.getApplication().getPackageName(), 0).versionName;
			version.setText(getString(R.string.settings_version_number, versionName));
		} catch (PackageManager.NameNotFoundException ignore) {
			// Ignore it
		}

		 TextView emailTextView = (TextView) this.findViewById(R.id.email_text_view);
		    //构建SpannableStringBuilder
		    SpannableStringBuilder ssb = new SpannableStringBuilder();
		    ssb.append(getResources().getString(R.string.settings_email_address));
		    // The clickable span and the underline both cover the whole string, from 0 to its
		    // length.
		    ssb.setSpan(new ClickableSpan() {
		        @Override
		        public void onClick(View widget) {
		        	
		        	try {    

		        	    // ACTION_SENDTO with a mailto uri, shown through a chooser. If no app can
		        	    // take it, the ActivityNotFoundException is swallowed and the tap does
		        	    // nothing.
		        	    Intent intent = new Intent(Intent.ACTION_SENDTO
		        	     , Uri.fromParts("mailto", "contact@mail.example", null));

		        	    startActivity(Intent.createChooser(intent, "Choose an Email client :"));

		        	} catch (ActivityNotFoundException e) {
		        	}
		        }
		    }, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    UnderlineSpan underlineSpan = new UnderlineSpan();
		    ssb.setSpan(underlineSpan, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    emailTextView.setText(ssb);
		    //重要：必须设置，否则链接不生效
		    emailTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
