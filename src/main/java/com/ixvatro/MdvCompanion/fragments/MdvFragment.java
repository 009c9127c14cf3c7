package com.ixvatro.MdvCompanion.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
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
    /** I18n key of getTitle(); may be null. */
    private String titleKey;

    public MdvFragment() {
    }

    public MdvFragment(AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }

    /** A page with its section tag and the I18n key of its title (may be null). */
    protected MdvFragment(AppFragmentController appFragmentController, String sectionTag, String titleKey) {
        this(appFragmentController);
        this.sectionTag = sectionTag;
        this.titleKey = titleKey;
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
        return titleKey == null ? null : I18n.get(titleKey);
    }

    /** Shows the page over this one (command "SHOW_LOWER_PAGE"); back returns here. */
    protected void showLowerPage(MdvFragment page) {
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", page);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /** Shows DetailsFragment of the given type as lower page, with the stop as "OdvToShow" (may be null). */
    protected void showDetails(String type, Odv odvToShow) {
        DetailsFragment details = new DetailsFragment(getAppFragmentController());
        Bundle args = new Bundle();
        args.putString("Type", type);
        args.putSerializable("OdvToShow", odvToShow);
        details.setArguments(args);
        showLowerPage(details);
    }

    /** A padded text, the whole view of a simple page. */
    protected TextView createTextView(CharSequence text) {
        TextView view = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        return view;
    }
}
