/*
 * Creates the home-screen widget through Robolectric's widget manager and runs its update service,
 * then reads the stop and the departures it shows. One test compares the widget with the
 * departures stop chosen in the app. The other starts the service with no config and no activity.
 */
package com.ixvatro.ChicagoCompanion;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.StandIns;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget as the launcher creates it, its update service run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class ChicagoDeparturesWidgetTest extends StandIns {

    /**
     * The widget's view as the widget manager inflated it, set by createWidget and read by text().
     */
    View widget;

    void createWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(getApplication()));
        // Creating the widget makes the provider start its update service, which is taken from the
        // queue on the next line.
        int id = widgets.createWidget(ChicagoDeparturesWidget.class, R.layout.widget_departures);
        // create().startCommand(0, 1) runs the queued service the way Android does, with no flags
        // and start id 1.
        Robolectric.buildService(ChicagoDeparturesWidget.ChicagoUpdateService.class,
                shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The view is fetched after the service has run, so it reflects the service's RemoteViews
        // updates.
        widget = widgets.getViewFor(id);
    }

    String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The stand-in's next departures as the widget lists them. */
    static String departures(Odv stop) throws Exception {
        // Lists the next 5 departures from now, each as "time line towards", one per line. The
        // real-time departure is used unless it is -1, in which case the planned time is used.
        return departures(stop, DateTimeHelper.now(), 5).stream().map(d -> DateTimeHelper.getTimeString(
                d.getRealtimeDepartureTime() != -1 ? d.getRealtimeDepartureTime() : d.getPlannedDepartureTime(), null)
                + " " + d.getLineName() + " " + d.getTowardsText()).collect(Collectors.joining("\n"));
    }

    @Test
    public void theWidgetShowsTheNextDeparturesOfTheStopChosenInTheDeparturesSearch() throws Exception {
        activity = startApp();
        // Item 0 of the results is the current location, so position 1 is the first stop matching
        // "Market".
        searchDeparturesStop("Market").performItemClick(null, 1, 1);
        // Stop 1005 is added to the history after the search, so a widget that showed the latest
        // history entry would not show Market Square.
        ProfileManager.getInstance().addLastOdv(stop("1005")); // a trip's destination, newer in the history
        Odv stop = stop("1008");
        // Departures are read both before and after the widget fills. A minute boundary can pass
        // in between and shift the list, so either snapshot is accepted.
        String before = departures(stop);
        createWidget();
        await(() -> text(R.id.widget_departures).length() > 0);
        String after = departures(stop);
        assertEquals("Market Square", text(R.id.widget_stop));
        String shown = text(R.id.widget_departures);
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void theServiceStartedBeforeAnyActivityInstallsTheConfig() {
        // Clears the config, so the service itself must install ChicagoAppConfig.
        AppConfig.init(null);
        createWidget();
        assertTrue(AppConfig.getInstance() instanceof ChicagoAppConfig);
        // With no stop chosen, the stop field shows the "choose stop" prompt.
        assertEquals(I18n.get("Widget.ChooseStop"), text(R.id.widget_stop));
    }
}
