/*
 * Gives ListFragment subclasses the same lifecycle wiring as BaseFragment: EventBus registration
 * from onCreate to onDestroy, and myHandler paused in onPause and resumed with the current
 * activity in onResume. eventBus is public here, so code outside the fragment can use its bus
 * reference.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;

import com.alvitra.event.NoEvent;

import de.greenrobot.event.EventBus;

/**
 * List fragment base that registers with the default EventBus for its whole lifetime and queues
 * fragment and activity navigation through a pause handler, so transactions are never run while
 * paused.
 */
public class BaseListFragment extends ListFragment {

    public BaseFragmentV4.MyPauseHandler myHandler = new BaseFragmentV4.MyPauseHandler();

    /**
     * Null until onCreate runs.
     */
    public EventBus eventBus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myHandler.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        myHandler.setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDestroy clears the handler's activity and a recreated activity replaces the old one,
        // so the current one is set again before resuming.
        myHandler.setActivity(getActivity());
        myHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        myHandler.pause();
    }

    /**
     * An empty receiver for NoEvent, so every subclass has at least one onEvent method and
     * register(this) in onCreate succeeds.
     */
    public void onEvent(NoEvent event) {
        //has event handler
    }
}
