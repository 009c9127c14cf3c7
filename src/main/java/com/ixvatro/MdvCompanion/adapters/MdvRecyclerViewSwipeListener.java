package com.ixvatro.MdvCompanion.adapters;

/**
 * Receives the item of a list row the user swiped right or left.
 */
public interface MdvRecyclerViewSwipeListener {
    void swipeRight(Object object);

    void swipeLeft(Object object);
}
