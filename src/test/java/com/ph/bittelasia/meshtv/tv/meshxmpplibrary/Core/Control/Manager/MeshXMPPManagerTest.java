package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Preference.MeshXMPPPreference;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Model.MeshXMPPUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against the Prosody that prosody/start.sh starts, with a plain Smack connection as admin on the other side. */
@RunWith(RobolectricTestRunner.class)
public class MeshXMPPManagerTest {

    private static final MeshXMPPUser TV = new MeshXMPPUser("tv", "secret", "localhost", 5222, "localhost");

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> atAdmin = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> atTv = new LinkedBlockingQueue<>();
    private XMPPTCPConnection admin;

    static class Listener extends AbstractConnectionListener {
        boolean authenticated;

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            authenticated = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        MeshXMPPManager.clear();
        admin = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("admin", "secret").setXmppDomain("localhost").setHost("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        admin.connect().login();
        ChatManager.getInstanceFor(admin).addIncomingListener((from, message, chat) -> atAdmin.add(message.getBody()));
    }

    @After
    public void tearDown() {
        admin.disconnect();
        BittelXMPPManager.get().connection.disconnect();
    }

    private Listener connect() {
        Listener listener = new Listener();
        MeshXMPPManager.connect(context, listener, TV);
        MeshXMPPManager.setListener((from, message) -> atTv.add(from.replaceAll("/.*", "") + ": " + message));
        return listener;
    }

    /** To tv's full JID: a bare one reaches tv only once the server has seen its presence. */
    private void sendToTv(String body) throws Exception {
        admin.sendStanza(new Message(BittelXMPPManager.get().connection.getUser(), body));
    }

    private void assertAnswer(String expected) throws InterruptedException {
        assertEquals(expected, atAdmin.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectsWithTlsTrustingTheDeviceAndRefusesAnInvalidUserOrNoListener() {
        assertTrue(connect().authenticated);
        assertTrue(BittelXMPPManager.get().connection.isSecureConnection());
        MeshXMPPUser noPassword = new MeshXMPPUser("tv", "", "localhost", 5222, "localhost");
        assertEquals("Invalid or Incomplete MeshUser",
                assertThrows(RuntimeException.class, () -> MeshXMPPManager.connect(context, new Listener(), noPassword)).getMessage());
        assertEquals("XMPP needs a ConnectionListener",
                assertThrows(RuntimeException.class, () -> MeshXMPPManager.connect(context, null, TV)).getMessage());
    }

    @Test
    public void connectsWithTlsTrustingTheGivenKeyStore() {
        int keyStore = context.getResources().getIdentifier("truststore", "raw", context.getPackageName());
        Listener listener = new Listener();
        MeshXMPPManager.connect(context, listener, TV, new String[]{"TLSv1.2"}, keyStore, "meshxmpp");
        assertTrue(listener.authenticated);
        assertTrue(BittelXMPPManager.get().connection.isSecureConnection());
    }

    @Test
    public void tellsOnlyTheListenersStillHeld() {
        Listener cleared = new Listener();
        Listener removed = new Listener();
        Listener kept = new Listener();
        MeshXMPPManager.addConnectionListener(cleared);
        MeshXMPPManager.clear();
        MeshXMPPManager.addConnectionListener(removed);
        MeshXMPPManager.addConnectionListener(kept);
        MeshXMPPManager.removeConnectionListener(removed);
        assertTrue(connect().authenticated);
        assertTrue(kept.authenticated);
        assertFalse(removed.authenticated);
        assertFalse(cleared.authenticated);
    }

    @Test
    public void sendsToTheUserAtTheDomain() throws Exception {
        connect();
        MeshXMPPManager.sendMessage("admin", "hello");
        assertAnswer("hello");
    }

    @Test
    public void passesIncomingMessagesDecoded() throws Exception {
        connect();
        sendToTv("hello%20world");
        assertEquals("admin@localhost: hello world", atTv.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void answersPingWithPong() throws Exception {
        connect();
        sendToTv("ping");
        assertAnswer("pong");
    }

    @Test
    public void respondsToTheSenderAndReportsToTheReportToUser() throws Exception {
        connect();
        MeshXMPPPreference.setReport(context, true);
        MeshXMPPPreference.setReportTo(context, "tv");
        MeshXMPPManager.respond("admin@localhost/peer", "done");
        assertAnswer("done");
        assertEquals("tv@localhost: done", atTv.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendsNothingBackWhileRespondIsOff() throws Exception {
        connect();
        MeshXMPPPreference.setRespond(context, false);
        sendToTv("ping");
        sendToTv("@setting respond=true");
        assertAnswer("respond=true");
    }

    @Test
    public void storesKnownSettingsAndRefusesOthers() throws Exception {
        connect();
        sendToTv("@setting scram=false");
        assertAnswer("scram=false");
        assertFalse(MeshXMPPPreference.isEnabledSCRAM(context));
        sendToTv("@setting reportTo=admin");
        assertAnswer("reportTo=admin");
        assertEquals("admin", MeshXMPPPreference.getReportTo(context));
        sendToTv("@setting colour=red");
        assertAnswer("unknown setting: colour=red");
        sendToTv("@setting report");
        assertAnswer("unknown setting: report");
        assertFalse(MeshXMPPPreference.shouldReport(context));
    }

    @Test
    public void runsSystemCommandsAndAnswersTheirOutput() throws Exception {
        connect();
        sendToTv("@system echo hi");
        assertAnswer("hi");
        sendToTv("@system ls /nonexistent");
        assertTrue(atAdmin.poll(10, TimeUnit.SECONDS).endsWith("No such file or directory"));
    }

    @Test
    public void appliesTheSaslSwitchesOnEachConnect() {
        MeshXMPPPreference.setEnabledPLAIN(context, false);
        MeshXMPPPreference.setEnabledSCRAM(context, false);
        MeshXMPPPreference.setEnabledDIGESTMD5(context, false);
        assertFalse(connect().authenticated);
        MeshXMPPPreference.setEnabledPLAIN(context, true);
        assertTrue(connect().authenticated);
    }
}
