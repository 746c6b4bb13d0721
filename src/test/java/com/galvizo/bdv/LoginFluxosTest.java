/*
 * Covers the paths from the typed login ID to an open day or a refusal. The cases are a typed or
 * confirmed jornada, another vehicle from the fleet list, unknown IDs, no server, and a short
 * interval between days with the vehicle password. They also include a day already sent and an
 * open day found again after a restart. Shared helpers at the end confirm the user, enter
 * passwords, send today's record and check the opened day.
 */
package com.galvizo.bdv;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.galvizo.bdv.Telas.MOTORISTA;
import static com.galvizo.bdv.Telas.abreLogin;
import static com.galvizo.bdv.Telas.abreProxima;
import static com.galvizo.bdv.Telas.digitaOk;
import static com.galvizo.bdv.Telas.esperaDialogo;
import static com.galvizo.bdv.Telas.responde;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.bdv.activity.Login;
import com.galvizo.bdv.activity.Programacao;
import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.activity.Veiculo;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.ws.BDV;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.galvizo.bdv.xml.BDVVariaveis;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFluxosTest {

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    @Test
    public void jornadaDigitadaRecusa7EAceita12() {
        // confirmaUsuario stops after the user dialog, so the vehicle dialog comes next.
        Login login = confirmaUsuario(MOTORISTA);
        responde(esperaDialogo("Veículo placa"), BUTTON_NEUTRAL);
        // Refusing the offered jornada opens a Teclado where it is typed instead.
        responde(esperaDialogo("Jornada atual"), BUTTON_NEGATIVE);
        Teclado teclado = abreProxima(login, Teclado.class);
        assertEquals("Digite a jornada (horas):", texto(teclado, R.id.textView1));

        // 7 is rejected as an invalid jornada and no login time is set yet; 12 is then accepted.
        digitaOk(teclado, "7");
        assertTrue(Telas.textoDialogo(ShadowAlertDialog.getLatestAlertDialog()).contains("Jornada inválida"));
        assertNull(Statics.getVariaveis().getSmartphone().getDataLogin());
        // Clear comes before 12 so the 7 already typed is not kept in the entry.
        Telas.clica(teclado, R.id.buttonClear);
        digitaOk(teclado, "12");
        responde(esperaDialogo("Jornada atual: 12"), BUTTON_NEUTRAL);

        abreProxima(teclado, Trabalho.class);
        assertDiaAberto(12);
    }

    @Test
    public void outroVeiculoEscolhidoNaListaDaFrota() {
        Login login = confirmaUsuario(MOTORISTA);
        // Refusing the vehicle shown opens Veiculo, the fleet list, and no dialog may be left
        // showing over it.
        responde(esperaDialogo("Veículo placa: ABC1D23"), BUTTON_NEGATIVE);
        Veiculo veiculo = abreProxima(login, Veiculo.class);
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing());

        ListView lista = veiculo.findViewById(R.id.list);
        assertEquals(3, lista.getAdapter().getCount());
        // Row 1 is the second of the three plates. Veiculo keeps only the digits of that vehicle's
        // regime, here 24, so the jornada dialog offers 24 hours.
        assertEquals("XYZ9K87", lista.getAdapter().getItem(1));
        lista.performItemClick(null, 1, 1);
        Telas.idle();
        responde(esperaDialogo("Jornada atual de 24 horas?"), BUTTON_NEUTRAL);

        abreProxima(veiculo, Trabalho.class);
        // Opening Trabalho finishes Veiculo.
        assertTrue(veiculo.isFinishing());
        assertEquals("XYZ9K87", Statics.getVariaveis().getVeiculo().getPlaca());
        assertDiaAberto(24);
    }

    @Test
    public void motoristaDesconhecidoDaErroENadaGuarda() {
        // 99999 gets 'ID incorreto' and stores no driver ID. 999999 gets the DRIVER error, and the
        // record is left with no login time, no driver and an empty driver list.
        digitaOk(abreLogin(), "99999");
        esperaDialogo("ID incorreto");
        assertNull(Statics.getIdMotorista());
        digitaOk(abreLogin(), "999999");
        esperaDialogo("Erro: DRIVER");
        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        assertNull(registro.getDataLogin());
        assertNull(registro.getIdMotorista());
        assertTrue(registro.getListMotorista().isEmpty());
    }

    @Test
    public void semServidorLoginOfflineSegueParaJornadaETrabalho() throws Exception {
        // With the server off before login, the login goes offline: the jornada Teclado opens
        // directly and a login time is already set.
        Telas.desligaServidor();
        Login login = abreLogin();
        digitaOk(login, MOTORISTA);
        Teclado teclado = abreProxima(login, Teclado.class);
        assertTrue(Statics.getVariaveis().isLoginOffline());
        assertNotNull(Statics.getVariaveis().getSmartphone().getDataLogin());

        digitaOk(teclado, "12");
        responde(esperaDialogo("Jornada atual: 12"), BUTTON_NEUTRAL);
        abreProxima(teclado, Trabalho.class);
        // The offline flag is still set after Trabalho opens, and the typed 12 becomes the regime.
        assertTrue(Statics.getVariaveis().isLoginOffline());
        assertEquals(12, Statics.getVariaveis().getSmartphone().getRegime());
    }

    @Test
    public void semServidorListaDaFrotaSegueParaJornadaEDiaSeguinteAvisa() throws Exception {
        Login login = confirmaUsuario(MOTORISTA);
        // The server goes off only after the user is confirmed, so the fleet list cannot load.
        // Choosing to continue keeps the vehicle shown, ABC1D23.
        Telas.desligaServidor();
        responde(esperaDialogo("Veículo placa"), BUTTON_NEGATIVE);
        responde(esperaDialogo("Erro ao conectar no servidor. Deseja continuar?"), BUTTON_NEUTRAL);
        responde(esperaDialogo("Jornada atual de"), BUTTON_NEUTRAL);
        abreProxima(login, Trabalho.class);
        assertEquals("ABC1D23", Statics.getVariaveis().getVeiculo().getPlaca());
        assertNotNull(Statics.getVariaveis().getSmartphone().getDataLogin());

        while (shadowOf(login).getNextStartedActivity() != null) ; // drops what Trabalho started (Teclado for km)
        // A new login on the same day, with today marked as sent, must be refused with
        // 'Programação não encontrada.' and start nothing.
        Telas.limpaEstado();
        Statics.atualizaDatasEnviadas(TrataInput.sdfDATABDV_SYNC().format(new Date()));
        login = abreLogin();
        digitaOk(login, MOTORISTA);
        esperaDialogo("Programação não encontrada.");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Statics.getVariaveis().getSmartphone().getDataLogin());
    }

    @Test
    public void intervaloCurtoPedeSenhaDoVeiculo() {
        // 301 minutes is 5 × 60 + 1, which the under-11-hours warning shows as 'há 05 horas e 01
        // minutos'.
        Statics.setDataLogout(minutosAtras(301));
        Login login = abreLogin();
        digitaOk(login, MOTORISTA);
        AlertDialog aviso = esperaDialogo("interstício foi menor que 11 horas");
        assertTrue(Telas.textoDialogo(aviso).contains("há 05 horas e 01 minutos"));
        responde(aviso, BUTTON_NEUTRAL);

        // The wrong 1111 gives a toast and the password dialog again, and 4321 passes.
        digitaSenha(esperaDialogo("Insira a senha do veículo"), "1111");
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        digitaSenha(esperaDialogo("Insira a senha do veículo"), "4321");
        responde(esperaDialogo("Usuário: Motorista Teste"), BUTTON_NEUTRAL);
        responde(esperaDialogo("Veículo placa"), BUTTON_NEUTRAL);
        responde(esperaDialogo("Jornada atual"), BUTTON_NEUTRAL);
        abreProxima(login, Trabalho.class);
        assertDiaAberto(12);
    }

    @Test
    public void intervaloForaDe4a7HorasNaoAvisaEVeiculoSemSenhaNaoPede() throws Exception {
        // 239 minutes is one short of 4 hours and 481 is one past 8 hours. In neither case is
        // there a warning: the user dialog comes first.
        for (long minutos : new long[] {239, 481}) {
            Telas.limpaEstado();
            Statics.setDataLogout(minutosAtras(minutos));
            digitaOk(abreLogin(), MOTORISTA);
            esperaDialogo("Usuário: Motorista Teste").dismiss();
        }
        // With the IMEI tied to plate DEF4G56 instead, 300 minutes still brings the warning but no
        // password dialog before the user one.
        Telas.trocaDados("imei=\"355257108423531\" placa=\"ABC1D23\"", "imei=\"355257108423531\" placa=\"DEF4G56\"");
        Telas.limpaEstado();
        Statics.setDataLogout(minutosAtras(300));
        digitaOk(abreLogin(), MOTORISTA);
        responde(esperaDialogo("interstício foi menor"), BUTTON_NEUTRAL);
        esperaDialogo("Usuário: Motorista Teste");
    }

    @Test
    public void diaJaEnviadoAbreProgramacaoDeAmanha() throws Exception {
        // Two drivers' records for today are sent and today is marked as sent, so the login leads
        // to tomorrow's Programação instead of a new day.
        enviaRegistroDeHoje(MOTORISTA);
        enviaRegistroDeHoje("202020");
        Statics.atualizaDatasEnviadas(TrataInput.sdfDATABDV_SYNC().format(new Date())); // as finishing the day does
        Login login = abreLogin();
        digitaOk(login, MOTORISTA);
        Programacao programacao = abreProxima(login, Programacao.class);
        // MOTORISTA has two trechos for tomorrow, and listaProgramacao holds only 101.
        assertEquals(2, ((ListView) programacao.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Quantidade de trechos para amanhã: 2", texto(programacao, R.id.textAtual));
        assertEquals("[101]", Statics.getVariaveis().getListProgramacao().toString());

        // 202020 has nothing for tomorrow, so the screen says so and the view button reads GPS.
        Telas.limpaEstado();
        login = abreLogin();
        digitaOk(login, "202020");
        programacao = abreProxima(login, Programacao.class);
        assertEquals("Não há programação para amanha...", texto(programacao, R.id.textInfo));
        assertEquals("GPS", texto(programacao, R.id.buttonView));
    }

    @Test
    public void diaAbertoVaiDoLoginDiretoAoTrabalho() {
        abreProxima(Telas.loginCompleto(MOTORISTA), Trabalho.class);
        Statics.setVariaveis(new BDVVariaveis()); // the app starts again: MainApp reads the saved state
        // readXML loads the state the first login saved. Login then finds the day open and goes
        // straight to Trabalho with the same vehicle and regime.
        TrataInput.readXML(RuntimeEnvironment.getApplication());

        Trabalho trabalho = abreProxima(abreLogin(), Trabalho.class);
        assertFalse(trabalho.isFinishing());
        assertEquals("ABC1D23", Statics.getVariaveis().getVeiculo().getPlaca());
        assertDiaAberto(12);
    }

    /**
     * Types the ID and accepts the user dialog, which leaves the vehicle question next.
     */
    private static Login confirmaUsuario(String id) {
        Login login = abreLogin();
        digitaOk(login, id);
        responde(esperaDialogo("Usuário:"), BUTTON_NEUTRAL);
        return login;
    }

    /**
     * The password goes into the dialog's editObs field, and the positive button submits it.
     */
    private static void digitaSenha(AlertDialog dialogo, String senha) {
        ((EditText) dialogo.findViewById(R.id.editObs)).setText(senha);
        responde(dialogo, BUTTON_POSITIVE);
    }

    /**
     * Sends a bare record with today's login time through BDV, and the send must report OK.
     */
    private static void enviaRegistroDeHoje(String motorista) {
        BDVSmartphoneWS registro = new BDVSmartphoneWS();
        registro.setDataLogin(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date()));
        registro.setIdMotorista(motorista);
        assertTrue(new BDV(RuntimeEnvironment.getApplication())
                .enviaBDVSmartphone(Telas.ANDROID_ID, null, null, registro).isOK());
    }

    /**
     * An open day means a login time, the given regime, and MOTORISTA as the first driver.
     */
    private static void assertDiaAberto(int regime) {
        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        assertNotNull(registro.getDataLogin());
        assertEquals(regime, registro.getRegime());
        assertEquals(MOTORISTA, registro.getListMotorista().get(0).getNumero());
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Formats now minus minutos × 60000 ms in the same full timestamp format used for login times.
     */
    private static String minutosAtras(long minutos) {
        return TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis() - minutos * 60000));
    }
}
