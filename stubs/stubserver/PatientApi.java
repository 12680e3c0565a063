/*
 * Part of the API server stand-in (see StubServer): patients, tags and visit plans.
 */
package stubserver;

public class PatientApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
