/*
 * Shows two kinds of modal dialog. The first has one neutral "OK" button that only closes it. The
 * second is a confirm dialog: its positive button hands control to a caller-supplied listener and
 * its negative button only closes it. Both methods build and show the dialog at once, so the
 * context passed in must be able to host a window.
 */
package com.bosch.ptmt.thermal.utils.Procore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bosch.ptmt.thermal.enums.PositiveButtonListener;

public class AlertDialogueUtil {

    public PositiveButtonListener listener;

    public static void displayAlertDialogue(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * positiveButton and negativeButton are string resource ids, which the int overloads of the
     * builder's button setters resolve to labels.
     */
    public static void displayAlertBuilder(Context context, String messageText, final int positiveButton, final int negativeButton, final PositiveButtonListener mlistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageText);
        builder.setPositiveButton(positiveButton,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // mlistener must be non-null; it is only reached when the positive button is
                // pressed, so a null value fails at click time, not when the dialog is built.
                mlistener.onClickPositiveButton();
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
