package com.galvizo.bdv;

import android.widget.TextView;

import com.galvizo.bdv.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the server stand-in with the shipped data, then MainApp and the
 * launcher activity from the manifest on a phone with READ_PHONE_STATE granted and an ANDROID_ID.
 * Run with: mvn -q test -Dtest=IniciaApp
 */
@RunWith(RobolectricTestRunner.class)
public class IniciaApp {

    @Test
    public void inicia() throws Exception {
        Telas.iniciaServidor();
        Login login = Telas.abreLogin();
        System.out.println("Título: " + login.getTitle());
        System.out.println(((TextView) login.findViewById(R.id.textVersion)).getText());
        System.out.println(((TextView) login.findViewById(R.id.imeiTextView)).getText());
    }
}
