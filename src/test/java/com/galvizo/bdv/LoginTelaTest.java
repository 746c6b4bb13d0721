/*
 * Opens Login as the launcher would and checks what it shows before anyone logs in. The version
 * must be in the title and label, and a device id derived from the Android id must be shown. OK,
 * Recusa and Clear are enabled only while a digit is typed.
 */
package com.galvizo.bdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galvizo.bdv.activity.Login;
import com.galvizo.bdv.activity.MainApp;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTelaTest {

    @Test
    public void loginMostraVersaoEImeiEHabilitaBotoesSoComDigito() throws Exception {
        Telas.limpaEstado();
        Login login = Telas.abreLogin();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // nameUUIDFromBytes gives the name-based (type 3) UUID of the Android id's UTF-8 bytes;
        // this is the value the screen is expected to print.
        String imei = UUID.nameUUIDFromBytes(Telas.ANDROID_ID.getBytes("utf8")).toString();
        assertTrue(login.getTitle().toString().endsWith(" - 2.363"));
        assertTrue(((TextView) login.findViewById(R.id.textVersion)).getText().toString().contains("2.363"));
        assertTrue(((TextView) login.findViewById(R.id.imeiTextView)).getText().toString().contains(imei));

        int[] botoes = {R.id.buttonOk, R.id.buttonRecusa, R.id.buttonClear};
        for (int id : botoes)
            assertFalse(login.findViewById(id).isEnabled());
        Telas.clica(login, R.id.button7);
        assertEquals("7", ((TextView) login.findViewById(R.id.textID)).getText().toString());
        for (int id : botoes)
            assertTrue(login.findViewById(id).isEnabled());
        // Recusa is expected to clear the typed digit, so all three buttons go back to disabled.
        Telas.clica(login, R.id.buttonRecusa);
        for (int id : botoes)
            assertFalse(login.findViewById(id).isEnabled());
    }
}
