/*
 * Ties EventBus registration and a pausable message handler to the lifecycle of platform
 * (android.app) fragments. Registration spans onCreate to onDestroy, so subclasses still receive
 * events while stopped. UI work sent through myHandler is held between onPause and onResume. The
 * handler's activity is set on attach and on every resume, and cleared on destroy.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.event.NoEvent;

import de.greenrobot.event.EventBus;

/**
 * Base for the app's fragments: registers with the default EventBus for its whole lifetime and
 * routes UI work through a handler that holds messages while paused.
 */
public class BaseFragment extends Fragment {
    private boolean isCreate;

    /**
     * Messages posted here wait while the fragment is paused and run on resume.
     */
    public BaseFragmentV4.MyPauseHandler myHandler = new BaseFragmentV4.MyPauseHandler();

    /**
     * Assigned in onCreate, so it is null in constructors and onAttach.
     */
    protected EventBus eventBus;

    public BaseFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myHandler.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // register scans the runtime class, so onEvent methods declared by subclasses are picked
        // up here as well.
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        // Cleared so the handler no longer refers to the activity once the fragment is destroyed.
        myHandler.setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-set on every resume because onDestroy clears it and the activity may have changed.
        myHandler.setActivity(getActivity());
        myHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work queued on myHandler after this point waits until onResume calls resume().
        myHandler.pause();
    }

    /**
     * Gives EventBus at least one onEvent method so register(this) works for subclasses that
     * declare none.
     */
    public void onEvent(NoEvent noEvent) {
    }

    /**
     * Only a flag for subclasses; nothing in this class sets it.
     */
    public boolean isCreate() {
        return isCreate;
    }

    public void setIsCreate(boolean isCreate) {
        this.isCreate = isCreate;
    }
}
