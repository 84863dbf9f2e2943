/*
 * Drives HTTPProvider directly against the emulator's MIDlet. One test fills and drains the
 * request queue while holding the provider's monitor. The other lets the worker answer requests
 * through a recording IDataHandler. The queue exists only between initialize and uninitialize, so
 * each test initializes first and uninitializes last. The second test uses the MIDlet's mapCache,
 * whose stored tile comes back flagged as from the cache instead of from the server.
 */
package Main;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import Communications.HTTPProvider;
import Interfaces.IDataHandler;

public class HTTPProviderTest {

    static CityGuideMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    /** A handler that keeps what it gets; cookie 5 is no longer wanted. */
    static class Handler implements IDataHandler {
        /**
         * Each answer is kept as "type source offset length", so an assertion can check where the
         * data came from and how far into it the payload starts.
         */
        final List<String> got = new ArrayList<>();

        public synchronized void incomingData(boolean fromCache, int type, String text, byte[] data, int offset, int cookie) {
            got.add(type + (fromCache ? " cache " : " server ") + offset + " " + data.length);
        }

        public boolean isCookieStillValid(int type, int cookie) { return cookie != 5; }
    }

    static byte[] request(int command) {
        // Only the fourth byte changes with the command; the rest of the 20-byte body is the same
        // for every request.
        return new byte[] {0, 0, 0, (byte) command, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    @Test
    public void theQueueKeepsOrderLimitAndCookies() {
        HTTPProvider provider = new HTTPProvider(midlet);
        assertEquals("no queue before initialize", -1, provider.addInQueue(false, true, null, 9, null, null, 1));
        synchronized (provider) { // the worker takes nothing from the queue meanwhile
            provider.initialize();
            provider.addInQueue(false, true, null, 9, null, null, 1);
            // The true flag puts the request at the head instead of the tail, so cookie 2 ends up
            // ahead of cookie 1.
            provider.addInQueue(true, true, null, 9, null, null, 2);
            java.util.Vector<?> queue = (java.util.Vector<?>) Emulator.field(provider, "requestsQueue");
            assertEquals(2, ((HTTPProvider.RequestData) queue.elementAt(0)).cookie);
            assertTrue(provider.isCookieRequested(1));
            assertFalse(provider.isCookieRequested(3));

            provider.removeFromQueue(((HTTPProvider.RequestData) queue.elementAt(0)).requestID);
            assertFalse(provider.isCookieRequested(2));
            // addInQueue returns the new request's ID, and removeFromQueue takes that ID directly.
            provider.removeFromQueue(provider.addInQueue(false, true, null, 9, null, null, 4));
            assertFalse("the ID returned removes its own request", provider.isCookieRequested(4));
            assertTrue(provider.isCookieRequested(1));
            // With cookie 1 still waiting, twenty more bring the queue to 21, so the next add is
            // refused with -1.
            for (int i = 0; i < 20; i++) provider.addInQueue(false, true, null, 9, null, null, 10 + i);
            assertEquals("at most 21 waiting", -1, provider.addInQueue(false, true, null, 9, null, null, 99));
            provider.cleanQueue();
            assertFalse(provider.isCookieRequested(1));
            provider.uninitialize();
        }
    }

    @Test
    public void staleCookiesAreDroppedAndCachedTilesAreNotRequested() throws Exception {
        // Stores 3 bytes of the array, starting at index 1, under layer 0 and tile 9,7. The cache
        // returns them behind a 12-byte header, hence offset 12 and length 15 in the answer
        // checked below.
        midlet.mapCache.putMapData(0, 9, 7, new byte[] {1, 2, 3, 4, 5}, 1, 3);
        Handler handler = new Handler();
        HTTPProvider provider = new HTTPProvider(midlet);
        synchronized (provider) { // queued and notified before the worker first waits
            provider.initialize();
            // The handler refuses cookie 5 in isCookieStillValid, so only two answers are
            // expected.
            provider.addInQueue(false, true, null, 9, request(9), handler, 5);
            // The cookie packs 9, 7 and 0 at bits 0, 12 and 24, the same numbers the tile above
            // was stored under, so this request is answered from the cache.
            provider.addInQueue(false, true, null, 6, request(6), handler, 9 | 7 << 12 | 0 << 24);
            provider.addInQueue(false, true, null, 9, request(9), handler, 6);
            provider.processQueue();
        }
        Emulator.waitFor("the answers", () -> handler.got.size() == 2);
        assertEquals("6 cache 12 15", handler.got.get(0));
        assertEquals("9 server 8 24", handler.got.get(1));
        provider.uninitialize();
    }
}
