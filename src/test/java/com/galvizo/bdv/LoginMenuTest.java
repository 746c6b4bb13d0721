/*
 * Checks the two Login menu items. Item 0 is refused until the buttons 1 to 6 are pressed; after
 * that it opens the system settings and closes Login. Item 1 shows the IMEI and the ICCID of the
 * active subscription.
 */
package com.galvizo.bdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.galvizo.bdv.activity.Login;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {

    @Test
    public void preferenciasSoComOCodigo123456() {
        Telas.limpaEstado();
        Login login = Telas.abreLogin();
        shadowOf(login).clickMenuItem(0);
        assertEquals("Erro | Ação desabilitada", Telas.textoDialogo(ShadowAlertDialog.getLatestAlertDialog()));

        // Typing 123456 on the keypad unlocks the settings item.
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6})
            Telas.clica(login, id);
        shadowOf(login).clickMenuItem(0);
        Intent it = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, it.getAction());
        assertTrue(login.isFinishing());
    }

    @Test
    public void informacoesMostraImeiEIccid() throws Exception {
        Telas.limpaEstado();
        // The phone gets one active subscription, so the ICCID line has a value to show.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setIccId("8955170110000012345").buildSubscriptionInfo());
        Login login = Telas.abreLogin();
        shadowOf(login).clickMenuItem(1);
        // The IMEI shown is expected to be the name-based (MD5) UUID of the ANDROID_ID's UTF-8
        // bytes. The lines are joined by CR LF.
        String imei = UUID.nameUUIDFromBytes(Telas.ANDROID_ID.getBytes("utf8")).toString();
        assertEquals("Informações do aparelho | IMEI: " + imei + "\r\nICCID: 8955170110000012345",
                Telas.textoDialogo(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
