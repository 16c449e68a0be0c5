package br.com.alratec.octopus;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * @description Identificador estável desta instalação, enviado no login e no logout
 */
public class DeviceIdentifier {

    /**
     * @return o ANDROID_ID do aparelho ou, sem ele, um UUID gerado uma vez e guardado
     */
    public static String getIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            // Kept apart from "UserData", which logout clears.
            SharedPreferences prefs = context.getSharedPreferences("DeviceData", Context.MODE_PRIVATE);
            id = prefs.getString("identifier", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("identifier", id).commit();
            }
        }
        return id;
    }
}
