package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Base activity of the Companion apps: toolbar, sidebar drawer and the page frame. Sidebar pages
 * replace each other; lower pages go over them and back returns to the page below.
 */
public class Companion4Activity extends MdvTabActivity implements MdvFragment.AppFragmentController {

    protected DrawerLayout drawerLayout;
    protected ListView sidebarList;
    protected SidebarAdapter sidebarAdapter;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager.getInstance(getApplicationContext());
        GlobalDataManager.getInstance().setContext(getApplicationContext());
        setContentView(R.layout.activity_companion);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // Without the drawer indicator (on a lower page) the toolbar button goes back.
        drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        sidebarList = findViewById(R.id.sidebar_list);
        sidebarAdapter = new SidebarAdapter(this);
        sidebarList.setAdapter(sidebarAdapter);
        sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(sidebarList);
                showPage(sidebarAdapter.getItem(position).getPage(), false);
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (current instanceof MdvFragment) {
                    updateTitle((MdvFragment) current);
                }
            }
        });

        initSidebarItems(sidebarAdapter);
        if (savedInstanceState == null && !sidebarAdapter.isEmpty()) {
            showPage(sidebarAdapter.getItem(0).getPage(), false);
        }
    }

    /** Fills the sidebar; the app's activity adds its items here. */
    protected void initSidebarItems(SidebarAdapter sidebarAdapter) {
    }

    /** Extra items after the app's own ones. */
    protected void initAdditionalSidebarItems() {
    }

    /**
     * "SHOW_PAGE" shows the sidebar page PARAMETER_PAGE_TAG (PARAMETER_CLEAR_STACK true: the lower
     * pages are dropped, else back returns here); "SHOW_LOWER_PAGE" shows PARAMETER_PAGE over the
     * current page, on the back stack unless PARAMETER_ADD_TO_BACKSTACK is false.
     */
    @Override
    public void onCommandTriggered(MdvFragment source, Command command) {
        if ("SHOW_PAGE".equals(command.getName())) {
            showFragment((String) command.getParameter("PARAMETER_PAGE_TAG"), !Boolean.TRUE.equals(command.getParameter("PARAMETER_CLEAR_STACK")));
        } else if ("SHOW_LOWER_PAGE".equals(command.getName())) {
            MdvFragment page = (MdvFragment) command.getParameter("PARAMETER_PAGE");
            page.isLowerPage = true;
            showPage(page, !Boolean.FALSE.equals(command.getParameter("PARAMETER_ADD_TO_BACKSTACK")));
        }
    }

    /** Shows the sidebar page with that section tag; without back stack the lower pages are dropped. */
    public void showFragment(String tag, boolean addToBackStack) {
        SidebarMenuItem item = findItem(null, tag);
        if (item != null) {
            showPage(item.getPage(), addToBackStack);
        }
    }

    public boolean isAccesibilityModeOn() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isTouchExplorationEnabled();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(sidebarList)) {
            drawerLayout.closeDrawer(sidebarList);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            leaveCurrentPage(null);
        }
        super.onBackPressed();
    }

    /** Replaces the current page; without back stack the lower pages are popped first. */
    protected void showPage(MdvFragment page, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        leaveCurrentPage(page);
        if (!addToBackStack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        updateTitle(page);
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, page, page.getSectionTag());
        if (addToBackStack) {
            transaction.addToBackStack(page.getSectionTag());
        }
        transaction.commit();
    }

    private void leaveCurrentPage(MdvFragment next) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current instanceof MdvFragment && current != next) {
            ((MdvFragment) current).onFragmentChanged();
        }
    }

    /** The page's own title, else its sidebar item's; the toolbar keeps its title when neither. */
    private void updateTitle(MdvFragment page) {
        String title = page.getTitle();
        SidebarMenuItem item = findItem(page, page.getSectionTag());
        if (title == null && item != null) {
            title = item.getTitle();
        }
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private SidebarMenuItem findItem(MdvFragment page, String tag) {
        for (int i = 0; i < sidebarAdapter.getCount(); i++) {
            MdvFragment p = sidebarAdapter.getItem(i).getPage();
            if (p == page || (tag != null && tag.equals(p.getSectionTag()))) {
                return sidebarAdapter.getItem(i);
            }
        }
        return null;
    }
}
