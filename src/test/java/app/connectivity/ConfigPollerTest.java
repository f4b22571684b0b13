/*
 * Robolectric tests drive a ConfigPoller against a MockWebServer whose device-info answers are
 * scripted in order, with Rx io and computation time held on a TestScheduler from PollTestSupport.
 * Each step advances the virtual clock and then drains the main looper, so due fetches run and
 * their results reach the callbacks. Assertions then read the request count, the two callback
 * lists and the poller's paired flag and interval. tearDown shuts the server and clears the Rx
 * hooks and system properties that rxClock and client set for the next test.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import scheduling.AndroidSchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class ConfigPollerTest {
    /**
     * UNPAIRED has a pairing code and no accountId; PAIRED has an accountId and a pollingInterval
     * of 600, which the first test expects as 600000 ms, so the value is read as seconds.
     */
    private static final String UNPAIRED = "{\"uuid\":\"u1\",\"pairingCode\":\"123456\"}";
    private static final String PAIRED = "{\"uuid\":\"u1\",\"accountId\":\"acc-1\",\"pollingInterval\":600}";

    private final MockWebServer server = new MockWebServer();
    private final List<Map> unpaired = new ArrayList<>();
    private final List<Map> configs = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        PollTestSupport.reset();
    }

    /** The MDM server answers device-info with these bodies in turn, the last one from then on. */
    private ConfigPoller pollerAnswering(String... bodies) {
        // While more than one answer is left, poll removes the head; the last is only peeked, so
        // it repeats: for (UNPAIRED, PAIRED, X) the requests get UNPAIRED, PAIRED, then X from
        // then on.
        ArrayDeque<String> answers = new ArrayDeque<>(Arrays.asList(bodies));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(answers.size() > 1 ? answers.poll() : answers.peek());
            }
        });
        return new ConfigPoller(PollTestSupport.client(RuntimeEnvironment.getApplication(), server), new AndroidSchedulerProvider());
    }

    /**
     * The clock is advanced before the looper idles so due fetches fire first and the callbacks
     * they post to the main looper run in the same call; reversed, those callbacks would wait for
     * the next call.
     */
    private static void run(TestScheduler clock, long seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairingPollEvery4sUntilPairedThenConfigPollAtTheServersInterval() throws Exception {
        TestScheduler clock = PollTestSupport.rxClock();
        ConfigPoller poller = pollerAnswering(UNPAIRED, PAIRED, "{\"uuid\":\"u1\",\"accountId\":\"acc-1\",\"name\":\"Lobby\"}");
        // Setting the start time to now makes the elapsed pairing time zero, which keeps the
        // poller on the 4 s cadence.
        poller.pairingStartTime = SystemClock.elapsedRealtime();
        poller.pollPairing("u1", 4000L, unpaired::add, configs::add);

        run(clock, 0);
        assertEquals(1, unpaired.size());
        assertFalse(poller.paired);
        assertTrue(server.takeRequest().getPath().startsWith("/api/device-info/u1?"));

        // The second 4 s poll gets PAIRED, which flips the flag, calls the config callback once
        // and takes over the server's interval.
        run(clock, 4);
        assertTrue(poller.paired);
        assertEquals(1, configs.size());
        assertEquals(600000L, poller.pollingIntervalMs);

        // The pairing poll has stopped; the config poll runs once within its first interval.
        run(clock, 600);
        // Three requests are two pairing polls plus one config poll; had the 4 s poll kept going,
        // 600 s would have added about 150 more.
        assertEquals(3, server.getRequestCount());
        assertEquals(2, configs.size());
        assertEquals("Lobby", configs.get(1).get("name"));
        assertEquals(1, unpaired.size());
    }

    @Test
    public void unpairedFor5MinutesSlowsTo30sAndFailedFetchesReachNoCallback() throws Exception {
        TestScheduler clock = PollTestSupport.rxClock();
        ConfigPoller poller = pollerAnswering(UNPAIRED, "{}");
        // Backdating the start by 300000 ms, five minutes, puts the poller past the pairing limit
        // from its first poll.
        poller.pairingStartTime = SystemClock.elapsedRealtime() - 300000L;
        poller.pollPairing("u1", 4000L, unpaired::add, configs::add);

        // The slow poller starts at once; then every 30 s, and the 4 s poller is gone.
        run(clock, 0);
        // Two zero-length runs are needed for two requests: work scheduled while the looper drains
        // in the first run fires only on the next advance.
        run(clock, 0);
        assertEquals(2, server.getRequestCount());
        run(clock, 29);
        // At 29 s after the slow poller's first fetch no new request has gone out; one more second
        // makes the 30 s interval.
        assertEquals(2, server.getRequestCount());
        run(clock, 1);
        assertEquals(3, server.getRequestCount());

        // With the server down later fetches fail; the counts show failures reach neither
        // callback, and the earlier "{}" answers did not reach the unpaired callback either.
        server.shutdown();
        run(clock, 30);
        assertEquals(1, unpaired.size());
        assertTrue(configs.isEmpty());
        assertFalse(poller.paired);
    }
}
