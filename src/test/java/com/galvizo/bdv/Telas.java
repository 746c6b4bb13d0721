package com.galvizo.bdv;

import static android.Manifest.permission.READ_PHONE_STATE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.galvizo.bdv.activity.Login;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVVariaveis;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app's screens under Robolectric as a person would, and runs the server stand-in
 * (stubs/bdv-server) on the port that the build points the app at.
 */
public class Telas {

    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    public static final String MOTORISTA = "2019008016";
    /** The copy of the stand-in's data that a test may change while the app runs. */
    public static final File DADOS = new File("target/dados-teste.xml");
    /** What the stand-in has printed: each record it received, among others. */
    public static final StringBuffer SAIDA = new StringBuffer();

    /** The stand-in's URL that the build gives the app. */
    private static final String URL = System.getProperty("bdv.server.url");

    private static Process servidor;

    private static final int[] DIGITOS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    /**
     * Starts the stand-in anew with a fresh copy of the shipped data, so that it holds no record
     * that an earlier test sent, and points the app at it.
     */
    public static void iniciaServidor() throws Exception {
        religaServidor();
        Files.copy(new File("stubs/bdv-server/dados.xml").toPath(), DADOS.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (servidor == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> servidor.destroy()));
        } else {
            servidor.destroy();
            servidor.waitFor();
        }
        SAIDA.setLength(0);
        String porta = URL.replaceAll(".*:", "");
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/bdv-server/BdvServer.java", porta, DADOS.getPath()).redirectErrorStream(true).start();
        final BufferedReader leitor = new BufferedReader(new InputStreamReader(servidor.getInputStream(), UTF_8));
        String linha = leitor.readLine();
        if (linha == null || !linha.contains("listening"))
            fail("stand-in did not start: " + linha);
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = leitor.readLine()) != null; )
                    SAIDA.append(l).append('\n');
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Points the app at a free port, where no stand-in answers. */
    public static void desligaServidor() throws Exception {
        try (ServerSocket livre = new ServerSocket(0)) {
            System.setProperty("bdv.server.url", "http://127.0.0.1:" + livre.getLocalPort());
        }
    }

    /** Points the app at the running stand-in again. */
    public static void religaServidor() {
        System.setProperty("bdv.server.url", URL);
    }

    /** Changes the stand-in's data while it runs; the next iniciaServidor() restores it. */
    public static void trocaDados(String de, String para) throws Exception {
        String dados = new String(Files.readAllBytes(DADOS.toPath()), UTF_8);
        assertTrue(dados.contains(de));
        Files.write(DADOS.toPath(), dados.replace(de, para).getBytes(UTF_8));
    }

    /** Clears what the process keeps between tests, as a fresh start of the app would. */
    public static void limpaEstado() {
        Statics.setVariaveis(new BDVVariaveis());
        Statics.setIdMotorista(null);
        Statics.setImei(null);
        Statics.setNovoMotorista(false);
        Statics.setDataLogout(null);
        Statics.setMotoristaWSTroca(null);
        Statics.setUsuarioKm(null);
        Statics.setKmTela(-1);
    }

    /** Opens the launcher activity with a phone's device state, as the phone's home screen would. */
    public static Login abreLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (Login) Robolectric.buildActivity(Login.class, launcher).setup().get();
    }

    /** Types the digits on a keypad screen and presses OK. */
    public static void digitaOk(Activity tela, String digitos) {
        for (char c : digitos.toCharArray())
            clica(tela, DIGITOS[c - '0']);
        clica(tela, R.id.buttonOk);
    }

    public static void clica(Activity tela, int id) {
        ((Button) tela.findViewById(id)).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting for background work up to 15 s. */
    public static void espera(BooleanSupplier condicao) {
        espera("timed out", condicao);
    }

    private static void espera(String falha, BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fim) {
            idle();
            if (condicao.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail(falha);
    }

    /** Waits for the latest alert dialog, shown, whose title or message holds the text. */
    public static AlertDialog esperaDialogo(String texto) {
        espera(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && textoDialogo(d).contains(texto);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String textoDialogo(AlertDialog d) {
        return shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage();
    }

    /** Presses a button of a dialog: AlertDialog.BUTTON_NEUTRAL (Sim, OK) or BUTTON_NEGATIVE (Não). */
    public static void responde(AlertDialog d, int botao) {
        d.getButton(botao).performClick();
        idle();
    }

    public static Dialog ultimoDialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Creates the activity of the class that the app starts next, as the system would, waiting up
     * to 15 s for its start. The started-activity queue is the application's, so the starts of
     * other screens (Trabalho's own Teclado, say) are passed over and dropped.
     */
    public static <T extends Activity> T abreProxima(Activity tela, Class<T> classe) {
        Intent[] achada = {null};
        BooleanSupplier iniciada = () -> {
            for (Intent it; achada[0] == null && (it = shadowOf(tela).getNextStartedActivity()) != null; )
                if (it.getComponent() != null && it.getComponent().getClassName().equals(classe.getName()))
                    achada[0] = it;
            return achada[0] != null;
        };
        if (!iniciada.getAsBoolean())
            espera(classe.getSimpleName() + " was not started", iniciada);
        return Robolectric.buildActivity(classe, achada[0]).setup().get();
    }

    /** Logs in through Login against the stand-in: "Usuário" OK, vehicle "Sim", jornada "Sim". */
    public static Activity loginCompleto(String id) {
        Login login = abreLogin();
        digitaOk(login, id);
        responde(esperaDialogo("Usuário:"), AlertDialog.BUTTON_NEUTRAL);
        responde(esperaDialogo("Veículo placa"), AlertDialog.BUTTON_NEUTRAL);
        responde(esperaDialogo("Jornada atual"), AlertDialog.BUTTON_NEUTRAL);
        return login;
    }
}
