/*
 * Part of the API server stand-in (see StubServer): articles, broadcasts, web pages and sharing.
 */
package stubserver;

public class ArticleApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
