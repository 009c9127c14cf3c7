/*
 * Checks ProfileManager's rules for the recent-places history and for favourites, using stops
 * built with an id, a name and a place name. Each test fetches the profile through getInstance
 * with the test application.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules for the places history and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private ProfileManager profile;

    @Before
    public void init() {
        profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The place name and name make up the label expected for a favourite saved without one.
     */
    private static Odv stop(String id) {
        Odv odv = new Odv();
        odv.setID(id);
        odv.setName("Stop " + id);
        odv.setPlaceName("Chicago");
        return odv;
    }

    @Test
    public void historyIsNewestFirstWithoutDuplicatesAndAtMostTen() {
        for (int i = 0; i < 12; i++) {
            profile.addLastOdv(stop(String.valueOf(i)));
        }
        // After twelve adds, the newest-first list keeps ten entries, 11 down to 2. Adding 5 again
        // moves it to the front without a second copy, so 11 comes second.
        profile.addLastOdv(stop("5"));
        assertEquals(10, profile.getLastOdvs().size());
        assertEquals("5", profile.getLastOdvs().get(0).getID());
        assertEquals("11", profile.getLastOdvs().get(1).getID());
        // Removing 5 leaves nine entries, with 11 in front again.
        profile.removeLastOdv(stop("5"));
        assertEquals("11", profile.getLastOdvs().get(0).getID());
        assertEquals(9, profile.getLastOdvs().size());
    }

    @Test
    public void favouritesArePinnedRenamedAndRemoved() {
        FavoriteOdv fav = new FavoriteOdv(stop("7"));
        // An empty label is expected to give the place and name, "Chicago, Stop 7", and a pinned
        // favourite.
        profile.updateFavoriteOdv(fav, "");
        assertTrue(profile.isFavoriteOdv(stop("7")));
        assertEquals("Chicago, Stop 7", profile.getFavoriteOdvs().get(0).getLabel());
        assertTrue(profile.getFavoriteOdvs().get(0).isPinned());

        // Saving the stored favourite with a new label renames it in place instead of adding a
        // second one.
        profile.updateFavoriteOdv(profile.getFavoriteOdvs().get(0), "Office");
        assertEquals(1, profile.getFavoriteOdvs().size());
        assertEquals("Office", profile.getFavoriteOdvs().get(0).getLabel());

        profile.removeFavoriteOdv(fav);
        assertFalse(profile.isFavoriteOdv(stop("7")));
    }
}
