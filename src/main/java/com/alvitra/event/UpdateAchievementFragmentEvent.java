/*
 * Stateless type; receivers can only act on its class.
 */
package com.alvitra.event;

public class UpdateAchievementFragmentEvent {
    public UpdateAchievementFragmentEvent() {
    }
}
