package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager;

import android.content.Context;
import android.util.Log;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Preference.MeshXMPPPreference;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Model.MeshXMPPUser;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.DataListener.MeshTVMessageListener;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.SettingMessage.Control.MeshSettingMessageListener;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.SystemMessage.Control.MeshSystemMessageListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Single process-wide manager behind MeshXMPPManager. It owns the current connection and the
 * listener lists, and routes every incoming chat body by its prefix.
 */
class BittelXMPPManager implements IncomingChatMessageListener, OutgoingChatMessageListener, MessageListener, ChatMessageListener{

    private static BittelXMPPManager manager = null;

    private ArrayList<ConnectionListener> connectListeners = null;
    private ArrayList<MeshSystemMessageListener> systemMessageListeners = null;
    private ArrayList<PingFailedListener> pingFailedListeners = null;

    private MeshSystemMessageListener system = null;
    private MeshSettingMessageListener setting = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    static BittelXMPPManager get() {
        manager = manager == null ? new BittelXMPPManager() : manager;
        return manager;
    }

    private BittelXMPPManager() {
        connectListeners = new ArrayList<>();
        systemMessageListeners = new ArrayList<>();
        pingFailedListeners = new ArrayList<>();
        system = new MeshSystemMessageListener();
        setting = new MeshSettingMessageListener();
    }

    private Context context;

    /**
     * Loads a BKS trust store from the raw resource id "keystore". The password must be non-null,
     * and enabledProtocols needs at least one entry because its first entry names the SSLContext
     * protocol.
     */
    private SSLContext createSSLContext(Context context, String[] enabledProtocols, int keystore, String password) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException {
        KeyStore localTrustStore = KeyStore.getInstance("BKS");
        InputStream in = context.getResources().openRawResource(keystore);
        try {
            localTrustStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmf.init(localTrustStore);
        SSLContext sslcontext = SSLContext.getInstance(enabledProtocols[0]);
        sslcontext.init(null, tmf.getTrustManagers(), new SecureRandom());
        SSLEngine engine = sslcontext.createSSLEngine();
        engine.setEnabledProtocols(enabledProtocols);
        return sslcontext;
    }

    private SSLContext createSSLContext(Context context) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException {
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
        sslcontext.init(null, null, null);
        SSLEngine engine = sslcontext.createSSLEngine();
        engine.setEnabledProtocols(new String[]{"TLSv1.2","TLSv1","TLS"});
        sslcontext.init(null,null,null);
        return sslcontext;
    }

    private SSLContext createGenericSSLContext(Context ctx) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException{
        TrustManager[] trustAllCerts = null;
        try{
            trustAllCerts = new TrustManager[] { new TrustManager() {} };
        }catch (Exception e){
            e.printStackTrace();
        }
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new java.security.SecureRandom());

        return sc;
    }

    static final String TAG = BittelXMPPManager.class.getSimpleName();

    AbstractXMPPConnection connection;
    private ChatManager chatManager;

    private MeshXMPPUser user;

