package com.ixvatro.MdvCompanion.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.content.MdvTabActivity;

import java.util.ArrayList;

/**
 * Base of every page: knows its controller and reaches the activity's dialogs and views.
 */
public class MdvFragment extends Fragment {

    /** Receives the commands of a page (e.g. "SHOW_LOWER_PAGE"); the activity is one. */
    public interface AppFragmentController {
        void onCommandTriggered(MdvFragment source, Command command);
    }

    /** The page's tag, e.g. "departures_2"; set by the pages in their constructors. */
    protected String sectionTag;
    /** True when shown over another page, so back returns to that page. */
    public boolean isLowerPage;
    private AppFragmentController appFragmentController;

    public MdvFragment() {
    }

    public MdvFragment(AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }

    /** Every page may add its own entries to the toolbar menu (e.g. the trip details menu). */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public String getSectionTag() {
        return sectionTag;
    }

    /** The controller given, else the activity when it is one. */
    public AppFragmentController getAppFragmentController() {
        if (appFragmentController == null && getActivity() instanceof AppFragmentController) {
            return (AppFragmentController) getActivity();
        }
        return appFragmentController;
    }

    protected void initLayout() {
    }

    /** Called by the activity on the page being left. */
    public void onFragmentChanged() {
    }

    public void showProgressDialog() {
        showProgressDialog(I18n.get("PleaseWait"), null, null);
    }

    public void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        if (getActivity() instanceof MdvTabActivity) {
            ((MdvTabActivity) getActivity()).showProgressDialog(message, cancelListener, dismissListener);
        }
    }

    public void hideProgressDialog() {
        if (getActivity() instanceof MdvTabActivity) {
            ((MdvTabActivity) getActivity()).hideProgressDialog();
        }
    }

    public void showDialogChoice(String title, ArrayList<String> labels, ArrayList<String> commands, MdvTabActivity.DialogResponseListener listener) {
        if (getActivity() instanceof MdvTabActivity) {
            ((MdvTabActivity) getActivity()).showDialogChoice(title, labels, commands, listener);
        }
    }

    /** The activity's coordinator layout, the anchor for snackbars; null when detached. */
    public View getCoordinatorLayout() {
        return getActivity() == null ? null : getActivity().findViewById(R.id.coordinator_layout);
    }

    public boolean isLocationServiceEnabled() {
        return GlobalDataManager.getInstance().locationServicesEnabled();
    }

    /** The toolbar title; null lets the activity use the sidebar item's title. */
    public String getTitle() {
        return null;
    }
}
