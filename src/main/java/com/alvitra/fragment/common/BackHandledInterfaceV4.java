/*
 * Callback a hosting activity implements to receive the currently selected BackHandledFragmentV4.
 */
package com.alvitra.fragment.common;

public interface BackHandledInterfaceV4 {
    void setSelectedFragment(BackHandledFragmentV4 selectedFragment);
}
