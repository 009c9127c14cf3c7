/*
 * Builds a camera-free view: a FrameLayout whose child 0 is the status text and whose later
 * children are one label per stop, each tagged with its Odv. While the page is resumed,
 * orientation sensor updates set heading and location updates set position. A position more than
 * 100 units from the last search point starts a CoordRequest for stops within RADIUS, and its
 * answer replaces all labels. Each sensor change, position and answer calls place, which
 * recomputes every label's text, visibility and offset from the current position and heading.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.text.DecimalFormat;

/**
 * AR page: the stops near the current position as labels on a plain background (no camera), placed
 * across by bearing less the orientation sensor's heading, up by distance. A label opens its stop on the map.
 */
public class MdvAugmentedRealityFragment extends MdvFragment implements SensorEventListener,
        GlobalDataManager.CurrentOdvListener, IHttpListener, View.OnClickListener {

    /** Half the horizontal field of view, degrees. */
    private static final double HALF_FOV = 30;
    /**
     * Search radius given to CoordRequest; a stop at this distance is placed at the top of the
     * vertical range in place.
     */
    private static final int RADIUS = 1500;

    private String[] poiCategoryLabels;
    private String[] poiCategoryDrawClasses;
    private FrameLayout frame;
    private TextView status;
    private Odv position;
    /**
     * Where the last stop search was started; null makes the next position start a search.
     */
    private Odv searchedAt;
    private float heading;

    public MdvAugmentedRealityFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "ar", null);
    }

    public void setPoiCategories(String[] labels, String[] drawClasses) {
        poiCategoryLabels = labels;
        poiCategoryDrawClasses = drawClasses;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(getContext());
        status = new TextView(getContext());
        status.setText(I18n.get("GPS.SearchingPosition"));
        frame.addView(status);
        // Reset so a recreated view starts with a new search rather than relying on state from a
        // view that is gone.
        position = null;
        searchedAt = null;
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        GlobalDataManager.getInstance().startLocationListeners(this, 30000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        GlobalDataManager.getInstance().removeLocationListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of the orientation sensor is the azimuth in degrees, used as the heading.
        heading = event.values[0];
        place();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** New position: stops are requested again once it is 100 units from where they were last requested. */
    @Override
    public void onNewCurrentOdv(Odv current) {
        position = current;
        if (searchedAt == null || searchedAt.distanceTo(current) > 100) {
            searchedAt = current;
            status.setText(I18n.get("PleaseWait"));
            CoordRequest request = new CoordRequest(current, RADIUS, this, getContext());
            request.addFilter("STOP");
            request.start();
        }
        // Runs for every position, not only after a new search, so distances and bearings of the
        // current labels follow the user.
        place();
    }

    @Override
    public void onUpdatesStopped(LocationErrors error) {
        if (position == null) {
            // Reported only when no position has arrived yet; labels placed after an earlier fix
            // stay.
            status.setText(I18n.get("CurrentLocationUnavailable"));
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Answers that arrive after the view is destroyed are ignored.
        if (getView() == null) {
            return;
        }
        // Removes every label but keeps child 0, the status text; with 4 children it removes 3
        // views starting at index 1.
        frame.removeViews(1, frame.getChildCount() - 1);
        for (Odv stop : ((CoordRequest) request).getResults()) {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTag(stop);
            label.setOnClickListener(this);
            frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // A child count of 1 means only the status text remains, i.e. the answer held no stops.
        status.setText(frame.getChildCount() == 1 ? I18n.get("AR.NoStops") : "");
        place();
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Clearing the search point makes the next position retry the search.
        searchedAt = null;
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /** Shows each label whose stop lies within the field of view, left to right by bearing, nearer ones lower. */
    private void place() {
        // Starting at 1 skips the status text; with no position yet, no label is updated.
        for (int i = 1; position != null && i < frame.getChildCount(); i++) {
            TextView label = (TextView) frame.getChildAt(i);
            Odv stop = (Odv) label.getTag();
            double rel = relativeBearing(position, stop, heading);
            // The shown distance m is the distance divided by a cosh of the position's y
            // coordinate, while the vertical offset below uses the undivided distance; with unit
            // "ft" m is shown in miles, e.g. 1609.344 gives "1.00".
            double m = position.distanceTo(stop) / Math.cosh((12000000 - position.getCoordY()) / 6378137.0);
            label.setText(stop.getNameWithoutPlatform() + "\n" + ("ft".equals(AppConfig.getInstance().App_UnitOfLength)
                    ? new DecimalFormat("0.00").format(m / 1609.344) + " " + I18n.get("Miles") : Math.round(m) + " " + I18n.get("Meters")));
            label.setVisibility(Math.abs(rel) <= HALF_FOV ? View.VISIBLE : View.GONE);
            // The offset is taken from the centre: rel 20 gives 20 / 30 / 2 = one third of the
            // width to the right, and rel of plus or minus 30 puts the label half a width from the
            // centre, at the edge.
            label.setTranslationX((float) (rel / HALF_FOV / 2 * frame.getWidth()));
            // Distance 0 puts the label 0.4 of the height below the centre, 750 at the centre, and
            // RADIUS (1500) 0.4 of the height above it.
            label.setTranslationY((float) ((0.4 - 0.8 * position.distanceTo(stop) / RADIUS) * frame.getHeight()));
        }
    }

    /** The stop's bearing seen from the position (0 = north, 90 = east; y grows southward) less the heading, in [-180, 180). */
    private static double relativeBearing(Odv from, Odv to, double heading) {
        double bearing = Math.toDegrees(Math.atan2(to.getCoordX() - from.getCoordX(), from.getCoordY() - to.getCoordY()));
        // Adding 540 keeps the value positive before the second modulo; e.g. bearing 10 and
        // heading 350 give -340 % 360 = -340, then 200, 200 % 360 = 200, and 200 - 180 = 20.
        return ((bearing - heading) % 360 + 540) % 360 - 180;
    }

    /** Opens the tapped label's stop on the map. */
    @Override
    public void onClick(View label) {
        showDetails(DetailsFragment.TYPE_SHOW_ODV_ON_MAP, (Odv) label.getTag());
    }
}
