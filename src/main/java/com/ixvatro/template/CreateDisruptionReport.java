package com.ixvatro.template;

import android.os.Bundle;

import com.ixvatro.MdvCompanion.fragments.CreateDisruptionReportFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.efa.content.MdvTabActivity;

/** Activity of the disruption report screen: hosts CreateDisruptionReportFragment; its back closes it. */
public class CreateDisruptionReport extends MdvTabActivity implements MdvFragment.AppFragmentController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments: the report page has no no-arg constructor and starts anew each time.
        super.onCreate(null);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CreateDisruptionReportFragment(this)).commit();
    }

    /** The report page sends no commands. */
    @Override
    public void onCommandTriggered(MdvFragment source, Command command) {
    }
}
