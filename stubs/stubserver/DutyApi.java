/*
 * Part of the API server stand-in (see StubServer): duty room and Q\&A (the ask host is served under ask/).
 */
package stubserver;

public class DutyApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
