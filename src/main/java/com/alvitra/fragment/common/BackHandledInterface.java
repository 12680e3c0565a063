/*
 * Callback a hosting activity implements to receive the currently selected BackHandledFragment.
 */
package com.alvitra.fragment.common;

public interface BackHandledInterface {
    void setSelectedFragment(BackHandledFragment selectedFragment);
}
