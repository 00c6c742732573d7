package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.SystemMessage.Control;

import android.content.Context;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager.MeshXMPPManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MeshSystemMessageListener {

    public void onMessageReceived(Context context, String command, String from) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            process.waitFor();
            MeshXMPPManager.respond(from, output.toString("UTF-8").trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
