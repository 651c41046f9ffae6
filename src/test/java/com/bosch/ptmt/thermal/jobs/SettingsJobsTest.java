/*
 * Drives the settings screen under Robolectric. Each test starts from a real MainActivity whose
 * settings button was clicked, with the EULA popup status stored beforehand. The started
 * SettingsActivity is kept in a field, and rows are tapped through row(), which starts whatever
 * the tap queued. page() reads the HTML a WebView was last given. Results are checked in the
 * shared preferences named after ThermalApp, in Settings/localSettings.json under the files dir,
 * in the default Locale and in TealiumHelper's consent status. The language tests change the
 * JVM-wide Locale and static ConstantsUtils flags, so restoreLocale puts them back after every
 * test.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.TealiumHelper;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.DataTrackingSettingsActivity;
import com.bosch.ptmt.thermal.ui.activity.ExportGlobalSettingsActivity;
import com.bosch.ptmt.thermal.ui.activity.LegalDocumentsActivity;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.OssActivity;
import com.bosch.ptmt.thermal.ui.activity.SettingsActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalFaqActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalImprintActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalPrivacyActivity;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Settings, language, export settings, FAQ, legal pages and contact, from the project list's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private ThermalApp app;
    /**
     * Kept as the controller, not just the activity, so changeLanguage can pause and resume the
     * project list later.
     */
    private ActivityController<MainActivity> mainScreen;
    private Activity main;
    /**
     * Opened in openSettings and clicked by row() and most tests;
     * chosenLanguageReachesTheRowTheCheckMarkAndThePages replaces it with the reloaded instance so
     * later rows are tapped on the new screen.
     */
    private SettingsActivity settings;

    /**
     * The EULA status is stored before MainActivity is built, so setup runs with it already set.
     * getNextStartedActivity then takes the intent queued by the settings click, and the activity
     * returned by Screens.start for it is cast to SettingsActivity.
     */
    @Before
    public void openSettings() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        main.findViewById(R.id.settings).performClick();
        settings = (SettingsActivity) Screens.start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Locale's default and the two ConstantsUtils flags are static and shared by all tests in the
     * JVM, so they go back to US and false after each test, whatever it changed.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
        ConstantsUtils.LOCALE_CHANGE = false;
        ConstantsUtils.MainActivity_Locale = false;
    }

    /** Taps a settings row and starts the screen it opens. */
    private Activity row(int id) throws Exception {
        // getNextStartedActivity takes the next intent from the settings shadow's queue, so this
        // relies on the click having queued one and on no earlier start still waiting there.
        settings.findViewById(id).performClick();
        return Screens.start(shadowOf(settings).getNextStartedActivity());
    }

    private static String page(Activity screen) {
        // Returns the data string of the last loadDataWithBaseURL call on the screen's
        // R.id.webView. Pages loaded by URL instead, as on the OSS screen, are read with
        // getLastLoadedUrl.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Flipping switchDataTracking alone already sets consent to notConsented, before Done is
     * pressed. Preferences are read only after txt_done, which also finishes the screen. Each
     * getBoolean default is the opposite of the expected value, so a missing key fails the test.
     */
    @Test
    public void switchesAreStoredAndConsentFollowsTheTrackingSwitch() {
        settings.findViewById(R.id.switch_temperature_unit).performClick();
        settings.findViewById(R.id.switchDataTracking).performClick();
        assertEquals("notConsented", TealiumHelper.getConsentManager().getUserConsentStatus());
        settings.findViewById(R.id.txt_done).performClick();
        SharedPreferences prefs = app.getSharedPreferences("com.bosch.ptmt.thermal.app.ThermalApp", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("swapTemperatureUnit", false));
        assertFalse(prefs.getBoolean("showChangeUsageData", true));
        assertTrue(settings.isFinishing());
    }

    /** After opting out, the next start of the app keeps consent off. */
    @Test
    public void optingOutLastsAcrossStarts() {
        settings.findViewById(R.id.switchDataTracking).performClick();
        settings.findViewById(R.id.txt_done).performClick();
        // Consent is read after onCreate runs again, so it has to come from what Done stored, not
        // only from the earlier switch click.
        app.onCreate(); // the app starts again
        assertEquals("notConsented", TealiumHelper.getConsentManager().getUserConsentStatus());
    }

    /** After opting out, turning usage data on in the usage data screen and pressing OK is kept. */
    @Test
    public void usageDataScreenKeepsTheChoice() {
        settings.findViewById(R.id.switchDataTracking).performClick();
        settings.findViewById(R.id.txt_done).performClick();
        // The usage data screen is built directly rather than through a settings row. A second
        // instance built afterwards shows that the switch reads back the stored choice.
        Activity usage = Robolectric.buildActivity(DataTrackingSettingsActivity.class).setup().get();
        usage.findViewById(R.id.switch_change_usage_data_settings).performClick();
        usage.findViewById(R.id.data_tracking_ok).performClick();
        assertEquals("consented", TealiumHelper.getConsentManager().getUserConsentStatus());
        usage = Robolectric.buildActivity(DataTrackingSettingsActivity.class).setup().get();
        assertTrue(((Switch) usage.findViewById(R.id.switch_change_usage_data_settings)).isChecked());
    }

    /** An empty settings file (a save cut short) still lets the project list open. */
    @Test
    public void emptySettingsFileStillStarts() throws Exception {
        // Writes a zero-byte file at Settings/localSettings.json; the test passes only if
        // MainActivity builds without finishing.
        Files.write(new File(app.getFilesDir(), "Settings/localSettings.json").toPath(), new byte[0]);
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void changeLanguage() throws Exception {
        Activity languages = row(R.id.languageSettings);
        ListView list = languages.findViewById(R.id.languages_list);
        // measure and layout give the ListView a 480x3000 area, so its rows exist as children;
        // without a layout pass getChildAt returns null. Child 2 is the Deutsch row, so the test
        // depends on the adapter's order.
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        list.getChildAt(2).performClick(); // Deutsch
        // The choice is saved in JSON as its display name under key language, while the default
        // Locale switches to the language code de.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "Settings/localSettings.json").toPath())));
        assertEquals("Deutsch", saved.getString("language"));
        assertEquals("de", Locale.getDefault().getLanguage());
        // Back to settings, which reloads in the new language, then back to the project list.
        languages.finish();
        // onResume on settings queues a restart of SettingsActivity. Pausing and resuming the
        // project list queues a new MainActivity while the old one finishes. Each intent is read
        // from that screen's own shadow.
        settings.onResume();
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        mainScreen.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The chosen language reaches the settings row, the check mark and the FAQ/EULA pages; System goes back. */
    @Test
    public void chosenLanguageReachesTheRowTheCheckMarkAndThePages() throws Exception {
        Activity languages = row(R.id.languageSettings);
        ListView list = languages.findViewById(R.id.languages_list);
        // Laid out before the click so child 2 exists, and again after it so the rows are rebound
        // and show the new check mark.
        shown(list);
        list.getChildAt(2).performClick(); // Deutsch
        shown(list);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.checkIcon).getVisibility());
        languages.finish();
        settings.onResume();
        // The reloaded settings screen replaces the field, so its language row and the FAQ and
        // EULA rows below are tapped on the new instance.
        settings = (SettingsActivity) Screens.start(shadowOf(settings).getNextStartedActivity());
        assertEquals("Deutsch", ((TextView) settings.findViewById(R.id.languageText)).getText().toString());
        // Both the FAQ and EULA HTML must carry lang="de", so the locale reaches the loaded pages
        // and not only the row text.
        assertTrue(page(row(R.id.layout_FAQ)).contains("lang=\"de\""));
        assertTrue(page(row(R.id.layout_EULA)).contains("lang=\"de\""));

        languages = row(R.id.languageSettings);
        list = languages.findViewById(R.id.languages_list);
        shown(list);
        // Choosing System (row 0) moves the check mark: row 0 becomes VISIBLE and row 2 INVISIBLE
        // rather than GONE.
        list.getChildAt(0).performClick(); // System
        shown(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkIcon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.checkIcon).getVisibility());
    }

    /** Lays the language list out, so its rows show what the adapter binds now. */
    private static void shown(ListView list) {
        // measure(0, 0) passes UNSPECIFIED specs; the layout bounds are what actually create the
        // child rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
    }

    @Test
    public void exportSettingsAreStored() throws Exception {
        Activity export = row(R.id.layout_export_settings);
        assertTrue(export instanceof ExportGlobalSettingsActivity);
        boolean todos = ((android.widget.Checkable) export.findViewById(R.id.switch_todos)).isChecked();
        export.findViewById(R.id.switch_todos).performClick();
        export.findViewById(R.id.toolbar_back_export).performClick();
        // With the default "", a missing key makes contains false, which matches only a switch
        // that started on.
        String json = app.getSharedPreferences("com.bosch.ptmt.thermal.app.ThermalApp", Context.MODE_PRIVATE).getString("exportSettings", "");
        assertEquals(!todos, json.contains("\"todos\":true"));
    }

    @Test
    public void faqShowsTheBundledPage() throws Exception {
        Activity faq = row(R.id.layout_FAQ);
        assertTrue(faq instanceof ThermalFaqActivity);
        // Checks only that some markup was loaded, not what it says.
        assertTrue(page(faq).contains("<"));
    }

    @Test
    public void legalPagesOpenOffline() throws Exception {
        // Setting the active network info to null makes the connectivity manager report no
        // network, so each legal screen must load non-empty content without one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity privacy = row(R.id.layout_privacy_statement);
        assertTrue(privacy instanceof ThermalPrivacyActivity);
        assertFalse(page(privacy).isEmpty());
        Activity imprint = row(R.id.layout_imprint);
        assertTrue(imprint instanceof ThermalImprintActivity);
        assertFalse(page(imprint).isEmpty());
        Activity eula = row(R.id.layout_EULA);
        assertTrue(eula instanceof LegalDocumentsActivity);
        assertFalse(page(eula).isEmpty());
        Activity oss = row(R.id.Layout_OSS);
        assertTrue(oss instanceof OssActivity);
        // The OSS screen loads a bundled asset by URL, so it is checked with getLastLoadedUrl
        // rather than page().
        assertEquals("file:///android_asset/App_License_Info_Android.html", shadowOf((WebView) oss.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void contactUsWritesAMail() throws Exception {
        // Registers an activity answering ACTION_SENDTO with mailto data in the default category,
        // so the contact row's mail intent can resolve. The tap then starts a chooser whose
        // EXTRA_INTENT holds the SENDTO intent.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        settings.findViewById(R.id.layout_contact_us).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertTrue(send.getDataString().startsWith("mailto:support@vendor.example"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1.0.3"));
    }
}
