package com.ixvatro.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.notes.NotesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the app's global values (objects passed between screens) and the current
 * position, fed by Android's location providers and handed to registered listeners.
 */
public class GlobalDataManager {

    /** Receives position fixes (as map-coordinate Odvs) until it is removed or updates stop. */
    public interface CurrentOdvListener {
        /** Why a listener stopped receiving positions. */
        enum LocationErrors { TIMEOUT, DISABLED }

        void onNewCurrentOdv(Odv current);

        void onUpdatesStopped(LocationErrors error);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final double EARTH_RADIUS = 6378137;

    private static GlobalDataManager instance;

    private final Map<String, Object> globalValues = new HashMap<String, Object>();
    /** Registered listeners, each with its pending timeout (null = none). */
    private final Map<CurrentOdvListener, Runnable> listeners = new LinkedHashMap<CurrentOdvListener, Runnable>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean updatesRequested;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(toOdv(location), new ArrayList<CurrentOdvListener>(listeners.keySet()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized GlobalDataManager getInstance() {
        if (instance == null) {
            instance = new GlobalDataManager();
        }
        return instance;
    }

    /** A new application (as in a new process) starts without values, listeners or position. */
    public void setContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != this.context) {
            globalValues.clear();
            listeners.clear();
            updatesRequested = false;
        }
        this.context = app;
    }

    public void saveGlobalValue(String key, Object value) {
        globalValues.put(key, value);
    }

    public Object getGlobalValue(String key) {
        return globalValues.get(key);
    }

    public boolean hasGlobalValue(String key) {
        return globalValues.containsKey(key);
    }

    public void removeGlobalValue(String key) {
        globalValues.remove(key);
    }

    /** The last known position; an Odv without coordinates (-1, -1) when none is known. */
    public Odv getCurrentOdv() {
        Odv current = (Odv) getGlobalValue("CurrentLocationOdv");
        return current != null ? current : new Odv();
    }

    public boolean locationServicesEnabled() {
        return !enabledProviders().isEmpty();
    }

    /**
     * Sends every fix to the listener (the last known one at once) until it is removed. Without a
     * fix within timeoutMs it gets TIMEOUT and is removed (Long.MAX_VALUE = never). Without an enabled provider
     * the listener gets DISABLED at once.
     */
    public void startLocationListeners(final CurrentOdvListener listener, long timeoutMs) {
        List<String> providers = enabledProviders();
        if (providers.isEmpty()) {
            listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.DISABLED);
            return;
        }
        cancelTimeout(listener);
        Runnable timeout = null;
        if (timeoutMs != Long.MAX_VALUE) {
            timeout = new Runnable() {
                @Override
                public void run() {
                    removeLocationListener(listener, true);
                }
            };
            mainHandler.postDelayed(timeout, timeoutMs);
        }
        listeners.put(listener, timeout);
        LocationManager lm = locationManager();
        if (!updatesRequested) {
            try {
                for (String p : providers) {
                    lm.requestLocationUpdates(p, 1000L, 0f, providerListener, Looper.getMainLooper());
                }
                updatesRequested = true;
            } catch (SecurityException e) {
                removeLocationListener(listener, false);
                listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.DISABLED);
                return;
            }
        }
        Location last = null;
        for (String p : providers) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider: wait for live fixes
            }
        }
        if (last != null) {
            deliver(toOdv(last), Collections.singletonList(listener));
        }
    }

    public void removeLocationListener(CurrentOdvListener listener) {
        removeLocationListener(listener, false);
    }

    /** Removes the listener; with notify it first gets onUpdatesStopped(TIMEOUT). */
    public void removeLocationListener(CurrentOdvListener listener, boolean notify) {
        if (!listeners.containsKey(listener)) {
            return;
        }
        cancelTimeout(listener);
        listeners.remove(listener);
        if (listeners.isEmpty() && updatesRequested) {
            locationManager().removeUpdates(providerListener);
            updatesRequested = false;
        }
        if (notify) {
            listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.TIMEOUT);
        }
    }

    /** Fetches the current disruption notes and saves them as global value "Notes". */
    public void refreshNotes() {
        refreshNotes(null);
    }

    /** Like refreshNotes(), then tells the listener (may be null) how the request ended. */
    public void refreshNotes(final IHttpListener listener) {
        new NotesRequest(new IHttpListener() {
            @Override
            public void onAborted(HttpRequest request) {
                if (listener != null) {
                    listener.onAborted(request);
                }
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                saveGlobalValue("Notes", ((NotesRequest) request).getNotes());
                if (listener != null) {
                    listener.onResponseReceived(request);
                }
            }
        }).start();
    }

    private void deliver(Odv odv, List<CurrentOdvListener> targets) {
        saveGlobalValue("CurrentLocationOdv", odv);
        for (CurrentOdvListener l : targets) {
            if (listeners.containsKey(l)) {
                cancelTimeout(l);
                listeners.put(l, null);
                l.onNewCurrentOdv(odv);
            }
        }
    }

    private void cancelTimeout(CurrentOdvListener listener) {
        Runnable r = listeners.get(listener);
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    private LocationManager locationManager() {
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> enabledProviders() {
        List<String> result = new ArrayList<String>();
        LocationManager lm = locationManager();
        if (lm != null) {
            for (String p : PROVIDERS) {
                if (lm.isProviderEnabled(p)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** The one WGS84 -> MRCV conversion: x = R * lon, y = 12000000 - R * ln(tan(pi/4 + lat/2)). */
    private static Odv toOdv(Location location) {
        double lat = Math.toRadians(location.getLatitude());
        double lon = Math.toRadians(location.getLongitude());
        int x = (int) Math.round(EARTH_RADIUS * lon);
        int y = (int) Math.round(12000000 - EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2)));
        Odv odv = new Odv();
        odv.setType("coord");
        odv.setName(I18n.get("CurrentLocation"));
        odv.setMapName("MRCV");
        odv.setCoords(x, y);
        return odv;
    }
}
