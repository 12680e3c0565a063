/*
 * Part of the API server stand-in (see StubServer): commodities, apples, points, promotions and welfare (the shop host is served under shop/).
 */
package stubserver;

public class ShopApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
