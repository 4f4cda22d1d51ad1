// Stand-in for the support library's Fragment, under the app's build name: a platform Fragment
// whose lifecycle calls are handed to r (create view), A (view created), w (resume), v (pause).
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class xf extends Fragment {
    public boolean C;
    /** True while the fragment is resumed. */
    public boolean visible;

    public BaseActivity g() {
        return (BaseActivity) getActivity();
    }

    public View r(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return null;
    }

    public void A(View view) {
    }

    public void w() {
    }

    public void v() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return r(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        A(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        w();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        v();
    }
}
