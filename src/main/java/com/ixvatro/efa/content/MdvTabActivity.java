package com.ixvatro.efa.content;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base activity of the app: a choice dialog and one progress dialog at a time.
 */
public class MdvTabActivity extends AppCompatActivity {

    /** Told which command was chosen in a choice dialog, or that it was cancelled. */
    public interface DialogResponseListener {
        void onItemSelected(String chosenCommand);

        void onCancel();
    }

    private ProgressDialog progressDialog;

    /**
     * A list of labels; picking one reports the command at the same index, back or a tap outside
     * reports onCancel.
     */
    public void showDialogChoice(String title, ArrayList<String> labels, final ArrayList<String> commands, final DialogResponseListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onItemSelected(commands.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /** Replaces any progress dialog shown; cancelable only when a cancel listener is given. */
    public void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelListener != null);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setOnDismissListener(dismissListener);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
