/*
 * Drives the Programacao, Mensagens, map and driver-change flows from Trabalho against the local
 * server. Where a test needs other data, it edits the server's data file with Telas.trocaDados
 * before the screen loads it. Private helpers open a screen by pressing a button and waiting for
 * its start, and build a list row by asking the ListView's adapter for a fresh view. Map tests
 * first expect a toast while no activity handles geo intents, then register one in the shadow
 * package manager and check the intent that was started.
 */
package com.galvizo.bdv;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.bdv.activity.Login;
import com.galvizo.bdv.activity.Mensagens;
import com.galvizo.bdv.activity.Programacao;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVMotoristaWS;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramacaoMensagensTest {

    /**
     * Toast text expected whenever no installed activity accepts a geo: view intent.
     */
    private static final String SEM_MAPA = "Nenhum aplicativo de mapas disponível.";

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    @Test
    public void programacaoListaTrechosOrdenadosEAbreEnderecoEscolhidoNoMapa() throws Exception {
        // Served out of order: 102/1 before 100/2.
        Telas.trocaDados("numeroProgramacao=\"100\" numeroTrecho=\"1\"", "numeroProgramacao=\"102\" numeroTrecho=\"1\"");
        Programacao p = abre(trabalho(Telas.MOTORISTA), R.id.buttonProgramacao, Programacao.class);

        assertEquals("Quantidade de trechos: 2", texto(p.findViewById(R.id.textAtual)));
        // The Rua B 13:30 segment is expected in row 0 and the Rua A 08:00 segment in row 1, so
        // the rows are sorted rather than kept in served order. Only the first line of each row's
        // text is compared.
        assertEquals("Saída: Rua B, 20 - Centro, São Paulo, SP, no horário 13:30.", texto(linha(p, 0)).split("\n")[0]);
        assertEquals("Saída: Rua A, 10 - Centro, São Paulo, SP, no horário 08:00.", texto(linha(p, 1)).split("\n")[0]);

        String chegada = "Avenida Paulista, 1000 - Bela Vista, São Paulo, SP";
        // The address dialog is expected to offer the segment's exit and arrival addresses.
        // Choosing item 1, the arrival, and answering Sim with no map app gives the toast checked
        // next.
        assertArrayEquals(new String[] {"Rua B, 20 - Centro, São Paulo, SP", chegada}, escolheEnderecoESim(p, chegada));
        assertEquals(SEM_MAPA, ShadowToast.getTextOfLatestToast());

        // Once a geo handler is registered, the same choice must start a view intent whose data is
        // geo:0,0?q= followed by the chosen address.
        registraMapa();
        escolheEnderecoESim(p, chegada);
        assertEquals("geo:0,0?q=" + chegada, mapa(p).getDataString());
    }

    @Test
    public void mensagensMaisNovaPrimeiroETocarMostraTextoEMarcaLida() throws Exception {
        // Appends a third message for the driver at the end of the served data. The list must show
        // it in row 0, so rows run newest first.
        Telas.trocaDados("</dados>", "<mensagem motorista=\"2019008016\" dataEnvio=\"x\" mensagem=\"Ok\"/></dados>");
        Mensagens m = abre(trabalho(Telas.MOTORISTA), R.id.buttonMensagem, Mensagens.class);

        assertEquals("Quantidade: 3", texto(m.findViewById(R.id.textAtual)));
        // Row text is "Mensagem n: " plus at most the first 20 characters of the text and "...".
        // For example, message 2 becomes "Abastecer no posto S", 20 characters, while "Ok" is
        // shown whole.
        assertEquals("Mensagem 3: Ok...", texto(linha(m, 0)));
        assertEquals("Mensagem 2: Abastecer no posto S...", texto(linha(m, 1)));
        assertEquals("Mensagem 1: Bom dia! Confira a p...", texto(linha(m, 2)));
        assertEquals(R.drawable.closed, icone(m, 1));
        assertEquals(R.drawable.closed, icone(m, 2));

        // Row 1 is message 2, and the shared list keeps served order, so index 1 must gain a
        // 19-character read date while index 0 (message 1) stays empty.
        toca(m, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mensagem 2", shadowOf(d).getTitle().toString());
        assertEquals("Abastecer no posto Silva & Filhos <km 12> antes do trecho 2.", shadowOf(d).getMessage().toString());
        assertEquals(19, Statics.getVariaveis().getListMensagem().get(1).getDataLeituraMotorista().length());
        assertEquals("", Statics.getVariaveis().getListMensagem().get(0).getDataLeituraMotorista());
        // Only the tapped row's icon switches from closed to open; row 2 stays closed.
        assertEquals(R.drawable.open, icone(m, 1));
        assertEquals(R.drawable.closed, icone(m, 2));
    }

    @Test
    public void semProgramacaoNemMensagensAvisaEVoltaAoTrabalho() {
        // Driver 202020 is expected to have neither programação nor messages in the served data,
        // so Mensagem is disabled and Programacao shows its empty text.
        Trabalho t = trabalho("202020");
        assertFalse(t.findViewById(R.id.buttonMensagem).isEnabled());

        Programacao p = abre(t, R.id.buttonProgramacao, Programacao.class);
        assertEquals("Não há programação cadastrada.", texto(p.findViewById(R.id.textProgramacao)));
        Telas.clica(p, R.id.buttonBack);
        // Back must start Trabalho again; abreProxima fails the test otherwise.
        Telas.abreProxima(p, Trabalho.class);
    }

    @Test
    public void gpsAbreMapaOuAvisaSemAplicativo() {
        Trabalho t = trabalho(Telas.MOTORISTA);
        // No map handler is registered yet, so GPS gives the toast. With one registered, it starts
        // a bare geo:0,0 view.
        Telas.clica(t, R.id.buttonGps);
        assertEquals(SEM_MAPA, ShadowToast.getTextOfLatestToast());

        registraMapa();
        Telas.clica(t, R.id.buttonGps);
        assertEquals("geo:0,0", mapa(t).getDataString());
    }

    @Test
    public void trocaDeMotoristaOnlineEOfflineEntraNoRegistroDoDia() throws Exception {
        Trabalho t = trabalho(Telas.MOTORISTA);
        Login l = abre(t, R.id.buttonMotorista, Login.class);
        // The first change is online: 101010 resolves to João da Silva and is confirmed with Sim.
        Telas.digitaOk(l, "101010");
        Telas.responde(Telas.esperaDialogo("Usuário: João da Silva"), BUTTON_NEUTRAL);
        t = Telas.abreProxima(l, Trabalho.class);

        Login l2 = abre(t, R.id.buttonMotorista, Login.class);
        // The second change is made with the server unreachable. It must still reach Trabalho, and
        // Trabalho must not be finishing.
        Telas.desligaServidor();
        Telas.digitaOk(l2, "202020");
        assertFalse(Telas.abreProxima(l2, Trabalho.class).isFinishing());

        // The first entry is the driver who logged in, now with a logout date. The last two are
        // João, logged in and out, and Maria, still open. The phone record's own logout stays null
        // because the day goes on.
        List<BDVMotoristaWS> lista = Statics.getVariaveis().getSmartphone().getListMotorista();
        BDVMotoristaWS joao = lista.get(lista.size() - 2), maria = lista.get(lista.size() - 1);
        assertEquals(Telas.MOTORISTA, lista.get(0).getNumero());
        assertNotNull(lista.get(0).getDataLogout());
        assertEquals("101010", joao.getNumero());
        assertNotNull(joao.getData());
        assertNotNull(joao.getDataLogout());
        assertEquals("202020", maria.getNumero());
        assertNotNull(maria.getData());
        assertNull(maria.getDataLogout());
        assertNull(Statics.getVariaveis().getSmartphone().getDataLogout());
    }

    private static Trabalho trabalho(String id) {
        return Telas.abreProxima(Telas.loginCompleto(id), Trabalho.class);
    }

    /**
     * Presses the button, then waits for classe to be started and builds it. Starts of other
     * screens are dropped by abreProxima.
     */
    private static <T extends Activity> T abre(Activity tela, int botao, Class<T> classe) {
        Telas.clica(tela, botao);
        return Telas.abreProxima(tela, classe);
    }

    private static String texto(View v) {
        // A row is either a bare TextView or a layout holding textoItem; both give their text
        // here.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.textoItem))).getText().toString();
    }

    private static View linha(Activity tela, int pos) {
        ListView lista = tela.findViewById(R.id.list);
        // Builds the row from the adapter with no recycled view, so it reflects the current data
        // even if the list was never laid out.
        return lista.getAdapter().getView(pos, null, lista);
    }

    private static int icone(Activity tela, int pos) {
        // Returns the drawable resource id that Robolectric's shadow recorded when the row's icon
        // was created.
        return shadowOf(((ImageView) linha(tela, pos).findViewById(R.id.imagemItem)).getDrawable()).getCreatedFromResId();
    }

    private static void toca(Activity tela, int pos) {
        ((ListView) tela.findViewById(R.id.list)).performItemClick(linha(tela, pos), pos, pos);
        Telas.idle();
    }

    /** Taps the first segment, picks its second address and answers "Sim" to the map question. */
    private static CharSequence[] escolheEnderecoESim(Activity tela, String endereco) {
        toca(tela, 0);
        // The address items are read from the list dialog before item 1 is clicked.
        CharSequence[] enderecos = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The Sim/Não question is found by the chosen address, which appears in its text.
        Telas.responde(Telas.esperaDialogo(endereco), BUTTON_NEUTRAL);
        return enderecos;
    }

    private static void registraMapa() {
        // A made-up component. Adding it and a VIEW/DEFAULT/geo filter lets geo intents resolve to
        // it.
        ComponentName mapa = new ComponentName("com.exemplo.mapas", "com.exemplo.mapas.Mapa");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mapa);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mapa, filtro);
    }

    /** The last map intent the screen started, skipping the screens it started before. */
    private static Intent mapa(Activity tela) {
        Intent it, mapa = null;
        // Drains the queue of started intents and keeps the last VIEW one; the result is null if
        // there is none.
        while ((it = shadowOf(tela).getNextStartedActivity()) != null)
            if (Intent.ACTION_VIEW.equals(it.getAction()))
                mapa = it;
        return mapa;
    }
}
