/*
 * Part of the API server stand-in (see StubServer): transfers and MDT.
 */
package stubserver;

public class TransferApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
