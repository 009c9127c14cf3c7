package com.ixvatro.common.util;

/**
 * Singleton remembering the app's current state name (e.g. "Trip.Details").
 */
public class StateManager {

    private static final StateManager INSTANCE = new StateManager();
    private String currentState = "";

    public static StateManager getInstance() {
        return INSTANCE;
    }

    public void changeToState(String state) {
        currentState = state == null ? "" : state;
    }

    public String getCurrentState() {
        return currentState;
    }
}
