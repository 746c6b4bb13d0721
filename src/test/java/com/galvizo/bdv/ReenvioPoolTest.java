/*
 * Covers two background behaviours. A day's record that fails to send is kept as a file in the
 * BDVenvios directory and sent on a later start. The periodic poll picks up new messages and
 * programação changes. Background work runs as AsyncTasks: esperaTarefas queues an empty task
 * behind them and waits for it. reinicia imitates a restart by clearing static state and reading
 * the XML again.
 */
package com.galvizo.bdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.bdv.activity.Envio;
import com.galvizo.bdv.activity.Mensagens;
import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.GeraChave;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReenvioPoolTest {

    @Before
    public void setUp() throws Exception {
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    /** Waits until the AsyncTasks started so far have run: they run one at a time, in order. */
    private static void esperaTarefas() {
        // The task does nothing. Once it is FINISHED, every task queued before it has run too.
        AsyncTask<Void, Void, Void> fim = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }
        };
        fim.execute();
        Telas.espera(() -> fim.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** A start of the app, as MainApp.onCreate runs it on a fresh process. */
    private static void reinicia() {
        Telas.limpaEstado();
        TrataInput.readXML(RuntimeEnvironment.getApplication());
        esperaTarefas();
    }

    @Test
    public void envioSemServidorGuardaCopiaQueOReinicioReenvia() throws Exception {
        Teclado km = FinalizaEnvioTest.finalizaDia();
        // The server is expected to print this line, "RECORD", the driver and the login date, once
        // it receives the day's record.
        String registro = "RECORD " + Telas.MOTORISTA + " " + Statics.getVariaveis().getSmartphone().getDataLogin();
        Telas.desligaServidor();
        Envio envio = Telas.abreProxima(km, Envio.class);
        Telas.esperaDialogo(FinalizaEnvioTest.texto(R.string.label_impossivel_conectar_servidor));
        assertEquals(FinalizaEnvioTest.texto(R.string.label_erro_ao_enviar), ((TextView) envio.findViewById(R.id.textInfo)).getText().toString());
        esperaTarefas();
        // One file must remain after the failed send. A restart with the server still unreachable
        // keeps it; a restart with the server back sends it and empties the directory.
        File envios = envio.getDir("BDVenvios", Context.MODE_PRIVATE);
        assertEquals(1, envios.list().length);

        reinicia();
        assertEquals(1, envios.list().length);

        Telas.religaServidor();
        reinicia();
        assertEquals(0, envios.list().length);
        Telas.espera(() -> Telas.SAIDA.indexOf(registro) >= 0);
        String chave = GeraChave.geraChave("355257108423531"); // the test driver's IMEI, which BDV sends
        // The key derived from the IMEI must appear in no log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(chave));
    }

    @Test
    public void poolTrazMensagemEProgramacaoNovas() throws Exception {
        Trabalho trabalho = Telas.abreProxima(Telas.loginCompleto(Telas.MOTORISTA), Trabalho.class);
        Button programacao = trabalho.findViewById(R.id.buttonProgramacao);
        // Before any poll, the Programacao button does not use the red style.
        assertNotEquals(R.drawable.btn_style_red, shadowOf(programacao.getBackground()).getCreatedFromResId());
        Telas.trocaDados("no horário 09:00.", "no horário 09:30.");
        Telas.trocaDados("</dados>", "<mensagem motorista=\"2019008016\" dataEnvio=\"x\" mensagem=\"Trecho 1 meia hora depois\"/></dados>");
        // One minute of main-looper time triggers the poll; esperaTarefas then waits for its
        // download to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        esperaTarefas();

        assertEquals("Trecho 1 meia hora depois", Statics.getVariaveis().getListMensagem().get(2).getMensagem());
        programacao = trabalho.findViewById(R.id.buttonProgramacao);
        assertEquals(R.drawable.btn_style_red, shadowOf(programacao.getBackground()).getCreatedFromResId());
        // The first poll must store the new message and turn the button red, yet show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        Telas.clica(trabalho, R.id.buttonMensagem);
        Mensagens mensagens = Telas.abreProxima(trabalho, Mensagens.class);
        assertEquals("Quantidade: 3", ((TextView) mensagens.findViewById(R.id.textAtual)).getText().toString());

        // Only after the state is set to 1 does a later new message bring the toast. The poll in
        // between finds nothing new and stays silent.
        Statics.getVariaveis().setEstadoMaquina(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        esperaTarefas();
        assertNull(ShadowToast.getTextOfLatestToast()); // nothing new

        Telas.trocaDados("</dados>", "<mensagem motorista=\"2019008016\" mensagem=\"Outra\"/></dados>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        esperaTarefas();
        assertEquals("Nova mensagem recebida", ShadowToast.getTextOfLatestToast());
    }
}
