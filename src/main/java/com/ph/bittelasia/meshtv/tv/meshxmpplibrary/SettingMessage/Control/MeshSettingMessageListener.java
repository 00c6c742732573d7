package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.SettingMessage.Control;

import android.content.Context;

import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Manager.MeshXMPPManager;
import com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Preference.MeshXMPPPreference;

public class MeshSettingMessageListener {

    public void onMessageReceived(Context context, String message, String from) {
        String[] setting = message.split("=", 2);
        String value = setting.length == 2 ? setting[1] : null;
        boolean enabled = Boolean.parseBoolean(value);
        switch (value == null ? "" : setting[0]) {
            case "plain":
                MeshXMPPPreference.setEnabledPLAIN(context, enabled);
                break;
            case "scram":
                MeshXMPPPreference.setEnabledSCRAM(context, enabled);
                break;
            case "digestmd5":
                MeshXMPPPreference.setEnabledDIGESTMD5(context, enabled);
                break;
            case "report":
                MeshXMPPPreference.setReport(context, enabled);
                break;
            case "reportTo":
                MeshXMPPPreference.setReportTo(context, value);
                break;
            case "respond":
                MeshXMPPPreference.setRespond(context, enabled);
                break;
            default:
                MeshXMPPManager.respond(from, "unknown setting: " + message);
                return;
        }
        MeshXMPPManager.respond(from, message);
    }
}
