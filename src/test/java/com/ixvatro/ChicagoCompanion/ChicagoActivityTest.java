package com.ixvatro.ChicagoCompanion;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.DepartureFragment2;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment2;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;
import com.ixvatro.MdvCompanion.fragments.MdvAugmentedRealityFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.NoteDetailsFragment;
import com.ixvatro.MdvCompanion.fragments.SettingsFragment;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.StandIns;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started as the launcher does: sidebar, page commands and the Info, Settings and Disruptions pages. */
@RunWith(RobolectricTestRunner.class)
public class ChicagoActivityTest extends StandIns {

    @Before
    public void launch() {
        // The activity is kept in the inherited field that page(), openSidebarItem and await work
        // through.
        activity = startApp();
    }

    @Test
    public void sidebarListsThePagesInOrderAndEachOpensItsPage() {
        // These are I18n keys, not shown titles; each is translated before being compared with the
        // adapter's item at the same index.
        String[] titles = {"Sidebar.Departures", "Sidebar.Trips", "Sidebar.Disruptions", "Sidebar.AR", "Sidebar.Settings", "Sidebar.Info"};
        // Parallel to titles: pages[i] is the fragment class that sidebar item i must put on
        // screen.
        Class<?>[] pages = {DepartureFragment2.class, TripFragment.class, DisruptionFragment2.class,
                MdvAugmentedRealityFragment.class, SettingsFragment.class, HelpFormFragment.class};
        SidebarAdapter adapter = (SidebarAdapter) ((ListView) activity.findViewById(R.id.sidebar_list)).getAdapter();
        // Checks that the sidebar has exactly six entries, so an item added or removed fails here
        // before the loop runs.
        assertEquals(titles.length, adapter.getCount());
        // Departures is the page shown at launch, before any sidebar click.
        assertTrue(page() instanceof DepartureFragment2);
        // The loop runs from the last item down to the first, so every click leaves the page shown
        // before it. Item 0, Departures, is opened last, after Info has replaced it.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(I18n.get(titles[i]), adapter.getItem(i).getTitle());
            openSidebarItem(i);
            assertEquals(pages[i], page().getClass());
        }
    }

    @Test
    public void aLowerPageGoesOverThePageAndBackReturns() {
        Command cmd = new Command("SHOW_LOWER_PAGE");
        // The page travels inside the command as an instance; the activity then shows it as a
        // lower page.
        cmd.setParameter("PARAMETER_PAGE", new SettingsFragment(activity));
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        activity.onCommandTriggered((MdvFragment) page(), cmd);
        assertTrue(page() instanceof SettingsFragment);
        assertTrue(((MdvFragment) page()).isLowerPage);
        // Back pops the entry added through PARAMETER_ADD_TO_BACKSTACK and leaves the launch page
        // showing.
        activity.onBackPressed();
        assertTrue(page() instanceof DepartureFragment2);

        Command show = new Command("SHOW_PAGE");
        // This opens a page by its tag string, not by an instance; "trip_overview_2" must map to
        // TripFragment.
        show.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
        show.setParameter("PARAMETER_CLEAR_STACK", true);
        activity.onCommandTriggered((MdvFragment) page(), show);
        assertTrue(page() instanceof TripFragment);
        // PARAMETER_CLEAR_STACK leaves no back stack entries once the trip page is showing.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void infoLinksOpenTheBrowserWithTheirUrls() {
        // Index 5 is Info, which opens HelpFormFragment.
        openSidebarItem(5);
        View root = page().getView();
        root.findViewById(R.id.help_privacy_policy).performClick();
        // getNextStartedActivity takes intents off Robolectric's queue in order, so the second
        // call further down returns the contact link's intent, not this one again.
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http", privacy.getData().getScheme());
        assertEquals("http://transit.example/privacy-policy", privacy.getDataString());
        root.findViewById(R.id.help_contact).performClick();
        assertEquals("http://transit.example/about-us/contact-us",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSettingsChangeIsSavedAndNamed() {
        // Index 4 is Settings.
        openSidebarItem(4);
        LinearLayout mots = (LinearLayout) page().getView().findViewById(R.id.settings_mots);
        TextView changed = (TextView) page().getView().findViewById(R.id.settings_changed_text);
        for (int i = 0; i < mots.getChildCount(); i++) {
            CheckBox box = (CheckBox) mots.getChildAt(i);
            // Boxes are matched by their translated label, because the layout gives them no ids.
            if (box.getText().toString().equals(I18n.get("Mot_3"))) {
                // The click turns mode 3 off, so the mode must start out enabled for the assertion
                // below to hold.
                box.performClick();
            }
        }
        assertFalse(ProfileManager.getInstance().isMotEnabled(3));
        assertTrue(ProfileManager.getInstance().getChangedSettingsText().contains(I18n.get("Mot_3")));
        // The page's text view must show exactly the profile's summary text, not a copy that goes
        // stale.
        assertEquals(ProfileManager.getInstance().getChangedSettingsText(), changed.getText().toString());
    }

    @Test
    public void disruptionsListTheStandInsNotesAndANoteOpensItsDetails() throws Exception {
        // Index 2 is Disruptions.
        openSidebarItem(2);
        final ViewGroup list = (ViewGroup) page().getView().findViewById(R.id.disruptions_list);
        await(() -> list.getChildCount() == 3);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.note_title);
        assertTrue(title.getText().toString().startsWith("Amber Line"));
        TextView links = (TextView) list.getChildAt(0).findViewById(R.id.note_links);
        assertTrue(links.getText().toString().contains("http://transit.example/alerts/amber-track-work"));
        // Tapping a row swaps the list page for NoteDetailsFragment, which shows the same note.
        list.getChildAt(0).performClick();
        assertTrue(page() instanceof NoteDetailsFragment);
        ViewGroup details = (ViewGroup) page().getView().findViewById(R.id.note_details_list);
        assertTrue(((TextView) details.findViewById(R.id.note_title)).getText().toString().startsWith("Amber Line"));
    }
}
