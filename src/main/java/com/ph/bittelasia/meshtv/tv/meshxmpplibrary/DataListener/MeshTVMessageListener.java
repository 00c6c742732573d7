package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.DataListener;

public interface MeshTVMessageListener {

    void receiveMessage(String from, String message);
}
