/*
 * Base fragment that records its host as a HomeActivity during view creation and hands subclasses
 * the database, sync manager and session kept by MyApp, looked up through the attached activity on
 * each call.
 */
package kr.galsavo.m_teresa.common;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.galsavo.m_teresa.HomeActivity;
import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;

public class MyFragment extends Fragment {
    private static final String TAG = MyFragment.class.getName();


    protected HomeActivity mHomeActivity;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A host that is not a HomeActivity fails this cast; a null host throws rather than
        // leaving mHomeActivity null.
        mHomeActivity = (HomeActivity) this.getActivity();
        if (mHomeActivity == null) throw new UnsupportedOperationException("mHomeActivity is null");

        return super.onCreateView(inflater, container, savedInstanceState);
    }




    /**
     * Needs an attached fragment, because getActivity() is null once detached.
     */
    public DBManager getDb() {
        return ((MyApp) (this.getActivity()).getApplication()).getDb();
    }
    public MySyncManager getSync() {
        return ((MyApp) (this.getActivity()).getApplication()).getSync();
    }
    public Session getSession() {
        return ((MyApp) (this.getActivity()).getApplication()).getSession(this.getActivity());
    }

    public HomeActivity getHomeActivity() {
        return mHomeActivity;
    }

}
