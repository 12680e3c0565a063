/*
 * Extends GenericListItem with an optional FragmentCreator; an item counts as interactive exactly
 * when it holds one.
 */
package com.alvitra.widget;

import android.app.Fragment;
import android.os.Bundle;

/**
 * List item that can open a fragment (or intent) when tapped, through its FragmentCreator.
 */
public class InteractiveListItem<T> extends GenericListItem<T> {

    FragmentCreator mFragmentCreator;

    /**
     * Leaves the creator null, so items built this way are never interactive.
     */
    public InteractiveListItem(T data, int layoutResId, boolean isEnabled) {
        super(data, layoutResId, isEnabled);
    }

    public InteractiveListItem(T data, int layoutResId, boolean isEnabled,
            Class<? extends Fragment> fragmentType, Bundle arg, boolean retainInstance) {
        // Wraps the fragment class, arguments and retain flag in a new FragmentCreator.
        this(data, layoutResId, isEnabled, new FragmentCreator(fragmentType, arg, retainInstance));
    }

    public InteractiveListItem(T data, int layoutResId, boolean isEnabled,
            FragmentCreator fragmentCreator) {
        super(data, layoutResId, isEnabled);
        this.mFragmentCreator = fragmentCreator;
    }

    public FragmentCreator getFragmentCreator() {
        return mFragmentCreator;
    }

    @Override
    public boolean isInteractive() {
        return mFragmentCreator != null;
    }
}
