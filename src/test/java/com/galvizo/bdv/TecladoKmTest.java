/*
 * Checks how the km keypad compares a typed km with the last stored one, starting from the 1000
 * that TrabalhoDiaTest.trabalho enters. A km more than 1000 above asks for confirmation, a lower
 * km asks, and an equal km is taken at once. embarca boards a passenger and confirms the km once;
 * entrada reads the stored entry of the nth passenger in the last segment.
 */
package com.galvizo.bdv;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.xml.BDVPassageiroDataWS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TecladoKmTest {

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    /** Boards passenger n and opens its km keypad; answers the first confirmation of the km. */
    private static Teclado embarca(Trabalho t, String n, String km) {
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        TrabalhoDiaTest.teclado(t, R.id.buttonClear, n, "Usuário: " + n);
        return TrabalhoDiaTest.km(t, km);
    }

    private static BDVPassageiroDataWS entrada(int i) {
        return TrabalhoDiaTest.ultimo().getListPassageiro().get(i).getEntrada();
    }

    @Test
    public void kmMuitoAcimaOuAbaixoDoUltimoPedeConfirmacao() {
        Trabalho t = TrabalhoDiaTest.iniciado();
        TrabalhoDiaTest.atendimento(t, 1);

        // 1001 km above the last (1000): asked; Cancel stores nothing, OK stores it.
        Teclado k = embarca(t, "1", "2001");
        Telas.responde(Telas.esperaDialogo("mais de 1000 km"), BUTTON_NEGATIVE);
        // Cancel leaves the entry km at -1, so nothing was stored, and the keypad stays open.
        assertEquals(-1, entrada(0).getKm());
        Telas.clica(k, R.id.buttonOk);
        // Pressing OK again repeats both questions in order: the typed km first, then the distance
        // warning.
        Telas.responde(Telas.esperaDialogo("2001"), BUTTON_NEUTRAL);
        Telas.responde(Telas.esperaDialogo("mais de 1000 km"), BUTTON_NEUTRAL);
        assertEquals(2001, entrada(0).getKm());
        assertTrue(k.isFinishing());
        TrabalhoDiaTest.volta(t);

        // Below the last: asked.
        k = embarca(t, "2", "2000");
        // 2000 is below the last stored km, 2001, so the keypad stays open until "Km menor" is
        // answered.
        assertFalse(k.isFinishing());
        Telas.responde(Telas.esperaDialogo("Km menor"), BUTTON_NEUTRAL);
        assertEquals(2000, entrada(1).getKm());
        TrabalhoDiaTest.volta(t);

        // Equal to the last: taken at once.
        k = embarca(t, "3", "2000");
        // 2000 now equals the last stored km, so no question is asked and the keypad closes.
        assertTrue(k.isFinishing());
        assertEquals(2000, entrada(2).getKm());
    }
}
