/*
 * Cancels the dialog when its button is pressed; the id given at construction is stored but never
 * read by the click.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * CANCEL of a dialog: closes it.
 */
public final class CancelListener implements DialogInterface.OnClickListener {
    public final int id;

    public CancelListener(int id) {
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
