/*
 * Base for support-library fragments that take part in back-press handling. On creation it binds
 * the hosting activity as a BackHandledInterfaceV4, throwing ClassCastException if the activity
 * does not implement it. Each time it starts, it registers itself as the selected fragment so the
 * activity can route back presses to onBackPressed.
 */
package com.alvitra.fragment.common;

import android.os.Bundle;

import com.alvitra.fragment.BaseFragmentV4;

public abstract class BackHandledFragmentV4 extends BaseFragmentV4 {

    protected BackHandledInterfaceV4 mBackHandledInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!(getActivity() instanceof BackHandledInterfaceV4)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }else{
            this.mBackHandledInterface = (BackHandledInterfaceV4)getActivity();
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
