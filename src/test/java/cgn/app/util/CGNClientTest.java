/*
 * Checks the schedule requests CGNClient sends, against a stub server that logs each request line.
 * The handler runs on the main looper and stores the reply Bundle, whose ERROR int is 0 on success
 * and whose RESPONSE string holds the body or the failure message. send() waits for that reply and
 * then reads the last request the server logged.
 */
package cgn.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CGNClientTest {

    /**
     * Every expected request starts with this method, host and path; the tests compare the query
     * that follows.
     */
    private static final String SCHEDULE = "GET www.airport.example /flugplan/xml_iphone1_1.php?";

    private Bundle reply;
    private Handler handler;

    @Before
    public void setUp() {
        Host.start();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply = msg.getData();
            }
        };
    }

    /** Runs the request, waits for the handler's message and returns the request the server saw. */
    private String send(Runnable request) {
        // Clears both the reply and the server log first, so nothing left from an earlier call can
        // satisfy this one.
        reply = null;
        StubServer.clearReceived();
        request.run();
        assertTrue("no reply", Host.waitFor(() -> reply != null, 10));
        List<String> log = StubServer.requestLog();
        // Returns null when the server logged nothing, as happens for a request to another host.
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    @Test
    public void searchSendsEveryGivenValueInOrderEncodingFreeText() {
        String request = send(() -> new CGNClient().doSearch("2", "20", "3", "LH 1&2", "ES", "Palma/Mallorca",
                "D", "20240305", "2", handler));

        // The parameters follow a fixed order that differs from the argument order: searchdays
        // comes before date. Free text is form-encoded, so "&" becomes %26, "/" becomes %2F and a
        // space becomes +. In each test, v=a3 ends the query.
        assertEquals(SCHEDULE + "lang=2&mode=D&flightsperpage=20&page=3&flightnumber=LH+1%262&countrycode=ES"
                + "&destination=Palma%2FMallorca&searchdays=2&date=20240305&v=a3", request);
        assertEquals(0, reply.getInt("ERROR"));
        assertTrue(reply.getString("RESPONSE"), reply.getString("RESPONSE").contains("<schedule>"));
    }

    @Test
    public void searchLeavesOutWhatIsNotGiven() {
        String request = send(() -> new CGNClient().doSearch("1", null, null, null, null, null, null, null, null,
                handler));

        // A null argument drops its parameter entirely, leaving only lang and the version.
        assertEquals(SCHEDULE + "lang=1&v=a3", request);
    }

    @Test
    public void requestByLanguageAndModeOrByUrlEndsWithVersion() {
        assertEquals(SCHEDULE + "mode=PROPERTIES&lang=3&v=a3",
                send(() -> new CGNClient().requestResponse("3", "PROPERTIES", handler)));
        assertTrue(reply.getString("RESPONSE").contains("<properties>"));

        // A full URL is requested with its own query, and v=a3 is appended.
        assertEquals(SCHEDULE + "mode=DESTINATIONS&lang=1&v=a3", send(() -> new CGNClient().requestResponse(
                "https://www.airport.example/flugplan/xml_iphone1_1.php?mode=DESTINATIONS&lang=1", handler)));
        assertTrue(reply.getString("RESPONSE").contains(">Deutschland</country>"));
    }

    @Test
    public void failedRequestGivesErrorTwoWithTheExceptionMessage() {
        // The invalid host never reaches the stub server, so send returns null. The reply carries
        // ERROR 2 and an exception message that names the host.
        assertEquals(null, send(() -> new CGNClient().requestResponse("https://nohost.invalid/x?y=1", handler)));

        assertEquals(2, reply.getInt("ERROR"));
        assertTrue(reply.getString("RESPONSE"), reply.getString("RESPONSE").contains("nohost.invalid"));
    }

    @Test
    public void unreadableBodyGivesErrorOneWithTheExceptionMessage() {
        // An unknown charset name given to the constructor makes reading the body fail. The reply
        // is ERROR 1, and its message is just that name.
        send(() -> new CGNClient("NO-SUCH-CHARSET").requestResponse("2", "PROPERTIES", handler));

        assertEquals(1, reply.getInt("ERROR"));
        assertEquals("NO-SUCH-CHARSET", reply.getString("RESPONSE"));
    }
}
