package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaXml;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

/** Requests departures at a stop and hands them one by one to a {@link DepartureListener} (main thread). */
public class DepartureHelper implements IHttpListener {

    /** Receives the departures of a request, then its end. */
    public interface DepartureListener {
        void onNewDeparture(Departure dep);

        void onDepartureError(int errorCode);

        void onDepartureRequestFinished(int errorCode);
    }

    private final DepartureListener listener;
    private AppConfig.EfaConfig efaConfig;

    public DepartureHelper(Context context, DepartureListener listener) {
        this.listener = listener;
    }

    /** Uses this config instead of the active one (its DepartureRequest_BaseUrl, when set, wins). */
    public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
        this.efaConfig = efaConfig;
    }

    public void requestDeparturesWithoutProxFootwalk(Odv stop, long time, boolean isArrival, int count) {
        request(stop, time, isArrival, count, "noprox");
    }

    public void requestDeparturesWithoutAssignedStops(Odv stop, long time, boolean isArrival, int count) {
        request(stop, time, isArrival, count, "noassigned");
    }

    /**
     * A stop without id is first resolved to the stop nearest to its coordinates; that stop finder
     * request fails like a departure request (same listener), its answer goes on with request(..).
     */
    private void request(Odv stop, final long time, final boolean isArrival, final int count, final String mode) {
        if (stop.getID() != null && stop.getID().length() > 0) {
            AppConfig.EfaConfig cfg = efaConfig != null ? efaConfig : EfaXml.activeConfig();
            new DepartureRequest(cfg, stop.getID(), time, isArrival, count, mode, this).start();
        } else if (stop.hasValidCoordinates()) {
            new StopFinderRequest(stop.getCoordX(), stop.getCoordY(), stop.getLevel(), stop.getMapName(), true,
                    new DepartureHelper(null, listener) {
                        @Override
                        public void onResponseReceived(HttpRequest request) {
                            ArrayList<Odv> matches = ((StopFinderRequest) request).getPossibleMatches();
                            if (matches.isEmpty() || matches.get(0).getID() == null) {
                                fail(1);
                            } else {
                                request(matches.get(0), time, isArrival, count, mode);
                            }
                        }
                    }).start();
        } else {
            fail(2);
        }
    }

    private void fail(int errorCode) {
        listener.onDepartureError(errorCode);
        listener.onDepartureRequestFinished(errorCode);
    }

    @Override
    public void onAborted(HttpRequest request) {
        fail(request.getReturnCode());
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        DepartureRequest departureRequest = (DepartureRequest) request;
        if (departureRequest.getErrorCode() != 0) {
            fail(departureRequest.getErrorCode());
            return;
        }
        for (Departure dep : departureRequest.getDepartures()) {
            listener.onNewDeparture(dep);
        }
        listener.onDepartureRequestFinished(0);
    }
}
