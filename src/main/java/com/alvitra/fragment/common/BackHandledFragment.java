/*
 * Ties each subclass to its host activity: onCreate casts the activity to BackHandledInterface and
 * keeps it, and every onStart reports the fragment as the selected one. The host can then offer a
 * back press to whichever such fragment started last. That fragment returns true from
 * onBackPressed when it consumed the press.
 */
package com.alvitra.fragment.common;

import android.os.Bundle;

import com.alvitra.fragment.BaseFragment;

/**
 * Base for fragments that report themselves to the hosting activity so it can route the back key
 * to them first; the host must implement BackHandledInterface.
 */
public abstract class BackHandledFragment extends BaseFragment {

    protected BackHandledInterface mBackHandledInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked in onCreate, so a host without the interface fails as soon as the fragment is
        // created rather than at a later back press.
        if(!(getActivity() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }else{
            this.mBackHandledInterface = (BackHandledInterface)getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment most recently started becomes the one the host asks about back presses.
        mBackHandledInterface.setSelectedFragment(this);
    }

    /**
     * bypass fragment back session
     * @return if back session by handle then return true,or return false
     */
    public abstract boolean onBackPressed();
}
