/*
 * Takes a full working day through the screens and checks what finishing it records and sends.
 * finalizaDia goes through login, the first km and the start. It then tries a finish that is
 * refused for the missing meal, answers the finish questions, and enters the obs and the final km.
 * Both tests build on it: one checks the record fields and the next screen. The other checks the
 * sent XML, the refusal of a second send and the next day's programação.
 */
package com.galvizo.bdv;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.bdv.activity.Envio;
import com.galvizo.bdv.activity.Programacao;
import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVPassageiroWS;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.galvizo.bdv.xml.BDVTrechoPercorridoWS;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FinalizaEnvioTest {

    @Before
    public void setUp() throws Exception {
        // setUp runs before each test, so every test begins from the same Telas setup.
        Telas.iniciaServidor();
        Telas.limpaEstado();
    }

    /**
     * Dialog checks read the app's own string resources by id instead of copied literals.
     */
    static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs in, gives the first km, starts and finishes the day; returns the Teclado that took the final km. */
    static Teclado finalizaDia() {
        Activity login = Telas.loginCompleto(Telas.MOTORISTA);
        Trabalho trabalho = Telas.abreProxima(login, Trabalho.class);
        Telas.digitaOk(Telas.abreProxima(trabalho, Teclado.class), "1000");
        // The neutral button confirms the dialog that repeats the typed 1000.
        Telas.responde(Telas.esperaDialogo("1000"), BUTTON_NEUTRAL);
        Telas.clica(trabalho, R.id.buttonTrabalho);
        Telas.responde(Telas.esperaDialogo(texto(R.string.label_confirma_inicio)), BUTTON_NEUTRAL);

        // The first finish must be refused with the meal-missing message, because no meal times
        // are set yet.
        Telas.clica(trabalho, R.id.buttonTrabalho);
        Telas.responde(Telas.esperaDialogo(texto(R.string.label_confirma_finalizacao_trabalho)), BUTTON_NEUTRAL);
        Telas.esperaDialogo(texto(R.string.mensagem_refeicao_nao_cadastrada));

        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        // Setting both meal times to the start time fills the meal just enough for the second
        // finish to pass that check.
        registro.setDataRefeicaoInicio(registro.getDataInicio());
        registro.setDataRefeicaoFinal(registro.getDataInicio());
        Telas.clica(trabalho, R.id.buttonTrabalho);
        Telas.responde(Telas.esperaDialogo(texto(R.string.label_confirma_finalizacao_trabalho)), BUTTON_NEUTRAL);
        // Neutral answers yes to the overnight question, which is why the first test expects
        // isPernoite true. It also answers yes to loose passengers, which opens a Teclado for
        // their count.
        Telas.responde(Telas.esperaDialogo(texto(R.string.dialog_pergunta_houve_pernoite)), BUTTON_NEUTRAL);
        Telas.responde(Telas.esperaDialogo(texto(R.string.dialog_pergunta_passageiros_avulsos)), BUTTON_NEUTRAL);
        Teclado avulsos = Telas.abreProxima(trabalho, Teclado.class);
        Telas.digitaOk(avulsos, "3");
        Telas.responde(Telas.esperaDialogo("avulsos: 3"), BUTTON_NEUTRAL);
        // The count Teclado must close itself once the 3 is confirmed.
        assertTrue(avulsos.isFinishing());

        // Control goes back to Trabalho, where the obs dialog is expected next.
        TrabalhoDiaTest.volta(trabalho);
        AlertDialog obs = Telas.esperaDialogo(texto(R.string.title_obs));
        ((EditText) obs.findViewById(R.id.editObs)).setText("pneu furado");
        Telas.responde(obs, AlertDialog.BUTTON_POSITIVE);
        Teclado km = Telas.abreProxima(trabalho, Teclado.class);
        Telas.digitaOk(km, "1234");
        Telas.responde(Telas.esperaDialogo("1234"), BUTTON_NEUTRAL);
        // The km Teclado is returned because Envio is started from it, as the first test checks.
        return km;
    }

    @Test
    public void finalizarPedeRefeicaoPernoiteAvulsosObsEKmEAbreEnvio() {
        Teclado km = finalizaDia();

        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        // Each value entered in finalizaDia is checked on the record: overnight yes, 3 passengers,
        // the obs, and 1000 and 1234 km.
        assertTrue(registro.isPernoite());
        assertEquals(3, registro.getNumero_passageiros_avulsos());
        assertEquals("pneu furado", registro.getObs());
        assertEquals(1000, registro.getKm_inicio_motorista());
        assertEquals(1234, registro.getKm_final_motorista());
        assertNotNull(registro.getDataLogout());
        // The logout time is written both on the record and on its first driver entry.
        assertEquals(registro.getDataLogout(), registro.getListMotorista().get(0).getDataLogout());
        assertEquals(Envio.class.getName(), shadowOf(km).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void envioMandaORegistroRecusaORepetidoEVaiAoProximoDia() {
        // An extra installed package means listaAppInstalados must list it alongside the app
        // itself.
        PackageInfo outro = new PackageInfo();
        outro.packageName = "com.exemplo.outro";
        outro.applicationInfo = new ApplicationInfo();
        outro.applicationInfo.packageName = outro.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(outro);
        Teclado km = finalizaDia();
        BDVSmartphoneWS registro = Statics.getVariaveis().getSmartphone();
        // A trecho with programação 100 and passenger 777 is added, so both numbers must show up
        // in the sent XML.
        BDVTrechoPercorridoWS trecho = new BDVTrechoPercorridoWS();
        trecho.setNumeroProgramacao("100");
        BDVPassageiroWS passageiro = new BDVPassageiroWS();
        passageiro.setNumero("777");
        trecho.getListPassageiro().add(passageiro);
        registro.getListTrechoPercorrido().add(trecho);

        Envio envio = Telas.abreProxima(km, Envio.class);
        TextView info = envio.findViewById(R.id.textInfo);
        // The test waits for the screen to say the data was sent. It then waits for the output to
        // hold a whole block that starts with this driver and login time.
        Telas.espera(() -> info.getText().toString().equals(texto(R.string.label_dados_enviados)));
        String inicio = "RECORD " + Telas.MOTORISTA + " " + registro.getDataLogin();
        // Math.max turns the -1 of a missing start into 0, so indexOf always gets a valid starting
        // point.
        Telas.espera(() -> Telas.SAIDA.indexOf("END RECORD", Math.max(0, Telas.SAIDA.indexOf(inicio))) > 0);
        // The output is cut down to this one record, so fields from other records cannot satisfy
        // the checks.
        String bloco = Telas.SAIDA.substring(Telas.SAIDA.indexOf(inicio));
        bloco = bloco.substring(0, bloco.indexOf("END RECORD"));
        // A closing '<' is added where given, so a value like 1000 does not also match 10000.
        for (String campo : new String[] {"<dataInicio>" + registro.getDataInicio(), "<dataLogout>" + registro.getDataLogout(),
                "<dataRefeicaoFinal>" + registro.getDataRefeicaoFinal(), "<km_inicio_motorista>1000<", "<km_final_motorista>1234<",
                "<pernoite>true<", "<numero_passageiros_avulsos>3<", "<obs>pneu furado<", "<numeroProgramacao>100<",
                "<numero>777<", "<numero>" + Telas.MOTORISTA + "<", "<listaAppInstalados>com.galvizo.bdv<",
                "<listaAppInstalados>com.exemplo.outro<"})
            assertTrue(campo + " in " + bloco, bloco.contains(campo));

        // The same record is put back, so the new Envio sees data that was already sent and must
        // answer with the already-sent dialog.
        Statics.getVariaveis().setSmartphone(registro);
        Envio denovo = Robolectric.buildActivity(Envio.class).setup().get();
        Telas.esperaDialogo(texto(R.string.label_dados_ja_enviados));

        // The view button then leads to tomorrow's Programação, with two rows and 101 as the first
        // programação.
        Telas.clica(denovo, R.id.buttonView);
        Programacao programacao = Telas.abreProxima(denovo, Programacao.class);
        assertEquals(2, ((ListView) programacao.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("101", Statics.getVariaveis().getListTrechoDetalhesWS().get(0).getNumeroProgramacao());

        // After an offline login and a restart, no driver is held in memory: the next-day login fails with an error.
        Statics.setIdMotorista(null);
        // With both the driver ID and the driver cleared, the same button must now end in an error
        // dialog.
        Statics.getVariaveis().setMotorista(null);
        Telas.clica(denovo, R.id.buttonView);
        Telas.esperaDialogo("Erro: ");

        // The first Envio's back button still closes it.
        Telas.clica(envio, R.id.buttonBack);
        assertTrue(envio.isFinishing());
    }
}
