/*
 * Callback a hosting activity implements to receive the currently selected
 * BackHandledListFragment.
 */
package com.alvitra.fragment.common;

public interface BackHandledListInterface {
    void setSelectedFragment(BackHandledListFragment selectedFragment);
}
