// Stand-in for the support library's activity base, under the app's build name: a platform
// Activity whose toolbar becomes the action bar.
package unnamed;

import android.app.Activity;
import android.widget.Toolbar;

public class BaseActivity extends Activity {
    public void setToolbar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
