package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The user's profile in the app's preferences ("profile"): recently used places, favourites,
 * trip options and the community sign-in.
 */
public class ProfileManager {

    private static final String PREFS_NAME = "profile";
    private static final String KEY_LAST_ODVS = "last_odvs";
    private static final String KEY_FAVORITE_ODVS = "favorite_odvs";
    private static final String KEY_LAST_DEPARTURE_ODV = "last_departure_odv";
    private static final String KEY_COMMUNITY_ID = "community_id";
    private static final String KEY_COMMUNITY_PERMITS = "community_permits";
    private static final String KEY_MOT_ENABLED = "mot_enabled_";
    private static final String KEY_MAX_CHANGES = "max_changes";
    private static final int MAX_LAST_ODVS = 10;
    /** The means of transport the trip options offer: commuter rail, 'L', bus. */
    private static final int[] TRIP_MOTS = {0, 1, 3};

    private static ProfileManager instance;

    private final Context app;
    private final SharedPreferences prefs;

    private ProfileManager(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The instance for this application (a new application, as in a new process, gets a new one). */
    public static synchronized ProfileManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) {
            instance = new ProfileManager(app);
        }
        return instance;
    }

    /** The instance; IllegalStateException until getInstance(Context) has been called once. */
    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ProfileManager.getInstance(Context) not called yet");
        }
        return instance;
    }

    public String getActiveEfaKey() {
        return "Efa1";
    }

    public SharedPreferences getAppPreferences() {
        return prefs;
    }

    // ---- last used places ----

    /** Recently used places, newest first (at most 10). */
    public ArrayList<Odv> getLastOdvs() {
        return readList(KEY_LAST_ODVS);
    }

    /** Puts the place first in the recently used list, dropping an older entry for it. */
    public void addLastOdv(Odv odv) {
        ArrayList<Odv> list = getLastOdvs();
        removeMatching(list, odv);
        list.add(0, new Odv(odv));
        while (list.size() > MAX_LAST_ODVS) {
            list.remove(list.size() - 1);
        }
        writeList(KEY_LAST_ODVS, list);
    }

    public void removeLastOdv(Odv odv) {
        ArrayList<Odv> list = getLastOdvs();
        if (removeMatching(list, odv)) {
            writeList(KEY_LAST_ODVS, list);
        }
    }

    /** The stop last shown on the Departures screen (null if none yet). */
    public Odv getLastDepartureOdv() {
        ArrayList<Odv> list = readList(KEY_LAST_DEPARTURE_ODV);
        return list.isEmpty() ? null : list.get(0);
    }

    public void setLastDepartureOdv(Odv odv) {
        ArrayList<Odv> list = new ArrayList<Odv>();
        list.add(odv);
        writeList(KEY_LAST_DEPARTURE_ODV, list);
    }

    // ---- favourites ----

    /** The pinned favourites in the order they were added. */
    public ArrayList<FavoriteOdv> getFavoriteOdvs() {
        return readList(KEY_FAVORITE_ODVS);
    }

    public boolean isFavoriteOdv(Odv odv) {
        for (FavoriteOdv f : getFavoriteOdvs()) {
            if (f.equalsForEFA(odv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the favourite (pinned) under the label, replacing the entry for the same place or
     * adding it last; an empty label means its full name.
     */
    public void updateFavoriteOdv(FavoriteOdv fav, String label) {
        FavoriteOdv copy = new FavoriteOdv(fav);
        copy.setLabel(label == null || label.length() == 0 ? fav.getFullName() : label);
        copy.setPinned(true);
        ArrayList<FavoriteOdv> list = getFavoriteOdvs();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsForEFA(fav)) {
                list.set(i, copy);
                writeList(KEY_FAVORITE_ODVS, list);
                return;
            }
        }
        list.add(copy);
        writeList(KEY_FAVORITE_ODVS, list);
    }

    public void removeFavoriteOdv(FavoriteOdv fav) {
        ArrayList<FavoriteOdv> list = getFavoriteOdvs();
        if (removeMatching(list, fav)) {
            writeList(KEY_FAVORITE_ODVS, list);
        }
    }

    // ---- community sign-in (set by the sign-in flow, or a run, in the preferences) ----

    public String getMobileCommunityID() {
        return prefs.getString(KEY_COMMUNITY_ID, null);
    }

    public String getMobileCommunityPermits() {
        return prefs.getString(KEY_COMMUNITY_PERMITS, null);
    }

    /** Forgets the community user (id and permits). */
    public void removeMobileCommunityID() {
        prefs.edit().remove(KEY_COMMUNITY_ID).remove(KEY_COMMUNITY_PERMITS).apply();
    }

    // ---- trip options ----

    public boolean isMotEnabled(int mot) {
        return prefs.getBoolean(KEY_MOT_ENABLED + mot, true);
    }

    public void setMotEnabled(int mot, boolean enabled) {
        prefs.edit().putBoolean(KEY_MOT_ENABLED + mot, enabled).apply();
    }

    /** Maximum number of changes; -1 = any. */
    public int getMaxChanges() {
        return prefs.getInt(KEY_MAX_CHANGES, -1);
    }

    public void setMaxChanges(int maxChanges) {
        prefs.edit().putInt(KEY_MAX_CHANGES, maxChanges).apply();
    }

    /** The trip options that differ from the defaults, e.g. "Bus excluded, max. 1 change"; "" if none. */
    public String getChangedSettingsText() {
        StringBuilder sb = new StringBuilder();
        for (int mot : TRIP_MOTS) {
            if (!isMotEnabled(mot)) {
                append(sb, I18n.get("Settings.MotExcluded").replace("<mot>", I18n.get("Mot_" + mot)));
            }
        }
        int max = getMaxChanges();
        if (max >= 0) {
            append(sb, max == 1 ? I18n.get("Settings.MaxOneChange")
                    : I18n.get("Settings.MaxChanges").replace("<n>", String.valueOf(max)));
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(part);
    }

    private static boolean removeMatching(ArrayList<? extends Odv> list, Odv odv) {
        boolean removed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsForEFA(odv)) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> readList(String key) {
        String s = prefs.getString(key, null);
        if (s != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)))) {
                return (ArrayList<T>) in.readObject();
            } catch (Exception e) {
                // unreadable (e.g. from an older version): start empty
            }
        }
        return new ArrayList<T>();
    }

    private void writeList(String key, ArrayList<?> list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(list);
            out.close();
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            throw new IllegalStateException("cannot store " + key, e);
        }
    }
}
