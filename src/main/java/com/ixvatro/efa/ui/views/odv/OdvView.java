/*
 * Shows one place as a list row and passes the user's actions on. setOdv fills the name, the place
 * line and the star from the place. The star's click and the row's long press go to the listener,
 * which decides what changes. The row shows a new state only when setOdv is called again.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

/**
 * One row of the places list: the place (a renamed favourite shows its label) and a star that
 * pins or unpins it. The star and a long press are reported to the ToggleFavoriteListener.
 */
public class OdvView extends LinearLayout {

    /** Star taps (isFavorite = the state before the tap) and long presses of a row. */
    public interface ToggleFavoriteListener {
        void onStateToggled(OdvView source, boolean isFavorite);

        void onLongPressed(OdvView source);
    }

    private final TextView nameView;
    private final TextView placeView;
    private final ImageView starView;
    /**
     * While null, star taps and long presses are dropped, though the long press is still consumed.
     */
    private ToggleFavoriteListener listener;
    private Odv odv;

    public OdvView(Context context) {
        super(context);
        inflate(context, R.layout.odv_view, this);
        nameView = findViewById(R.id.odv_view_name);
        placeView = findViewById(R.id.odv_view_place);
        starView = findViewById(R.id.odv_view_star);
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setOdv there is no place, so a star tap does nothing.
                if (listener != null && odv != null) {
                    listener.onStateToggled(OdvView.this, isFavorite());
                }
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongPressed(OdvView.this);
                }
                // Returning true consumes the long press even without a listener, so no click
                // follows it.
                return true;
            }
        });
    }

    public void setToggleFavoriteListener(ToggleFavoriteListener listener) {
        this.listener = listener;
    }

    public Odv getOdv() {
        return odv;
    }

    public void setOdv(Odv odv) {
        this.odv = odv;
        String label = odv instanceof FavoriteOdv ? ((FavoriteOdv) odv).getLabel() : null;
        // A label counts as a rename only when it is non-empty and differs from the full name. A
        // label "Home" shows Home with the full name beneath. A label equal to the full name shows
        // name and place as for a plain place.
        boolean renamed = label != null && label.length() > 0 && !label.equals(odv.getFullName());
        String place = renamed ? odv.getFullName() : odv.getPlaceName();
        nameView.setText(renamed ? label : odv.getName());
        placeView.setText(place);
        // The place line is hidden when its text is null or empty.
        placeView.setVisibility(place != null && place.length() > 0 ? View.VISIBLE : View.GONE);
        starView.setImageResource(isFavorite() ? R.drawable.odv_view_star_on : R.drawable.odv_view_star_off);
        starView.setContentDescription(getContext().getString(isFavorite() ? R.string.odv_view_unpin : R.string.odv_view_pin));
    }

    private boolean isFavorite() {
        // A plain Odv, or a favourite that is not pinned, shows the empty star.
        return odv instanceof FavoriteOdv && ((FavoriteOdv) odv).isPinned();
    }
}
