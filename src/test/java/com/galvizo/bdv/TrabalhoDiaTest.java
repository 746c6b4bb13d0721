/*
 * Drives a working day on Trabalho: starting work, opening and closing an atendimento, passengers
 * boarding and leaving through keypads, and meals. The static helpers build state in order.
 * trabalho logs in and enters the first km, 1000; iniciado starts the work; atendimento opens a
 * segment from the programação list. Tests then read sp() and ultimo(), the last segment. volta
 * stands for Trabalho coming back to the front. Other test classes reuse these helpers.
 */
package com.galvizo.bdv;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvizo.bdv.activity.Refeicao;
import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVPassageiroWS;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.galvizo.bdv.xml.BDVTrechoPercorridoWS;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrabalhoDiaTest {

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    static BDVSmartphoneWS sp() {
        return Statics.getVariaveis().getSmartphone();
    }

    /** Login, Trabalho, the first km (1000) on Teclado. */
    static Trabalho trabalho() {
        // The first km, 1000, becomes the driver's starting km checked in the first test.
        Trabalho t = Telas.abreProxima(Telas.loginCompleto(Telas.MOTORISTA), Trabalho.class);
        km(t, "1000");
        volta(t);
        return t;
    }

    static Trabalho iniciado() {
        Trabalho t = trabalho();
        Telas.clica(t, R.id.buttonTrabalho);
        Telas.responde(Telas.esperaDialogo("iniciar o trabalho"), BUTTON_NEUTRAL);
        return t;
    }

    /** Types a km on the Teclado that the screen started and confirms it once. */
    static Teclado km(Trabalho t, String km) {
        // Trabalho itself starts this keypad. The confirmation dialog is found by the typed km
        // appearing in its text.
        Teclado k = Telas.abreProxima(t, Teclado.class);
        Telas.digitaOk(k, km);
        Telas.responde(Telas.esperaDialogo(km), BUTTON_NEUTRAL);
        return k;
    }

    /** Trabalho comes back to the front (as after Teclado or Refeicao closes). */
    static void volta(Trabalho t) {
        // Resets the last-check time to 0 before onResume is called.
        Statics.getVariaveis().setDataUltimaVerificacao(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(t);
        Telas.idle();
    }

    static void atendimento(Trabalho t, int item) {
        Telas.clica(t, R.id.buttonAtendimento);
        // In the served data, item 0 is the entry with no programação number and item 1 is
        // programação 100.
        shadowOf(Telas.esperaDialogo("programação")).clickOnItem(item);
        Telas.idle();
    }

    static BDVTrechoPercorridoWS ultimo() {
        List<BDVTrechoPercorridoWS> l = sp().getListTrechoPercorrido();
        // Needs at least one segment; on an empty list get(-1) throws.
        return l.get(l.size() - 1);
    }

    /** Presses a keypad button, types the number if any, and confirms the dialog. */
    static void teclado(Trabalho t, int botao, String numero, String dialogo) {
        Telas.clica(t, botao);
        // A null number means the pressed button is itself the answer, as with Recusa or Faltante,
        // with no digits typed.
        if (numero != null)
            Telas.digitaOk(t, numero);
        Telas.responde(Telas.esperaDialogo(dialogo), BUTTON_NEUTRAL);
    }

    static void obs(String texto) {
        AlertDialog d = Telas.esperaDialogo("Observação");
        ((EditText) d.findViewById(R.id.editObs)).setText(texto);
        d.getButton(BUTTON_POSITIVE).performClick();
        Telas.idle();
    }

    static String botao(Trabalho t, int id) {
        return ((Button) t.findViewById(id)).getText().toString();
    }

    @Test
    public void iniciarTrabalhoGuardaKmInicialEDataInicio() {
        Trabalho t = trabalho();
        assertEquals(1000, sp().getKm_inicio_motorista());
        // Entering the first km starts no other screen. Atendimento stays disabled until work is
        // started.
        assertNull(shadowOf(t).getNextStartedActivity());
        assertFalse(t.findViewById(R.id.buttonAtendimento).isEnabled());

        Telas.clica(t, R.id.buttonTrabalho);
        Telas.responde(Telas.esperaDialogo("iniciar o trabalho"), BUTTON_NEUTRAL);

        assertTrue(TrataInput.hasText(sp().getDataInicio()));
        assertTrue(t.findViewById(R.id.buttonAtendimento).isEnabled());
        assertTrue(t.findViewById(R.id.buttonRefeicao).isEnabled());
    }

    @Test
    public void atendimentoComProgramacaoCancelaEFinaliza() {
        Trabalho t = iniciado();
        Telas.clica(t, R.id.buttonAtendimento);
        AlertDialog lista = Telas.esperaDialogo("programação");
        CharSequence[] itens = shadowOf(lista).getItems();
        assertEquals(2, itens.length);
        assertEquals("100", itens[1].toString());
        // Não closes the list without creating any segment.
        Telas.responde(lista, BUTTON_NEGATIVE);
        assertEquals(0, sp().getListTrechoPercorrido().size());

        // Closing one with nobody aboard goes through the no-passenger entry.
        atendimento(t, 1);
        assertEquals("100", ultimo().getNumeroProgramacao());
        Telas.clica(t, R.id.buttonAtendimento);
        Telas.responde(Telas.esperaDialogo("finalizar"), BUTTON_NEUTRAL);
        // With nobody aboard, answering "finalizar" does not close the segment yet. The following
        // "Nenhum usuário" question leads to the no-passenger entry, an observation and km 1005.
        assertNull(ultimo().getDataChegada());
        Telas.responde(Telas.esperaDialogo("Nenhum usuário"), BUTTON_NEUTRAL);
        teclado(t, R.id.buttonSemPassageiro, null, "sem passageiro");
        obs("garagem");
        km(t, "1005");
        volta(t);
        BDVPassageiroWS p = ultimo().getListPassageiro().get(0);
        assertEquals("SEM_PASSAGEIRO", p.getNumero());
        assertEquals(1005, p.getSaida().getKm());
        assertTrue(TrataInput.hasText(ultimo().getDataChegada()));

        // With a passenger aboard closing is refused and the exit keypad offered.
        atendimento(t, 0);
        // The entry with no number stores codigo_atendimento_sem_numero as its programação number.
        assertEquals(t.getString(R.string.codigo_atendimento_sem_numero), ultimo().getNumeroProgramacao());
        teclado(t, R.id.buttonAdicionarUsuario, "7", "Usuário: 7");
        km(t, "1010");
        volta(t);
        Telas.clica(t, R.id.buttonAtendimento);
        Telas.responde(Telas.esperaDialogo("finalizar"), BUTTON_NEUTRAL);
        Telas.responde(Telas.esperaDialogo("embarcados"), BUTTON_NEUTRAL);
        // Still no arrival date: closing is refused while passenger 7 is aboard.
        assertNull(ultimo().getDataChegada());
        // A refusal with one passenger aboard gives that passenger the exit, unsigned.
        teclado(t, R.id.buttonRecusa, null, "recusou");
        km(t, "1020");
        volta(t);
        p = ultimo().getListPassageiro().get(0);
        assertEquals(1020, p.getSaida().getKm());
        assertFalse(p.isConfirmou());
        Telas.clica(t, R.id.buttonAtendimento);
        Telas.responde(Telas.esperaDialogo("finalizar"), BUTTON_NEUTRAL);
        assertTrue(TrataInput.hasText(ultimo().getDataChegada()));
        // After closing, the button shows the start label again.
        assertEquals(t.getString(R.string.button_inicializa_atendimento), botao(t, R.id.buttonAtendimento));
    }

    @Test
    public void embarqueEDesembarqueDePassageiros() {
        Trabalho t = iniciado();
        atendimento(t, 1);
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        // Trabalho's own keypad keeps OK disabled until a digit is typed.
        assertFalse(t.findViewById(R.id.buttonOk).isEnabled());
        teclado(t, R.id.buttonClear, "123", "Usuário: 123");
        km(t, "1010");
        volta(t);
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        teclado(t, R.id.buttonRecusa, null, "recusou");
        km(t, "1011");
        volta(t);
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        teclado(t, R.id.buttonFaltante, null, "faltante");
        km(t, "1012");
        volta(t);
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        teclado(t, R.id.buttonSemPassageiro, null, "sem passageiro");
        obs("");
        // An empty observation followed by Back adds nothing, so only three records exist.
        Telas.clica(t, R.id.buttonBack);

        List<BDVPassageiroWS> ps = ultimo().getListPassageiro();
        assertEquals(3, ps.size());
        // Recusa stores an empty number and Faltante stores "FALTANTE". The button label counts
        // the three boarded records.
        assertEquals("", ps.get(1).getNumero());
        assertEquals("FALTANTE", ps.get(2).getNumero());
        assertEquals(1011, ps.get(1).getEntrada().getKm());
        assertEquals("Embarcar (3)", botao(t, R.id.buttonAdicionarUsuario));

        teclado(t, R.id.buttonRemoverUsuario, "999", "Usuário: 999");
        // Removing 999, who is not aboard, gives the not-found toast.
        assertEquals(t.getString(R.string.mensagem_usuario_nao_encontrado), ShadowToast.getTextOfLatestToast());
        teclado(t, R.id.buttonClear, "123", "Usuário: 123");
        Teclado k = km(t, "1030");
        // Leaving 123 at km 1030 asks for the passenger's confirmation, then a rating. The rating
        // of 4 set on the bar is stored with the exit.
        Telas.responde(Telas.esperaDialogo("Confirmação do usuário"), BUTTON_NEUTRAL);
        Dialog nota = Telas.ultimoDialogo();
        ((RatingBar) nota.findViewById(R.id.dialog_ratingbar)).setRating(4);
        nota.findViewById(R.id.rank_dialog_button).performClick();
        assertTrue(k.isFinishing());
        assertTrue(ps.get(0).isConfirmou());
        assertEquals(4, ps.get(0).getNota());
        assertEquals(1030, ps.get(0).getSaida().getKm());
        volta(t);

        // A refusal on exit: an exit-only record, its km, and neither signature nor rating.
        Telas.clica(t, R.id.buttonRemoverUsuario);
        teclado(t, R.id.buttonRecusa, null, "recusou");
        k = km(t, "1031");
        assertTrue(k.isFinishing());
        // Recusa on exit adds a fourth, exit-only record with km 1031 and no confirmation. The
        // label then counts one.
        assertEquals(1031, ps.get(3).getSaida().getKm());
        assertFalse(ps.get(3).isConfirmou());
        volta(t);
        assertEquals("Embarcar (1)", botao(t, R.id.buttonAdicionarUsuario));
    }

    @Test
    public void recusaNaSaidaFechaOUnicoPassageiroEmbarcado() {
        Trabalho t = iniciado();
        atendimento(t, 1);
        Telas.clica(t, R.id.buttonAdicionarUsuario);
        teclado(t, R.id.buttonClear, "123", "Usuário: 123");
        km(t, "1010");
        volta(t);
        Telas.clica(t, R.id.buttonRemoverUsuario);
        teclado(t, R.id.buttonRecusa, null, "recusou");
        km(t, "1020");

        List<BDVPassageiroWS> ps = ultimo().getListPassageiro();
        // With only 123 aboard, a refusal on exit closes that record instead of adding one, so one
        // record with exit km 1020 remains.
        assertEquals(1, ps.size());
        assertEquals(1020, ps.get(0).getSaida().getKm());
    }

    /** Refeição, Sim, 1h or 2h; the stored start is moved back past the duration; the countdown ends it. */
    static void refeicao(Trabalho t, int botao, long duracao) throws Exception {
        // A meal counts as the second one once the first has an end time.
        boolean segunda = TrataInput.hasText(sp().getDataRefeicaoFinal());
        Telas.clica(t, R.id.buttonRefeicao);
        Refeicao r = Telas.abreProxima(t, Refeicao.class);
        Telas.clica(r, R.id.buttonYes);
        Telas.clica(r, botao);
        assertFalse(r.isFinishing());
        String inicio = segunda ? sp().getDataRefeicao2Inicio() : sp().getDataRefeicaoInicio();
        // Moves the stored start back by the duration plus 1 s. For example, with 60000 ms a start
        // of 10:00:00 becomes 09:58:59, and the expected end, antes + duracao, is 09:59:59.
        long antes = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().parse(inicio).getTime() - duracao - 1000;
        inicio = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(antes));
        if (segunda)
            sp().setDataRefeicao2Inicio(inicio);
        else
            sp().setDataRefeicaoInicio(inicio);
        // One second of looper time lets the countdown tick. It must end the meal, close Refeicao
        // and store the end checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(r.isFinishing());
        assertEquals(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(antes + duracao)),
                segunda ? sp().getDataRefeicao2Final() : sp().getDataRefeicaoFinal());
        volta(t);
    }

    @Test
    public void refeicaoDeUmaHoraComRegime12() throws Exception {
        Trabalho t = iniciado();
        refeicao(t, R.id.buttonYes, 60000);
        // Under regime 12, one meal disables the button.
        assertFalse(t.findViewById(R.id.buttonRefeicao).isEnabled());
    }

    @Test
    public void duasRefeicoesComRegime16() throws Exception {
        // The served regime becomes 16 before login. The button then stays enabled after the first
        // meal, and a second one, with the buttonNo duration, disables it.
        Telas.trocaDados("regime=\"12\" senha_desbloqueio=\"4321\"", "regime=\"16\" senha_desbloqueio=\"4321\"");
        Trabalho t = iniciado();
        assertEquals(16, sp().getRegime());
        refeicao(t, R.id.buttonYes, 60000);
        assertTrue(t.findViewById(R.id.buttonRefeicao).isEnabled());
        refeicao(t, R.id.buttonNo, 7200000);
        assertFalse(t.findViewById(R.id.buttonRefeicao).isEnabled());
    }
}
