/*
 * Part of the API server stand-in (see StubServer): income, cash-out, profile and settings.
 */
package stubserver;

public class IncomeApi {

    static void register(final StubServer s) {
        final Store db = s.store;
    }
}
