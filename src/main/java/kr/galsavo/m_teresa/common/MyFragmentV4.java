/*
 * Support-library counterpart of MyFragment offering the same MyApp database and sync lookups,
 * without the HomeActivity field or session getter.
 */
package kr.galsavo.m_teresa.common;

import android.content.Context;
import android.support.v4.app.Fragment;

import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;

public class MyFragmentV4 extends Fragment {
    private static final String TAG = MyFragmentV4.class.getName();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Resolves MyApp through the current activity, so it needs the fragment to be attached.
     */
    public DBManager getDb() {
        return ((MyApp) (this.getActivity()).getApplication()).getDb();
    }
    public MySyncManager getSync() {
        return ((MyApp) (this.getActivity()).getApplication()).getSync();
    }




}
