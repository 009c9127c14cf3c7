package com.ixvatro.template;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.StandIns;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The disruption report screen as DetailsFragment opens it, with a GPS fix near the stand-in's stops. */
@RunWith(RobolectricTestRunner.class)
public class CreateDisruptionReportTest extends StandIns {

    /**
     * The activity under test, set anew by each call to open.
     */
    CreateDisruptionReport screen;

    /** Opens the screen for a signed-in user (id, permits); a fix between Union Junction and Market Square follows when fix. */
    void open(String userId, boolean fix) throws Exception {
        Context context = initApp();
        ProfileManager.getInstance().getAppPreferences().edit().putString("community_id", userId)
                .putString("community_permits", "FREETEXT").commit();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine"); // opened without a handed-over line
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen = Robolectric.buildActivity(CreateDisruptionReport.class).setup().get();
        // Two seconds of main-looper time let the screen's startup work run before the fix or the
        // first click.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        if (fix) {
            shadowOf(lm).simulateLocation(location(-9755300, 6856268));
            // The location button gets text only once the fix has produced a stop, so waiting on
            // it leaves the screen ready for the pickers.
            await(() -> button(R.id.create_disruption_location_button).getText().length() > 0);
        }
    }

    Button button(int id) {
        return (Button) screen.findViewById(id);
    }

    /** Items of the picker the button opens. */
    String picker(int id) {
        button(id).performClick();
        // The picker is the latest alert dialog. Its items are each followed by ';', for example
        // "Market Square;Union Junction;", and it is dismissed so the next picker is the latest
        // one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.append(dialog.getListView().getAdapter().getItem(i)).append(';');
        }
        dialog.dismiss();
        return items.toString();
    }

    /** Whether a "please wait" spinner is on the screen. */
    static boolean spinning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A progress dialog counts only while it is still showing, so a dismissed spinner is
            // not reported.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void submit() {
        button(R.id.create_disruption_submit_button).performClick();
    }

    @Test
    public void aReportOfTheNearestStopIsStoredAndTheScreenCloses() throws Exception {
        community.addUser("u1");
        open("u1", true);
        assertEquals("Union Junction", button(R.id.create_disruption_location_button).getText());
        assertEquals("Market Square;Union Junction;", picker(R.id.create_disruption_location_button));
        assertTrue(picker(R.id.create_disruption_line_button).contains("Amber Line Harbor Point;"));
        // split drops the trailing empty string, so "a;b;c;d;" gives 4 types.
        assertEquals(4, picker(R.id.create_disruption_disruption_type_button).split(";").length);
        ((EditText) screen.findViewById(R.id.create_disruption_note_textfield)).setText("Doors stuck");
        submit();
        // The screen finishing is the sign that the submit has completed.
        await(screen::isFinishing);
        // The first stored report must carry the type, the stop and the note text.
        String report = community.reports().get(0);
        assertTrue(report.contains("SLIGHTLY_DELAYED") && report.contains("Union Junction") && report.contains("Doors stuck"));
        assertEquals(I18n.get("CommunityDisruptions.ReportCreated"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownUserLosesTheStoredId() throws Exception {
        open("ghost", true);
        submit();
        await(screen::isFinishing);
        assertNull(ProfileManager.getInstance().getMobileCommunityID());
        assertEquals(I18n.get("CommunityDisruptions.ReportCreatedFailed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDataOffersARetryAndNoPositionTheGpsDialog() throws Exception {
        open("u1", false);
        // Without a fix, the submit first reports missing data.
        submit();
        assertEquals(I18n.get("Error_CommunityDisruptions.DataNotAvailable"), alertMessage());
        // After thirty seconds of main-looper time with no fix, the latest alert must be the GPS
        // one.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"), alertMessage());
        // With the location switched off, a retry ends in the GPS dialog again, without a spinner left behind.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The positive button is the retry; with GPS switched off, it must end in the GPS dialog
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"), alertMessage());
        assertFalse(spinning());
    }

    /** A stop lookup that fails ends the spinner and offers the retry. */
    @Test
    public void aFailedStopLookupOffersTheRetry() throws Exception {
        open("u1", false);
        AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.baseUrl() + "/missing";
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(-9755300, 6856268));
        // The fix starts the stop lookup, and the test waits until its spinner is gone before
        // reading the alert.
        await(() -> !spinning());
        assertEquals(I18n.get("Error_CommunityDisruptions.DataNotAvailable"), alertMessage());
    }
}
