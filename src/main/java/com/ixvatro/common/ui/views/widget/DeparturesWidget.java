/*
 * Refreshes home-screen departure widgets. onUpdate starts the subclass's update service and names
 * the widget provider in an intent extra. The service reads the stored last departure stop from
 * the profile, requests departures from now, and collects them into one text. It pushes the same
 * views to every widget of that provider and then stops itself. Without a stored stop it shows a
 * choose-stop prompt instead and makes no request.
 */
package com.ixvatro.common.ui.views.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.profile.ProfileManager;

/** Home-screen widget: the next departures at the last stop used on the Departures screen. */
public class DeparturesWidget extends AppWidgetProvider {

    /** Set by the app's subclass: the provider itself and its {@link UpdateService}. */
    protected Class<?> widgetClass;
    protected Class<?> updateServiceClass;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The subclass must set both fields before an update arrives. The extra carries the
        // provider's class name so the service can rebuild its ComponentName.
        context.startService(new Intent(context, updateServiceClass).putExtra("widgetClass", widgetClass.getName()));
    }

    /** Requests the departures and puts stop name and departures into the widgets of the provider named in the intent. */
    public static class UpdateService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {
            // Android may deliver a null intent to onStart; without the provider name nothing can
            // be updated, so the service stops at once.
            if (intent == null) {
                stopSelf();
                return;
            }
            final ComponentName provider = new ComponentName(this, intent.getStringExtra("widgetClass"));
            final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_departures);
            Odv stop = ProfileManager.getInstance(this).getLastDepartureOdv();
            // With no stored stop, only the prompt is written; update also stops the service.
            if (stop == null) {
                views.setTextViewText(R.id.widget_stop, I18n.get("Widget.ChooseStop"));
                update(provider, views);
                return;
            }
            views.setTextViewText(R.id.widget_stop, stop.getNameWithoutPlatform());
            // Shared by the callbacks below: each departure appends one line, and only
            // onDepartureRequestFinished writes the whole text into the views.
            final StringBuilder text = new StringBuilder();
            new DepartureHelper(this, new DepartureHelper.DepartureListener() {
                @Override
                public void onNewDeparture(Departure dep) {
                    // A realtime time of -1 means none is known, so the planned time is used; e.g.
                    // realtime -1 and planned 13:05 local time gives a line starting "1:05 PM".
                    long time = dep.getRealtimeDepartureTime() != -1 ? dep.getRealtimeDepartureTime() : dep.getPlannedDepartureTime();
                    // The newline is put in front of every line except the first, so the text has
                    // no leading or trailing break.
                    text.append(text.length() > 0 ? "\n" : "").append(DateTimeHelper.getTimeString(time, null))
                            .append(" ").append(dep.getLineName()).append(" ").append(dep.getTowardsText());
                }

                // Errors add nothing here; the widget text is set only when the request reports it
                // has finished.
                @Override
                public void onDepartureError(int errorCode) {
                }

                @Override
                public void onDepartureRequestFinished(int errorCode) {
                    // An empty text means no departure arrived, so the localized no-departures
                    // message is shown instead.
                    views.setTextViewText(R.id.widget_departures, text.length() > 0 ? text.toString() : I18n.get("Widget.NoDepartures"));
                    update(provider, views);
                }
            }).requestDeparturesWithoutAssignedStops(stop, DateTimeHelper.now(), false, 5);
        }

        /**
         * Writes the same views to every widget instance of the provider, then stops the service,
         * so each handled intent ends with the service stopped once the widgets are written.
         */
        private void update(ComponentName provider, RemoteViews views) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }
    }
}
