/*
 * Checks that a full online login against the local server ends on the Trabalho screen. It also
 * checks the shared state that login fills: a login date, the driver as the first entry of the
 * driver list, regime 12 and the served vehicle plate.
 */
package com.galvizo.bdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galvizo.bdv.activity.Login;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVSmartphoneWS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginOnlineTest {

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    @Test
    public void loginOnlineAbreTrabalhoComMotoristaERegime() {
        Login login = (Login) Telas.loginCompleto(Telas.MOTORISTA);
        // abreProxima fails the test if Trabalho is not started within 15 s, so this call is
        // itself an assertion.
        Telas.abreProxima(login, Trabalho.class);

        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        assertNotNull(registro.getDataLogin());
        assertEquals(Telas.MOTORISTA, registro.getListMotorista().get(0).getNumero());
        assertEquals(12, registro.getRegime());
        assertEquals("ABC1D23", Statics.getVariaveis().getVeiculo().getPlaca());
    }
}
