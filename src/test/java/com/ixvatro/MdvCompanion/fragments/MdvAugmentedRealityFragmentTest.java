/*
 * Opens the AR page from the sidebar after a GPS fix south of the stops, and waits for its five
 * child views. Children 1 to 4 carry stops as tags. An orientation event with a heading makes the
 * page show or hide them and move them along x. The tests read which stops are visible, left to
 * right, at a given heading, and what tapping one opens.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.StandIns;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AR from the sidebar south of Union Junction and Market Square (Riverside west, Harbor Point behind). */
@RunWith(RobolectricTestRunner.class)
public class MdvAugmentedRealityFragmentTest extends StandIns {

    /**
     * The AR page's root view; child 3 is read for its text, and children 1 to 4 are read as stop
     * labels.
     */
    ViewGroup frame;

    @Before
    public void open() throws Exception {
        activity = startApp();
        // The fix is placed before the page opens, so its stops and distances come from this
        // position.
        DetailsFragmentTest.locateAt(-9755177, 6857468);
        openSidebarItem(3);
        frame = (ViewGroup) page().getView();
        // The stop views are added without blocking; five children means the page is ready.
        await(() -> frame.getChildCount() == 5);
    }

    SensorManager sensors() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /** The stops shown left to right at the heading the sensor reports. */
    String shownAt(float heading) {
        // Sends a TYPE_ORIENTATION event whose first value is the heading. The page then places
        // labels by each stop's bearing minus that heading.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[]{heading, 0, 0}).build());
        // Takes only children 1 to 4, keeps the visible ones, orders them by x, and lists their
        // stop names.
        return IntStream.range(1, 5).mapToObj(frame::getChildAt).filter(v -> v.getVisibility() == View.VISIBLE)
                .sorted(Comparator.comparing(View::getX)).map(v -> ((Odv) v.getTag()).getNameWithoutPlatform())
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void arShowsTheStopsAheadAndATapOpensOneOnTheMap() {
        // A heading of 270 faces west, where only Riverside lies.
        assertEquals("[Riverside]", shownAt(270));
        // Child 3's label gives the stop name on one line and its distance in miles on the next.
        assertEquals("Market Square\n0.64 miles", ((TextView) frame.getChildAt(3)).getText().toString());
        frame.getChildAt(1).performClick();
        Bundle args = page().getArguments();
        assertEquals(DetailsFragment.TYPE_SHOW_ODV_ON_MAP, args.getString("Type"));
        assertEquals("1004", ((Odv) args.getSerializable("OdvToShow")).getID());
        // Opening the map page leaves the AR page, which must unregister its sensor listeners.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    @Test
    public void aStopIsPlacedByItsBearingLessTheHeading() {
        // Facing north (0), both northern stops are visible.
        assertEquals("[Union Junction, Market Square]", shownAt(0));
        // At 200, facing back past south, only Harbor Point is visible.
        assertEquals("[Harbor Point]", shownAt(200));
    }
}
