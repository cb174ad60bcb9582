/*
 * Builds the about screen from a version line taken from the package's versionName and four link
 * texts whose targets are chosen here. Three of the texts get a URLSpan covering the whole string,
 * and the privacy policy target depends on the current locale. The license text instead gets an
 * HTML anchor around the word Apache and goes through Html.fromHtml. Each text view uses
 * LinkMovementMethod so that tapping a span opens its link, and both the close button and Back
 * simply finish.
 */
package com.teltario.story.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.story.R;

import java.util.Locale;

public class StoryListAboutActivity extends Activity {

    /**
     * Default privacy policy target; the regional variants replace it in onCreate only for exactly
     * zh_TW and zh_CN.
     */
    public static final String POLICY_WEB_URL = "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
    public static final String POLICY_WEB_URL_TW = "http://tw.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
    public static final String POLICY_WEB_URL_CN = "http://cn.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
    public static final String APACHE_WEB_URL = "http://www.apache.org/licenses/LICENSE-2.0.html";
    public static final String GOOGLEMAP_WEB_URL = "https://developers.google.com/maps/terms";
    public static final String GETMORE_GOOGLE_WEB_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";

    /**
     * Compared against Locale.toString(), so only exact language_COUNTRY strings match; zh_HK, for
     * example, falls back to the default target.
     */
    public static final String ZH_TW = "zh_TW";
    public static final String ZH_CN = "zh_CN";
    /**
     * Word in the localized text that becomes the license link; a translation without this word
     * gets no link.
     */
    private static final String APACHE_STRING = "Apache";

    private TextView mVersionText;
    private TextView mPrivacyText;
    private TextView mApacheText;
    private TextView mAndroidText;
    private TextView mAsusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.story_list_about_activity);
        mVersionText = (TextView) findViewById(R.id.message1);
        mPrivacyText = (TextView) findViewById(R.id.message2_privacy);
        mApacheText = (TextView) findViewById(R.id.message3_apache);
        mAndroidText = (TextView) findViewById(R.id.message4_android);
        mAsusText = (TextView) findViewById(R.id.message5_asus);

        // If the package lookup fails, the stack trace is printed and the version text keeps
        // whatever the layout gives it.
        try {
            String packageNameString = getPackageName();
            String version = getApplication()
                    .getPackageManager().getPackageInfo(packageNameString, 0).versionName;

            mVersionText.setText(
                    getString(R.string.app_name) + " " +
                            getString(R.string.version) + " " +
                            version
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SpannableString spanStringPrivacy = new SpannableString(
                getString(R.string.about_asus_privacy_policy));

        String strApache = getString(R.string.about_this_application_use);
        SpannableString spanStringAndroid = new SpannableString(
                getString(R.string.story_list_about_api1));
        SpannableString spanStringAsus = new SpannableString(
                getString(R.string.about_get_more));

        String policyWebUrl = POLICY_WEB_URL;
        Locale locale = getResources().getConfiguration().locale;
        if(locale.toString().equals(ZH_TW)){
            policyWebUrl = POLICY_WEB_URL_TW;
        }else if(locale.toString().equals(ZH_CN)){
            policyWebUrl = POLICY_WEB_URL_CN;
        }

        URLSpan urlSpanPrivacy = new URLSpan(policyWebUrl);
        // Each span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // end outside the link.
        spanStringPrivacy.setSpan(urlSpanPrivacy, 0, spanStringPrivacy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // String.replace wraps every occurrence and returns a String, so the cast to String below
        // holds.
        CharSequence strApacheMsg = strApache.replace(APACHE_STRING, "<a href=" + APACHE_WEB_URL + ">Apache</a>");
        URLSpan urlSpanAndroid = new URLSpan(GOOGLEMAP_WEB_URL);
        spanStringAndroid.setSpan(urlSpanAndroid, 0, spanStringAndroid.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        URLSpan urlSpanAsus = new URLSpan(GETMORE_GOOGLE_WEB_URL);
        spanStringAsus.setSpan(urlSpanAsus, 0, spanStringAsus.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPrivacyText.setText(spanStringPrivacy);
        // Without LinkMovementMethod the spans would be drawn but taps on them would do nothing.
        mPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        mApacheText.setText(Html.fromHtml((String) strApacheMsg));
        mApacheText.setMovementMethod(LinkMovementMethod.getInstance());
        mAndroidText.setText(spanStringAndroid);
        mAndroidText.setMovementMethod(LinkMovementMethod.getInstance());
        mAsusText.setText(spanStringAsus);
        mAsusText.setMovementMethod(LinkMovementMethod.getInstance());

        Button button = (Button) findViewById(R.id.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
