// Stand-in for androidx.appcompat's Toolbar, served only as an AAR that Maven can't put on a
// class path: the platform Toolbar does the work.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
