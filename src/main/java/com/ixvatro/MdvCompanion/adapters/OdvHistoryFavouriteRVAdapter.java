package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

/**
 * The places list: pinned favourites first (up to favouriteLastIndex), then the history, each an
 * OdvView row. Row clicks go to the view click listener with the OdvView; stars and long presses
 * to the toggle listener (long presses also to the long-click listener); swipes, through
 * SimpleItemTouchHelperCallback, to the swipe listener.
 */
public class OdvHistoryFavouriteRVAdapter extends RecyclerView.Adapter<OdvHistoryFavouriteRVAdapter.ViewHolder> {

    /** Index of the last pinned favourite, -1 when there is none. */
    public int favouriteLastIndex = -1;

    private final ArrayList<FavoriteOdv> items = new ArrayList<>();
    private OdvView.ToggleFavoriteListener toggleFavoriteListener;
    private View.OnClickListener viewOnClickListener;
    private View.OnLongClickListener onLongClickListener;
    private MdvRecyclerViewSwipeListener swipeListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final OdvView odvView;

        ViewHolder(OdvView odvView) {
            super(odvView);
            this.odvView = odvView;
        }
    }

    private final OdvView.ToggleFavoriteListener rowListener = new OdvView.ToggleFavoriteListener() {
        @Override
        public void onStateToggled(OdvView source, boolean isFavorite) {
            if (toggleFavoriteListener != null) {
                toggleFavoriteListener.onStateToggled(source, isFavorite);
            }
        }

        @Override
        public void onLongPressed(OdvView source) {
            if (toggleFavoriteListener != null) {
                toggleFavoriteListener.onLongPressed(source);
            }
            if (onLongClickListener != null) {
                onLongClickListener.onLongClick(source);
            }
        }
    };

    public void setToggleFavoriteLsitener(OdvView.ToggleFavoriteListener listener) {
        this.toggleFavoriteListener = listener;
    }

    public void setViewOnClickListener(View.OnClickListener listener) {
        this.viewOnClickListener = listener;
    }

    public void setOnLongClicklistener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    public void setSwipeListener(MdvRecyclerViewSwipeListener listener) {
        this.swipeListener = listener;
    }

    /** Adds a history entry at the end. */
    public void add(FavoriteOdv odv) {
        items.add(odv);
        notifyItemInserted(items.size() - 1);
    }

    /** Adds a favourite after the last one. */
    public void addFavorite(FavoriteOdv odv) {
        items.add(++favouriteLastIndex, odv);
        notifyItemInserted(favouriteLastIndex);
    }

    public void clear() {
        items.clear();
        favouriteLastIndex = -1;
        notifyDataSetChanged();
    }

    /** Position of that entry, -1 when it is not in the list. */
    public int getIndex(FavoriteOdv odv) {
        return items.indexOf(odv);
    }

    /** Moves the entry at fromIndex to toIndex. */
    public void updateFavoriteOdvPosition(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < 0 || fromIndex >= items.size() || toIndex >= items.size() || fromIndex == toIndex) {
            return;
        }
        items.add(toIndex, items.remove(fromIndex));
        notifyItemMoved(fromIndex, toIndex);
    }

    /**
     * A row swiped right comes back and is reported to swipeRight (rename); one swiped left is
     * removed and reported to swipeLeft (delete).
     */
    public void onItemSwiped(int position, int direction) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        FavoriteOdv odv = items.get(position);
        if (direction == ItemTouchHelper.RIGHT) {
            notifyItemChanged(position);
            if (swipeListener != null) {
                swipeListener.swipeRight(odv);
            }
        } else {
            items.remove(position);
            if (position <= favouriteLastIndex) {
                favouriteLastIndex--;
            }
            notifyItemRemoved(position);
            if (swipeListener != null) {
                swipeListener.swipeLeft(odv);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OdvView view = new OdvView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setToggleFavoriteListener(rowListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewOnClickListener != null) {
                    viewOnClickListener.onClick(v);
                }
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.odvView.setOdv(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
