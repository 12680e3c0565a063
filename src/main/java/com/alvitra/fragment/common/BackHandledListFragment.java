/*
 * List-fragment counterpart of the back-handling fragments. onCreate requires the hosting activity
 * to implement BackHandledListInterface and throws ClassCastException otherwise. onStart then
 * reports this fragment as selected, so mBackHandledInterface is only usable from onCreate onward.
 */
package com.alvitra.fragment.common;

import android.os.Bundle;

import com.alvitra.fragment.BaseListFragment;

public abstract class BackHandledListFragment extends BaseListFragment {

    protected BackHandledListInterface mBackHandledInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(!(getActivity() instanceof BackHandledListInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }else{
            this.mBackHandledInterface = (BackHandledListInterface)getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mBackHandledInterface.setSelectedFragment(this);
    }

    /**
     * bypass fragment back session
     * @return if back session by handle then return true,or return false
     */
    public abstract boolean onBackPressed();
}
