// Stand-in for the support library's alert dialog parameters, under the app's build name.
package unnamed;

import android.content.DialogInterface;
import android.view.View;

public class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
}
