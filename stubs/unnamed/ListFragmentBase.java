// Stand-in for the support library's ListFragment, under the app's build name: a platform
// ListFragment that records its host on attach and hands clicks on as a position.
package unnamed;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class ListFragmentBase extends ListFragment {
    public ListView listView;
    public FragmentHost host;

    public void ensureListView() {
        listView = getListView();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public void onAttach() {
    }

    public void onListItemClick(int position) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = new FragmentHost();
        host.context = context;
        onAttach();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        onListItemClick(position);
    }
}
