/*
 * Gives each distinct layout id the next free view type index. Example: adding A, B, A yields A=0,
 * B=1 and a count of 2.
 */
package com.alvitra.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps layout ids to dense view type indexes 0..n-1 in the order they are first added.
 */
public class LayoutViewTypeManager {

    Map<Integer, Integer> mRepository = new HashMap<Integer, Integer>();

    public int getViewTypeCount() {
        // Adapters need at least one view type.
        return mRepository.size() == 0 ? 1 : mRepository.size();
    }

    public int getViewType(int layout) {
        // The layout must have been added first: a missing key yields null, and unboxing it throws
        // NullPointerException.
        return mRepository.get(layout);
    }

    public void addViewType(int layout) {
        if (!mRepository.containsKey(layout))
            mRepository.put(layout, mRepository.size());
    }

    public void clear() {
        mRepository.clear();
    }
}
