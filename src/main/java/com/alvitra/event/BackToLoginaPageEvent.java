/*
 * Carries one boolean fixed at construction and read through getIsBackLoginPage; it has no setter,
 * so the value cannot change.
 */
package com.alvitra.event;

public class BackToLoginaPageEvent {

    private boolean isBackLoginPage;

    public BackToLoginaPageEvent(boolean isBackLoginPage) {
        this.isBackLoginPage = isBackLoginPage;
    }

    public boolean getIsBackLoginPage() {
        return isBackLoginPage;
    }

}
