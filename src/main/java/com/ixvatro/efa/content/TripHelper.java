package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;

/** Requests trips (or a trip with one partial trip shifted) and hands them to a {@link TripListenerListener} (main thread). */
public class TripHelper implements IHttpListener {

    /** Receives the trips of a request one by one, then its end (sic). */
    public interface TripListenerListener {
        void onNewTrip(Trip newTrip);

        void onTripError(int errorCode);

        void onTripRequestFinished(int errorCode);
    }

    private TripListenerListener listener;

    public TripHelper(Context context, TripListenerListener listener) {
        this.listener = listener;
    }

    public void setListener(TripListenerListener listener) {
        this.listener = listener;
    }

    /** Nothing to keep: the helper hands over trips, the callers pass this flag to TripEvent.generateFromTrip. */
    public void setFirstLastTreatedDifferently(boolean firstLastTreatedDifferently) {
    }

    /** Trips from origin to destination (via may be null), departing (or arriving) at time, without the excluded line (may be null). */
    public void requestTrips(Odv origin, Odv destination, Odv via, int viaDwellMinutes, long time, boolean isArrival,
                             String excludedLineId) {
        new TripRequest(this, origin, destination, via, viaDwellMinutes, time, isArrival, excludedLineId).start();
    }

    /** The trip with pt taken on the previous run of its line, the legs before it adjusted. */
    public void requestShiftedTripEarlier(Trip trip, PartialTrip pt) {
        new TripRequest(this, trip, pt, false).start();
    }

    /** The trip with pt taken on the next run of its line, the legs after it adjusted. */
    public void requestShiftedTripLater(Trip trip, PartialTrip pt) {
        new TripRequest(this, trip, pt, true).start();
    }

    private void fail(int errorCode) {
        listener.onTripError(errorCode);
        listener.onTripRequestFinished(errorCode);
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
        TripRequest tripRequest = (TripRequest) request;
        if (tripRequest.getErrorCode() != 0) {
            fail(tripRequest.getErrorCode());
            return;
        }
        if (tripRequest.getTrips().isEmpty()) {
            fail(1);
            return;
        }
        for (Trip trip : tripRequest.getTrips()) {
            listener.onNewTrip(trip);
        }
        listener.onTripRequestFinished(0);
    }
}
