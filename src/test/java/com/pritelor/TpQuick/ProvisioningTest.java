package com.pritelor.TpQuick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import com.pritelor.utils.WakeNotificationService;

import app.log.AsyncLogger;
import app.log.LogcatLogger;
import app.provision.ConnectionTimer;
import app.provision.DialerInfoExchanger;
import app.provision.TunnelConfig;
import standin.ProvisionServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private final List<ProvisionServer> servers = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret")
                .putString("pref_key_opcode", "7781").commit();
    }

    @After
    public void tearDown() {
        for (ProvisionServer server : servers) {
            server.stop();
        }
        // A ConnectionTimer left running would send message 0 into a later test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(ConnectionTimer.class.getName())) {
                    thread.interrupt();
                }
            }
        }
    }

    private ProvisionServer server(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("opcode=7781", "udp=0", "tcp=0", "tls=-1", "http=0", "balance=alice:12.50"));
        all.addAll(Arrays.asList(args));
        ProvisionServer server = new ProvisionServer(all.toArray(new String[0]));
        server.start();
        servers.add(server);
        return server;
    }

    private static int port(ProvisionServer server, String listener) {
        return listener.equals("udp") ? server.udpPort() : listener.equals("tcp") ? server.tcpPort()
                : listener.equals("tls") ? server.tlsPort() : server.httpPort();
    }

    /** The server list as provisioning saves it: one ';'-joined value per key. */
    private void saveList(String ports, String types, String modes, int signal) {
        prefs.edit().putString(MainActivity.interProtoName, ports.replaceAll("[^;]+", "127.0.0.1")).putString(MainActivity.interProtoPort, ports)
                .putString(MainActivity.interProtoType, types).putString(MainActivity.interProtoMode, modes)
                .putInt(MainActivity.signalEncodeType, signal).commit();
    }

    /** The statics MainActivity.onCreate sets, for tests that call FallbackSender directly. */
    private FallbackSender sender() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = prefs;
        MainActivity.mainHandler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        if (AsyncLogger.instance == null) {
            AsyncLogger.setInstance(new LogcatLogger());
            AsyncLogger.instance.start();
        }
        return new FallbackSender(MainActivity.appContext, "127.0.0.1", new StringBuffer(), "TpQuick", "");
    }

    /** Starts the app with a one-entry saved list for the listener; checks it provisions from that server and registers. */
    private MainActivity provisionOver(String type, String mode, int signal, String listener) throws Exception {
        ProvisionServer server = server("bss=127.0.0.1:5071", "footer=Hi " + listener, "reply.ports=1:0:5999", "tls=0");
        saveList("1:0:" + port(server, listener), type, mode, signal);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> "Registered".equals(activity.getSupportActionBar().getSubtitle()), 8000));
        assertEquals("127.0.0.1:5071", MainActivity.bssAddress + ":" + MainActivity.bssPort);
        assertEquals("Registered", activity.getSupportActionBar().getSubtitle());
        assertEquals("Hi " + listener, ((TextView) activity.findViewById(R.id.dialpad_footer)).getText().toString());
        assertEquals(listener + ":2:alice", server.requests().get(0));
        assertEquals("1:0:5999", prefs.getString(MainActivity.interProtoPort, ""));
        return activity;
    }

    @Test
    public void provisionsOverUdp() throws Exception {
        provisionOver("2", "0", 0, "udp");
    }

    @Test
    public void provisionsOverTcp() throws Exception {
        provisionOver("1", "0", 0, "tcp");
    }

    @Test
    public void provisionsOverSsl() throws Exception {
        provisionOver("1", "1", 0, "tls");
    }

    @Test
    public void provisionsOverHttp() throws Exception {
        provisionOver("1", "2", 0, "http");
    }

    @Test
    public void provisionsOverHttp64() throws Exception {
        provisionOver("1", "2", 1, "http64");
    }

    @Test
    public void provisionsThroughAProxyEntry() throws Exception {
        ProvisionServer server = server("bss=127.0.0.1:5072");
        saveList("1:0:1", "2", "0", 0);
        prefs.edit().putString(MainActivity.proxyHost, "127.0.0.1").putString(MainActivity.proxyPort, "" + server.tcpPort())
                .putString(MainActivity.proxyType, "1").putString(MainActivity.proxyMode, "0").putString(MainActivity.proxyFlag, "1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> !MainActivity.allowRegister, 8000));
        assertEquals(5072, MainActivity.bssPort);
        assertEquals("tcp:2:alice", server.requests().get(0));
    }

    @Test
    public void errorReplyLeavesItUnprovisionedAndRegisterMovesToTheNextEntry() throws Exception {
        ProvisionServer wrongCode = server("opcode=1111");
        ProvisionServer good = server("bss=127.0.0.1:5073");
        saveList("1:0:" + wrongCode.udpPort() + ";1:0:" + good.udpPort(), "2;2", "0;0", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> wrongCode.requests().size() == 1, 5000));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TunnelConfig.provisioned);
        assertNull(MainActivity.bssAddress);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_register));
        assertTrue(TestSupport.idleUntil(() -> !MainActivity.allowRegister, 8000));
        assertEquals(5073, MainActivity.bssPort);
        assertEquals("udp:2:alice", good.requests().get(0));
    }

    @Test
    public void nothingAnsweringEndsInMessage0FromConnectionTimer() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        saveList("1:0:" + closed, "1", "0", 0);
        long start = System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, ConnectionTimer.TIMEOUT_MS + 4000));
        assertTrue(System.currentTimeMillis() - start >= ConnectionTimer.TIMEOUT_MS);
        assertFalse(TunnelConfig.provisioned);
    }

    @Test
    public void sendRequestPastTheLastEntryOrFailingWithoutFirstPacketSendsMessage0() throws Exception {
        Field first = DialerInfoExchanger.class.getDeclaredField("firstPacket");
        first.setAccessible(true);
        first.set(null, null);
        FallbackSender sender = sender();
        sender.servers = new String[]{"127.0.0.1"};
        assertEquals(0, sender.sendRequest(1));
        sender.servers = null; // exception path
        assertEquals(0, sender.sendRequest(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 0), messages);
    }

    @Test
    public void proxyTypeAndModeMapToTheTransport() throws Exception {
        FallbackSender sender = sender();
        new DialerInfoExchanger(MainActivity.appContext, "127.0.0.1", null, "TpQuick", "");
        ProvisionServer server = server("opcode=1111", "tls=0"); // error replies: nothing provisions between the cases
        String[][] cases = {{"2", "0", "0", "udp"}, {"1", "0", "0", "tcp"}, {"1", "1", "0", "tls"}, {"1", "2", "0", "http"},
                {"1", "2", "1", "http64"}};
        sender.servers = new String[]{"127.0.0.1"};
        sender.proxyHosts = new String[]{"127.0.0.1"};
        sender.proxyFlags = new String[]{"1"};
        for (int i = 0; i < cases.length; i++) {
            sender.proxyTypes = new String[]{cases[i][0]};
            sender.proxyModes = new String[]{cases[i][1]};
            sender.signalMode = Integer.parseInt(cases[i][2]);
            sender.proxyPorts = new String[]{"" + port(server, cases[i][3])};
            assertEquals(0, sender.sendRequest(0));
            int n = i + 1;
            assertTrue(cases[i][3], TestSupport.idleUntil(() -> server.requests().size() == n, 5000));
            assertEquals(cases[i][3] + ":2:alice", server.requests().get(i));
        }
        assertFalse(TunnelConfig.provisioned);
    }

    @Test
    public void pickPortRules() {
        FallbackSender sender = sender();
        assertEquals(5060, sender.pickPort(new int[]{1, 0, 5060}));
        assertEquals(5070, sender.pickPort(new int[]{1, 5070, 0}));
        assertEquals(-1, sender.pickPort(new int[]{1}));
        for (int i = 0; i < 60; i++) {
            int ranged = sender.pickPort(new int[]{1, 5000, 5100});
            assertTrue(ranged >= 5000 && ranged <= 5100);
            int listed = sender.pickPort(new int[]{2, 6001, 6002}); // slot 0 is the mode, never a port
            assertTrue(listed == 6001 || listed == 6002);
        }
    }

    @Test
    public void balanceAfterAConnectedCallShowsInTheFooter() throws Exception {
        MainActivity activity = provisionOver("2", "0", 0, "udp");
        MainActivity.lastCallDuration.setSec(30); // as the DISCONNECTED state of a 30 s call leaves it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, WakeNotificationService.class),
                Robolectric.buildService(WakeNotificationService.class).create().get().onBind(null));
        Robolectric.buildActivity(CallActivity.class).setup().get().hangupCall(null);
        TextView footer = (TextView) activity.findViewById(R.id.dialpad_footer);
        assertTrue(TestSupport.idleUntil(() -> footer.getText().toString().equals("Balance: 12.50"), 5000));
        assertEquals("udp:3:alice", servers.get(0).requests().get(1));
    }
}
