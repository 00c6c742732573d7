package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager;

import android.content.Context;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Model.MeshXMPPUser;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.DataListener.MeshTVMessageListener;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Static entry point. Every method is synchronized on this class, so calls from different threads
 * run one at a time.
 */
public class MeshXMPPManager {

    /**
     * Throws if the user is invalid or the listener is null. A null user throws a
     * NullPointerException from isValid. The listener is stored before connecting so it gets
     * attached to the new connection. Each call stores it again.
     */
    public static final synchronized void connect(Context context, ConnectionListener listener, MeshXMPPUser user){
        if (user.isValid()){
            if (listener!=null){
                BittelXMPPManager.get().addConnectionListener(listener);
                BittelXMPPManager.get().connect(context,user);
            } else {
                throw new RuntimeException("XMPP needs a ConnectionListener");
            }
        } else {
            throw new RuntimeException("Invalid or Incomplete MeshUser");
        }
    }

    /**
     * The keystore is a raw resource id. The password must be non-null, and enabledProtocols needs
     * at least one entry.
     */
    public static final synchronized void connect(Context context, ConnectionListener listener, MeshXMPPUser user,  String[] enabledProtocols, int keyStore, String password){
        if (user.isValid()){
            if (listener!=null){
                BittelXMPPManager.get().addConnectionListener(listener);
                BittelXMPPManager.get().connect(context,user,enabledProtocols,keyStore,password);
            } else {
                throw new RuntimeException("XMPP needs a ConnectionListener");
            }
        } else {
            throw new RuntimeException("Invalid or Incomplete MeshUser");
        }
    }

    /**
     * Attached only at the next connect.
     */
    public static final synchronized void addConnectionListener(ConnectionListener listener){
        BittelXMPPManager.get().addConnectionListener(listener);
    }

    public static final synchronized void removeConnectionListener(ConnectionListener listener){
        BittelXMPPManager.get().removeConnectionListener(listener);
    }

    public static final synchronized void clear(){
        BittelXMPPManager.get().clearConnectionListener();
    }

    public static final synchronized void sendMessage(String receiver, String message){
        BittelXMPPManager.get().sendMessage(receiver,message);
    }

    public static final synchronized void respond(String receiver, String message){
        BittelXMPPManager.get().respond(receiver,message);
    }

    public static final synchronized void setListener(MeshTVMessageListener listener) {
        BittelXMPPManager.get().setMessageListener(listener);
    }
}
