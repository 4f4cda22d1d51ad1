// Stand-in for the support library's fragment host, under the app's build name: the context the
// fragment is attached to.
package unnamed;

import android.content.Context;

public class FragmentHost {
    public Context context;
}
