/*
 * Runs a TCP listener inbound channel against real sockets and checks what it sends back, what it
 * hands on and what it reports. Each socket test first calls serve, which files an endpoint entry
 * in the landscape directory, builds a config around it, starts a channel and keeps the returned
 * message list in got. It then talks to the channel's port with HostSupport.exchange. The fields
 * endpoint, config and got hold only the latest serve call's values. The last three tests call the
 * frame handler, the EOF-detecting stream and frame handler loading directly, without a socket.
 */
package emds.epi.impl.adapter.tcpserver;

import static emds.epi.host.HostSupport.exchange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.host.AdapterHost;
import emds.epi.host.HostSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class TCPListenerChannelTest {
    /**
     * Every channel that serve started, in start order. Its size also makes each config id in one
     * test distinct.
     */
    private final List<TCPServerInboundInstance> channels = new ArrayList<TCPServerInboundInstance>();
    private Reference<TCPEndpointData> endpoint;
    private TCPServerInboundConfig config;
    /**
     * List that HostSupport.start returned for the latest channel; the tests read each map's "MSG"
     * value as the payload the channel passed on.
     */
    private List<Map<String, Object>> got;

    @After
    public void stopChannels() throws Exception {
        // Stops every started channel even when the test failed, so no channel keeps running into
        // the next test.
        for (TCPServerInboundInstance channel : channels) channel.stop();
    }

    private static LandscapeDirectory landscape() {
        // Services are registered before the lookup; with the registry shown, an unregistered name
        // gives null here.
        AdapterHost.registerServices();
        return ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    }

    private TCPServerInboundInstance serve(boolean sync, String frameHandlerClass, boolean signalEndOfConnection) throws Exception {
        endpoint = AdapterHost.reference();
        // Later tests put a new entry under this same reference to change the endpoint of a
        // running channel.
        landscape().putEntry(endpoint, new TCPEndpointData("endpoint", endpoint, 0, 1));
        // Gives 100 for the first channel of a test, 101 for the second, and so on.
        config = new TCPServerInboundConfig(AdapterHost.SCENARIO, channels.size() + 100);
        config.setName("tcp");
        config.setTcpEndPoint(endpoint);
        config.setSynchronous(sync);
        config.setFrameHandlerClass(frameHandlerClass);
        config.setSignalEndOfConnection(signalEndOfConnection);
        TCPServerInboundInstance channel = new TCPServerInboundInstance();
        got = HostSupport.start(channel, config);
        channels.add(channel);
        return channel;
    }

    private static int port(TCPServerInboundInstance channel) {
        // Takes the value column (index 2) of the second detail row (index 1), so it depends on
        // the row order of the channel's state.
        return (Integer) channel.getState().getDetailInfo().get(1)[2];
    }

    private static Object detail(TCPServerInboundInstance channel, String name) {
        for (Object[] row : channel.getState().getDetailInfo()) {
            // Matches the name column (index 1) of each group/name/value row; an unknown name
            // gives null, which the assertEquals calls then report as a mismatch.
            if (row[1].equals(name)) return row[2];
        }
        return null;
    }

    /**
     * A synchronous channel with default framing must answer with the very bytes it got, pass them
     * on as MSG, and publish a connect event and then a close event.
     */
    @Test
    public void syncDefaultFramingEchoesTheProcessMessageAndSignalsTheConnection() throws Exception {
        final List<String> events = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                events.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Events are logged to this logger, so the handler collects them in publish order; the
        // finally block removes it so later tests do not keep filling this list.
        Logger.getLogger("emds.events").addHandler(handler);
        try {
            TCPServerInboundInstance channel = serve(true, null, true);
            assertEquals("my own bytes", new String(exchange(port(channel), "my own bytes".getBytes(), true)));
            assertEquals("my own bytes", got.get(0).get("MSG").toString());
            // Events may arrive after the reply, so the test waits for two before checking their
            // order.
            HostSupport.await(events, 2);
            assertTrue(events.toString(), events.get(0).contains("connected to TCP-Listener channel"));
            assertTrue(events.toString(), events.get(1).contains("closed."));
        } finally {
            Logger.getLogger("emds.events").removeHandler(handler);
        }
    }

    /**
     * The input holds two frames, "one" and "ERROR". The reply holds the echoed first frame and an
     * empty frame, start byte and terminator only, for the second. Both frames still reach the
     * process, so got has two entries.
     */
    @Test
    public void syncZeroByteFramingAnswersEachFrameAndFailuresWithAnEmptyFrame() throws Exception {
        TCPServerInboundInstance channel = serve(true, ZeroByteFrameHandler.class.getName(), false);
        assertEquals("\1one\0\1\0", new String(exchange(port(channel), "\1one\0\1ERROR\0".getBytes(), true)));
        assertEquals(2, got.size());
    }

    /**
     * In asynchronous mode nothing is written back. The process gets both frames in order, so the
     * second entry is "b".
     */
    @Test
    public void asyncHandsEachFrameToTheProcessAndWritesNothing() throws Exception {
        TCPServerInboundInstance channel = serve(false, ZeroByteFrameHandler.class.getName(), false);
        assertEquals(0, exchange(port(channel), "\1a\0\1b\0".getBytes(), true).length);
        HostSupport.await(got, 2);
        assertEquals("b", got.get(1).get("MSG").toString());
    }

    /**
     * java.lang.String is not a frame handler, as the loading test below shows. The connection
     * then ends with no reply and nothing passed on.
     */
    @Test
    public void aFrameHandlerThatDoesNotLoadClosesTheConnectionUnanswered() throws Exception {
        TCPServerInboundInstance channel = serve(true, "java.lang.String", false);
        assertEquals(0, exchange(port(channel), "x".getBytes(), true).length);
        assertEquals(0, got.size());
    }

    @Test
    public void stateCountsGoodAndFailingPacketsPerLayerUntilReset() throws Exception {
        TCPServerInboundInstance channel = serve(false, null, false);
        exchange(port(channel), "good".getBytes(), true);
        HostSupport.await(got, 1);
        // After one good packet, the publisher is swapped for one that throws, so the next packet
        // fails when it is handed on.
        channel.assignEventPublisher((event, contextId) -> {
            throw new IllegalStateException("engine down");
        });
        exchange(port(channel), "bad".getBytes(), true);
        // The failure is counted on another thread, so this polls up to 100 times at 20 ms, about
        // two seconds, until MLLP-Errors is 1. The equals call is on the constant, so a null value
        // does not throw.
        for (int i = 0; i < 100 && !Integer.valueOf(1).equals(detail(channel, "MLLP-Errors")); i++) Thread.sleep(20);
        assertEquals(Integer.valueOf(2), detail(channel, "MLLP-Requests"));
        assertEquals(Integer.valueOf(1), detail(channel, "MLLP-Successfull"));
        assertEquals(Integer.valueOf(1), detail(channel, "MLLP-Errors"));
        assertEquals("failed to read TCP-Listener message", detail(channel, "MLLP-Last Error"));
        // The application layer counts both packets as requests, one error, and keeps the thrown
        // message as its last error.
        assertEquals(Integer.valueOf(2), detail(channel, "Application-Requests"));
        assertEquals(Integer.valueOf(1), detail(channel, "Application-Errors"));
        assertEquals("engine down", detail(channel, "Application-Last Error"));
        // A reset puts counters back to 0 and the last error text to an empty string, not null.
        channel.resetAdapterState();
        assertEquals(Integer.valueOf(0), detail(channel, "Application-Requests"));
        assertEquals("", detail(channel, "MLLP-Last Error"));
    }

    @Test
    public void reConfigureWhileRunningAddsHandlersThatStateCanReadMeanwhile() throws Exception {
        final TCPServerInboundInstance channel = serve(false, null, false);
        // The new entry is filed before reConfigure, so the reconfiguration works with it while
        // the reader thread calls getState in a loop.
        landscape().putEntry(endpoint, new TCPEndpointData("endpoint", endpoint, 0, 20000));
        final AtomicBoolean done = new AtomicBoolean();
        final List<Throwable> failures = new ArrayList<Throwable>();
        Thread reader = new Thread(() -> {
            try {
                while (!done.get()) channel.getState();
            } catch (RuntimeException e) {
                // Only the reader thread writes this list; the join below makes its writes visible
                // before the assertion.
                failures.add(e);
            }
        });
        reader.start();
        channel.reConfigure(config);
        done.set(true);
        reader.join();
        assertEquals(new ArrayList<Throwable>(), failures);
    }

    @Test
    public void aChangedEndpointEntryMovesTheChannelToItsPort() throws Exception {
        TCPServerInboundInstance channel = serve(true, null, false);
        int oldPort = port(channel);
        int newPort = HostSupport.freePort();
        // The port is checked right after putEntry with no wait. This relies on the change being
        // applied during putEntry, which here calls its listeners on the calling thread.
        landscape().putEntry(endpoint, new TCPEndpointData("endpoint", endpoint, newPort, 1));
        assertEquals(newPort, port(channel));
        assertEquals("moved", new String(exchange(newPort, "moved".getBytes(), true)));
        try {
            // The old port must refuse connections; only a ConnectException counts as success.
            exchange(oldPort, "x".getBytes(), true);
            fail("the old port still listens");
        } catch (ConnectException e) {
            // expected
        }
    }

    @Test
    public void zeroByteFramesEndAtTheTerminatorAndLeaveTheNextFrameUnread() throws Exception {
        ZeroByteFrameHandler handler = new ZeroByteFrameHandler();
        // Two frames, "abc" and "d", followed by a stray "x" with no frame around it.
        InputStream in = new ByteArrayInputStream("\1abc\0\1d\0x".getBytes());
        InputStream frame = handler.readNextPacket(null, in);
        byte[] buffer = new byte[2];
        // With a two-byte buffer, the first frame gives "ab", then 1 byte "c", then -1 at its
        // terminator, without reading into "d".
        assertEquals(2, frame.read(buffer));
        assertEquals(1, frame.read(buffer, 0, 2));
        assertEquals(-1, frame.read());
        assertEquals("d", new String(handler.readNextPacket(null, in).readAllBytes()));
        // The stray "x" gives no frame, and a second call at the end still gives null rather than
        // throwing.
        assertNull(handler.readNextPacket(null, in));
        assertNull(handler.readNextPacket(null, in));
    }

    @Test
    public void eofDetectionRemembersTheEndAndKeepsTheInnerStreamOpen() throws IOException {
        final boolean[] closed = { false };
        // Records whether close reaches the inner stream.
        InputStream inner = new ByteArrayInputStream("abc".getBytes()) {
            public void close() {
                closed[0] = true;
            }
        };
        InputStreamWithEOFDetection in = new InputStreamWithEOFDetection(inner);
        byte[] buffer = new byte[8];
        // A zero-length read returns 0 and consumes nothing.
        assertEquals(0, in.read(buffer, 0, 0));
        assertEquals(3, in.read(buffer));
        // All three bytes were read in one call, and the end is already reported without a further
        // read returning -1.
        assertTrue(in.isEOF());
        assertEquals(-1, in.read(buffer, 1, 2));
        in.close();
        // Closing the wrapper leaves the inner stream open.
        assertEquals(false, closed[0]);
    }

    @Test
    public void loadFrameHandlerRefusesMissingClassesAndOtherTypes() throws Exception {
        AdapterHost.registerServices();
        assertEquals(ZeroByteFrameHandler.class, TCPFramedNetworkLayer.loadFrameHandler("s", ZeroByteFrameHandler.class.getName()));
        // Each row pairs a class name with the exact message of the ConfigurationException
        // expected: one class that does not exist and one that does not implement the frame
        // handler interface.
        String[][] cases = {
            { "no.such.Handler", "exception.failed_to_load_class_no.such.Handler" },
            { "java.lang.String", "exception.required_interface_Frame_Handler_not_implemented" },
        };
        for (String[] c : cases) {
            try {
                TCPFramedNetworkLayer.loadFrameHandler("s", c[0]);
                fail(c[0]);
            } catch (ConfigurationException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
