/*
 * Drives NCProvider as a probe and NSProvider as the central against a real TLS endpoint,
 * asserting on events that the shared Listener queues as strings. Each ordered test leaves
 * sessions, flags and system properties that the next one relies on; for example, the central that
 * joins in test 2 stays joined. Waiting polls with timeouts wherever there is an observable
 * signal, and falls back to fixed sleeps only where the expected outcome is silence.
 */
package com.calvodex.server.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.standin.Central;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.websocket.CloseReason;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the notification server, run in order against one Tomcat as the central stand-in starts it:
 * NSEndPoint keeps its state in statics and the providers are singletons.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationServerTest {
    /**
     * Every callback from either provider lands here as text. connectProbe clears the queue, and
     * the tests match on prefixes, so the format of each event is part of the assertions.
     */
    private static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
    private static final Listener LISTENER = new Listener();

    private static class Listener implements NCDataListener, NSDataListener {
        public void onOpen(Session session) {
            EVENTS.add("open");
        }

        public void onMessage(String message, Session session) {
            EVENTS.add("message " + message);
        }

        public void onClose(Session session, CloseReason closeReason) {
            // This gives strings such as "close 1002 Central Not Initialized", which the first
            // test matches.
            EVENTS.add("close " + closeReason.getCloseCode().getCode() + " " + closeReason.getReasonPhrase());
        }

        public void onError(Session session, Throwable t) {
            EVENTS.add("error " + t);
        }
    }
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so that Tomcat
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // ns.port must be set before NSInitializer.getPort is first called, which happens each
        // time the central joins.
        System.setProperty("ns.port", String.valueOf(port));
        // OpmeeHandler and AgentUtil read these lists, making "east zone" and "west" valid regions
        // and "1001" an agent device.
        System.setProperty("ns.regions", "east zone,west");
        System.setProperty("ns.agentDevices", "1001");
        // This must come before the first TLS connection, because the default SSL context reads
        // the truststore setting once, when it is created.
        Central.useTrustStore();
        tomcat = Central.startServer(port);
        NCProvider.getInstance().setHost("localhost");
        NCProvider.getInstance().setPort(port);
        // The probe-side listener stays attached across tests until test 6 detaches it to check
        // reconnection without one.
        NCProvider.getInstance().setDataListener(LISTENER);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static void connectProbe(String clientID, boolean isServer) throws Exception {
        // The previous probe session is closed first, so the endpoint sees one probe at a time.
        // The queue is then cleared so that awaits concern the new connection.
        NCProvider.getInstance().close();
        EVENTS.clear();
        NCProvider.getInstance().setClientID(clientID);
        NCProvider.getInstance().setIsServer(isServer);
        NCProvider.getInstance().connect();
    }

    private static String awaitEvent(String prefix) throws InterruptedException {
        // Events that don't match are skipped, so their order around the wanted event doesn't
        // matter. Each poll waits up to 5 s, and the loop only gives up after 5 s with no event at
        // all.
        for (String event; (event = EVENTS.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // fail always throws; returning its result only lets the method type-check.
        return fail("no event " + prefix);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 s in total, then checks once more, so
        // a success that arrives late still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * clientID names the target probe and content is the exact text that probe receives, as
     * "message hello = é" in test 4 shows.
     */
    private static Properties message(String clientID, String content) {
        Properties message = new Properties();
        message.setProperty("clientID", clientID);
        message.setProperty("content", content);
        return message;
    }

    @Test
    @Order(1)
    void endpointRefusesEveryoneUntilTheCentralJoinsWithItsKey() throws Exception {
        for (String clientID : new String[] {"not-the-key", "west"}) {
            try {
                // isServer is true only for the wrong key, so both the would-be central and a
                // valid region probe get refused while no central has joined.
                connectProbe(clientID, "not-the-key".equals(clientID));
            } catch (Exception refusedBeforeConnectReturned) {
                // the endpoint may close the session before connect() has set it up
            }
            awaitEvent("open");
            assertTrue(awaitEvent("close 1002").contains("Central Not Initialized"));
        }
        // The probe side records the last close code; 1002 is the standard websocket
        // protocol-error code.
        assertEquals(1002, NCInitializer.closeCode);
        assertFalse(NSEndPoint.isClientSessionAlive("west"));
    }

    @Test
    @Order(2)
    void centralJoinsAsTheServer() throws Exception {
        // The listener is attached only to observe the central's open, then removed so that later
        // central events stay out of the queue.
        NSProvider.getInstance().setDataListener(LISTENER);
        NSInitializer.getInstance().initializeNotificationServer();
        awaitEvent("open");
        NSProvider.getInstance().setDataListener(null);
        // "west" was refused in test 1; now that the central has joined, the same id registers.
        connectProbe("west", false);
        await(() -> NSEndPoint.isClientSessionAlive("west"));
    }

    @Test
    @Order(3)
    void probesRegisterUnderValidIdsOnly() throws Exception {
        // connectProbe closes the "west" session, so the endpoint must drop "west" from its map.
        connectProbe("east zone", false);
        await(() -> NSEndPoint.isClientSessionAlive("east zone"));
        assertFalse(NSEndPoint.isClientSessionAlive("west"), "a closed client leaves the map");
        connectProbe("1001", false);
        await(() -> NSEndPoint.isClientSessionAlive("1001"));
        // With the MSP edition flag on, the same agent id 1001 connects but is not registered.
        NmsUtil.isMSPEdition = true;
        connectProbe("1001", false);
        awaitEvent("open");
        // The flag is reset before asserting, so a failing assertion can't leak it into later
        // tests.
        NmsUtil.isMSPEdition = false;
        assertNull(NSEndPoint.getClientSession("1001"));
        // An id that is neither a region nor an agent device opens a connection but never
        // registers.
        connectProbe("nobody", false);
        awaitEvent("open");
        assertFalse(NSEndPoint.isClientSessionAlive("nobody"));
    }

    @Test
    @Order(4)
    void centralMessagesReachTheirClientAndBadOnesAreDropped() throws Exception {
        // Test 3 left the probe connected as "nobody", so it reconnects as a valid region.
        connectProbe("east zone", false);
        await(() -> NSEndPoint.isClientSessionAlive("east zone"));
        NSProvider central = NSProvider.getInstance();
        // NSProvider is a singleton, so this same object is reconfigured with the wrong key and
        // then with the real one by initializeNotificationServer.
        central.setClientID("not-the-key");
        central.connect();
        central.sendMessage(message("east zone", "forged"));
        NSInitializer.getInstance().initializeNotificationServer();
        // The "=" and "é" survive the Properties wire format end to end; the probe receives the
        // content value alone.
        central.sendMessage(message("east zone", "hello = é"));
        assertEquals("message hello = é", awaitEvent("message"));
        // A further 500 ms with no event shows the forged message was dropped, not just late.
        assertNull(EVENTS.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(5)
    void clientDataReachesTheCentralOnlyWithTheUnifiedConsoleView() throws Exception {
        // The EEWSNotifier class on the test path prints client data to System.out, so capturing
        // stdout is how the test sees what reaches the central.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Properties data = new Properties();
            data.setProperty("status", "up");
            // The probe is "east zone" from test 4, but the unified console view is still off, so
            // nothing may be printed.
            NCProvider.getInstance().sendMessage(data);
            Thread.sleep(500);
            System.setProperty("ns.unifiedConsoleView", "true");
            // With the view on, an unregistered id must still not reach the central.
            // ns.unifiedConsoleView stays true for the remaining tests.
            connectProbe("nobody", false);
            NCProvider.getInstance().sendMessage(data);
            Thread.sleep(500);
            assertEquals("", captured.toString(StandardCharsets.UTF_8));
            connectProbe("east zone", false);
            NCProvider.getInstance().sendMessage(data);
            // HashMap.toString renders the single entry as {status=up}.
            await(() -> captured.toString(StandardCharsets.UTF_8).contains("Client data: {status=up}"));
        } finally {
            // Restoring stdout in finally keeps a failed assertion from leaving later output
            // captured.
            System.setOut(out);
        }
    }

    @Test
    @Order(6)
    void providersReconnectWithoutAListener() throws Exception {
        Session probeSession = NSEndPoint.getClientSession("east zone");
        NCProvider.getInstance().setDataListener(null);
        // The server side closes with GOING_AWAY (1001) while no listener is set; the await checks
        // that a different session for the same id appears on its own.
        probeSession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "test"));
        await(() -> NSEndPoint.getClientSession("east zone") != null && NSEndPoint.getClientSession("east zone") != probeSession);
        assertEquals(1001, NCInitializer.closeCode);
        // This late close must not evict the newer session registered under the same id, which the
        // later send to "east zone" depends on.
        new NSEndPoint().close(probeSession, null, "east zone", false); // the old session's close arrives late
        NCProvider.getInstance().setDataListener(LISTENER);

        String key = NSAuthKeyGenerator.getInstance().getAuthKey();
        // getOpenSessions returns every open session of this endpoint. The central's session is
        // the one whose uniqueid path parameter is the key, and closing it must make NSProvider
        // reconnect.
        for (Session session : NSEndPoint.getClientSession("east zone").getOpenSessions()) {
            if (key.equals(session.getPathParameters().get("uniqueid"))) {
                session.close();
            }
        }
        Thread.sleep(500);
        NSProvider.getInstance().sendMessage(message("east zone", "again"));
        assertEquals("message again", awaitEvent("message"));
        // With the listener removed, this is an explicit close, and the probe is expected to stay
        // away, so the endpoint drops "east zone".
        NCProvider.getInstance().setDataListener(null);
        NCProvider.getInstance().close();
        Thread.sleep(500);
        assertFalse(NSEndPoint.isClientSessionAlive("east zone"));
    }

    @Test
    @Order(7)
    void sendToClientRemovesAClientWhoseSendFails() {
        // The proxy is both the Session and its own basic remote: getBasicRemote returns the proxy
        // itself, and every other call, including the send, throws IOException.
        Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Session.class, RemoteEndpoint.Basic.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBasicRemote")) {
                        return proxy;
                    }
                    throw new IOException("broken pipe");
                });
        // The session is put straight into the endpoint's static map, which getAllClientSessions
        // exposes for writing.
        NSEndPoint.getAllClientSessions().put("broken", session);
        // sendToClient must return without throwing and remove "broken" from the map after the
        // failed send.
        NSEndPoint.sendToClient(session, "hello", "broken");
        assertFalse(NSEndPoint.isClientSessionAlive("broken"));
    }

    @Test
    void wireFormatKeepsEveryKeyAndValue() throws Exception {
        Properties message = new Properties();
        // The key holds the Properties separators and comment markers, and the value holds a
        // newline, non-Latin characters and a trailing backslash; store must escape each of them
        // for load to return them unchanged.
        message.setProperty("a=b:c #d", "line one\nline two = é 中 ! \\");
        // The empty key and the value's leading space must survive, and load would otherwise trim
        // that space.
        message.setProperty("", " leading space");
        assertEquals(message, new NSDecoder().decode(new NSEncoder().encode(message)));
    }
}