    /**
     * Connects with a trust store from a raw resource. A null user only clears the stored user;
     * nothing else changes. Every exception is printed and swallowed, so callers learn the outcome
     * only through their ConnectionListeners. Resolving the host, connecting and logging in block
     * on the network, so this must not run on the Android main thread.
     */
    final synchronized void connect(Context c, MeshXMPPUser user, String[] enabledProtocols, int keystore, String password) {
        try {
            this.context = c;
            this.user = user;
            if (user != null) {
                // The host is resolved before the old connection is touched, so an unknown host
                // throws here and leaves any existing connection up.
                InetAddress addr = InetAddress.getByName(user.getHost());
                Log.i(TAG, "HOST IP:" + user.getHost() + ":" + user.getPort() + "/" + user.getDomain());
                SSLContext sc = createSSLContext(c,enabledProtocols,keystore,password);
                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(user.getUsername(), user.getPassword())
                        .setHostAddress(addr)
                        .setPort(user.getPort())
                        .setXmppDomain(user.getDomain())
                        .setSendPresence(true)
                        .setCompressionEnabled(true)
                        .setDebuggerEnabled(true)
                        .setEnabledSSLProtocols(enabledProtocols)
                        .setKeystoreType("BKS")
                        .setDnssecMode(ConnectionConfiguration.DnssecMode.disabled)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .setCustomSSLContext(sc)
                        .build();
                // Smack keeps the SASL blacklist in static state that every connection in the
                // process shares. Each mechanism is set explicitly both ways, so a preference
                // switched off since the last connect is blocked again.
                if (MeshXMPPPreference.isEnabledPLAIN(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("PLAIN");
                }

                if (MeshXMPPPreference.isEnabledSCRAM(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("SCRAM-SHA-1");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
                }

                if (MeshXMPPPreference.isEnabledDIGESTMD5(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("DIGEST-MD5");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
                }

                // The old connection is closed before its reference is overwritten. Otherwise it
                // would stay open with nothing left to close it.
                if (connection != null && connection.isConnected()) {
                    connection.disconnect();
                }
                connection = new XMPPTCPConnection(config);
                // ChatManager instances are per connection, so the chat listeners must be
                // registered again for every new connection.
                chatManager = ChatManager.getInstanceFor(connection);
                chatManager.addIncomingListener(this);
                chatManager.addOutgoingListener(this);
                chatManager.setXhmtlImEnabled(true);
                chatManager.addListener((IncomingChatMessageListener) this);

                // Only listeners already in the list are attached here. Listeners added later
                // reach a connection only at the next connect.
                for (ConnectionListener l : connectListeners) {
                    connection.addConnectionListener(l);
                }
                // A newly constructed connection is not yet connected, so the first branch is the
                // one normally taken.
                if (!connection.isConnected()) {
                    connection.connect().login();
                } else {
                    connection.disconnect();
                    connection.connect().login();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as the keystore variant, but without a custom SSLContext, so the platform's
     * default trust and protocols apply.
     */
    final synchronized void connect(Context c, MeshXMPPUser user) {
        try {
            this.context = c;
            this.user = user;
            if (user != null) {
                InetAddress addr = InetAddress.getByName(user.getHost());
                Log.i(TAG, "HOST IP:" + user.getHost() + ":" + user.getPort() + "/" + user.getDomain());

                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(user.getUsername(), user.getPassword())
                        .setHostAddress(addr)
                        .setPort(user.getPort())
                        .setXmppDomain(user.getDomain())
                        .setSendPresence(true)
                        .setCompressionEnabled(true)
                        .setDebuggerEnabled(true)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .build();
                if (MeshXMPPPreference.isEnabledPLAIN(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("PLAIN");
                }

                if (MeshXMPPPreference.isEnabledSCRAM(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("SCRAM-SHA-1");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
                }

                if (MeshXMPPPreference.isEnabledDIGESTMD5(context)) {
                    SASLAuthentication.unBlacklistSASLMechanism("DIGEST-MD5");
                } else {
                    SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
                }

                if (connection != null && connection.isConnected()) {
                    connection.disconnect();
                }
                connection = new XMPPTCPConnection(config);

                chatManager = ChatManager.getInstanceFor(connection);
                chatManager.addIncomingListener(this);
                chatManager.addOutgoingListener(this);
                chatManager.setXhmtlImEnabled(true);
                chatManager.addListener((IncomingChatMessageListener) this);

                for (ConnectionListener l : connectListeners) {
                    connection.addConnectionListener(l);
                }
                if (!connection.isConnected()) {
                    connection.connect().login();
                } else {
                    connection.disconnect();
                    connection.connect().login();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Takes effect on the next connect, not on the connection already open. ArrayList allows
     * duplicates, so adding the same listener twice attaches it twice.
     */
    void addConnectionListener(ConnectionListener listener) {
        connectListeners.add(listener);
    }

    void removeConnectionListener(ConnectionListener listener) {
        connectListeners.remove(listener);
    }

    void clearConnectionListener() {
        connectListeners.clear();
    }

    /**
     * Must be set before a plain message arrives. A null listener throws inside the handler, the
     * exception is caught, and the message is dropped.
     */
    void setMessageListener(MeshTVMessageListener listener) {
        this.listener = listener;
    }

    private MeshTVMessageListener listener;

    public void sendMessage(String receiver, String message) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            try {
                EntityBareJid jid = JidCreate.entityBareFrom(receiver + "@" + user.getDomain());
                ChatManager.getInstanceFor(connection).chatWith(jid).send(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless both arguments are non-null and the connection is authenticated. When
     * reporting and responding are both enabled, one response produces two messages: one to the
     * report address and one to the sender.
     */
    public void respond(String from, String response) {
        if (response != null && from != null) {
            Log.e(TAG, response);
            if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                if (MeshXMPPPreference.shouldReport(context)) {
                    MeshXMPPManager.sendMessage(MeshXMPPPreference.getReportTo(context), response);
                }

                if (MeshXMPPPreference.shouldRespond(context)){
                    MeshXMPPManager.sendMessage(from,response);
                }
            }
        }
    }

    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
        Log.i(TAG, "New Incoming Message");
        if (message != null) {
            try {
                Log.i(TAG, "Message From:" + message.getFrom().toString());
                Log.i(TAG, "Message Content:" + message.getBody());

                if (message.getBody().startsWith("@system")) {
                    if (system != null) {
                        // The body is URL-decoded after the prefix is removed, so "a+b%21" becomes
                        // "a b!". A malformed escape such as "%zz" throws, and the message is
                        // dropped.
                        system.onMessageReceived(context, URLDecoder.decode(message.getBody().replace("@system ", ""), "UTF-8"), message.getFrom().asUnescapedString());
                    }
                } else if (message.getBody().startsWith("@setting")) {
                    if (setting != null) {
                        setting.onMessageReceived(context, URLDecoder.decode(message.getBody().replace("@setting ", ""), "UTF-8"), message.getFrom().asUnescapedString());
                    }
                } else if (message.getBody().equals("ping")) {
                    respond(message.getFrom().asUnescapedString(), "pong");
                } else {
                    // The app listener gets the sender through toString(), while the system and
                    // setting handlers get asUnescapedString().
                    listener.receiveMessage(message.getFrom().toString(),URLDecoder.decode(message.getBody(), "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void newOutgoingMessage(EntityBareJid to, Message message, Chat chat) {

    }

    /**
     * Same routing as newIncomingMessage. Keep the two bodies identical when changing either one.
     */
    @Override
    public void processMessage(Message message) {
        Log.i(TAG, "Process Message");
        if (message != null) {
            try {
                Log.i(TAG, "Message From:" + message.getFrom().toString());
                Log.i(TAG, "Message Content:" + message.getBody());

                if (message.getBody().startsWith("@system")) {
                    if (system != null) {
                        system.onMessageReceived(context, URLDecoder.decode(message.getBody().replace("@system ", ""), "UTF-8"), message.getFrom().asUnescapedString());
                    }
                } else if (message.getBody().startsWith("@setting")) {
                    if (setting != null) {
                        setting.onMessageReceived(context, URLDecoder.decode(message.getBody().replace("@setting ", ""), "UTF-8"), message.getFrom().asUnescapedString());
                    }
                } else if (message.getBody().equals("ping")) {
                    respond(message.getFrom().asUnescapedString(), "pong");
                } else {
                    listener.receiveMessage(message.getFrom().toString(),URLDecoder.decode(message.getBody(), "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processMessage(org.jivesoftware.smack.chat.Chat chat, Message message) {
        Log.i(TAG,"CHAT RECEIVED");
    }
}
