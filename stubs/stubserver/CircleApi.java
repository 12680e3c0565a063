/*
 * Part of the API server stand-in (see StubServer): doctor circle, finding doctors and endorsements.
 */
package stubserver;

public class CircleApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
