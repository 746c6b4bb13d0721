/*
 * Holds the app's process-wide state as static fields: the persisted BDVVariaveis record, driver
 * id, IMEI, ICCID, the current Activity and screen flags, read and written through plain getters
 * and setters. It also supplies a shared Gson instance, the server URL with a system-property
 * override, and a timestamp formatter fixed three hours behind UTC. Meal-break durations shrink to
 * one minute for the test driver id. gelfLogger ships text to a Graylog server over TCP on a
 * background thread. The enums pair each constant with the int or string code it exposes.
 */
package com.galvizo.bdv.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galvizo.bdv.activity.MainApp;
import com.galvizo.bdv.xml.BDVMotoristaWS;
import com.galvizo.bdv.xml.BDVPassageiroWS;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.galvizo.bdv.xml.BDVVariaveis;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.graylog2.gelfclient.GelfConfiguration;
import org.graylog2.gelfclient.GelfMessage;
import org.graylog2.gelfclient.GelfMessageBuilder;
import org.graylog2.gelfclient.GelfMessageLevel;
import org.graylog2.gelfclient.GelfTransports;
import org.graylog2.gelfclient.transport.GelfTransport;

import static android.Manifest.permission.READ_PHONE_STATE;

public class Statics {

    /**
     * One Gson instance shared by every caller, including TrataInput when it saves and loads the
     * variables as JSON.
     */
    public static final Gson gson = new Gson();

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized block of
     * sdfDataCompleta(long).
     */
    private static SimpleDateFormat sdfDataCompleta = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public static String TAG = "Statics";

    public static String LOG = "AppBdv";
    private static String SERVER_URL = "https://www.bdv-server.example";
    private static int TEMPO_REFEICAO_1h = 3600000;
    public static final int TEMPO_REFEICAO_2h = 7200000;
    public static final int TEMPO_REFEICAO_1m = 60000;
    public static String REQUEST_BDV_XML = "/bde/bdv_app/xml/";
    public static int JORNADA_DUAS_REFEICOES = 16;
    private static int versionCode;

    public static final int HORAS_INTERSTICIO_MAX = 8;
    public static final int HORAS_INTERSTICIO_MIN = 3;
    static final int TEMPO_TOLERANCIA_FECHAMENTO_AUTOMATICO = 4;

    public static final String NOME_ARQUIVO = "xmlVar.xml";

    public static final int REGIME_PADRAO = 24;

    /**
     * Only idMotorista has an explicit initializer, but all three start as null because that is
     * the default for static reference fields.
     */
    private static String iccid, data, idMotorista = null;

    private static List<String> listIgnoreApps = new ArrayList<>();

    private static BDVPassageiroWS usuarioKm = null;

    /**
     * Holds -1 until setKmTela is called.
     */
    private static int kmTela = -1;

    /**
     * Both flags start false, recusa by default and novoMotorista by its initializer.
     */
    private static boolean recusa, novoMotorista = false;

    private static String tipoKm = "", dataLogout = null;

    private static BDVMotoristaWS motoristaWSTroca = null;

    private static Activity activityAtual;

    public static final String ID_TESTE = "2019008016";
    public static final String IMEI_TESTE = "355257108423531";

    /**
     * Each constant exposes its int code: FINALIZADO is 0 and INTERMEDIARIO is 1.
     */
    public enum SITUACAO_ENVIO_BDV_MOTORISTA {

        SITUACAO_FINALIZADO(0), SITUACAO_INTERMEDIARIO(1);

        private int codigo;

        SITUACAO_ENVIO_BDV_MOTORISTA(int codigo) {
            this.codigo = codigo;
        }

        public int getCodigo() {
            return codigo;
        }

    }

    /**
     * Returns the JVM system property bdv.server.url when it is set, otherwise SERVER_URL.
     */
    public static String getServerUrl() {
        return System.getProperty("bdv.server.url", SERVER_URL);
    }

    /**
     * Login kinds with codes 0 to 2, exposed through getCodigo.
     */
    public enum tipoWs {

        LOGIN(0),
        LOGIN_PROXIMO_DIA(1),
        LOGIN_NOVO_MOTORISTA(2);

        private int cod;

        tipoWs(int codigo) {
            cod = codigo;
        }

        public final int getCodigo() {
            return cod;
        }

    }

    /**
     * Returns 60000 ms when the test driver is detected, otherwise 3600000 ms. The test driver is
     * found either by the static idMotorista or, failing that, by the driver number in the stored
     * variables. For example, with idMotorista null but getVariaveis().getMotorista().getNumero()
     * equal to ID_TESTE, the result is 60000.
     */
    public static int getTEMPO_REFEICAO_1h() {
        if (getIdMotorista() != null && getIdMotorista().equals(ID_TESTE))
            return Statics.TEMPO_REFEICAO_1m;
        else if (getVariaveis() != null) {
            if (getVariaveis().getMotorista() != null) {
                if (getVariaveis().getMotorista().getNumero() != null) {
                    if (getVariaveis().getMotorista().getNumero().equals(ID_TESTE)) {
                        return Statics.TEMPO_REFEICAO_1m;
                    }
                }
            }
        }
        return TEMPO_REFEICAO_1h;
    }

    /**
     * Ring kinds NONE, MESSAGE and PROG with codes 0, 1 and 2.
     */
    public enum ringType {

        NONE(0),
        MESSAGE(1),
        PROG(2);

        private int cod;

        ringType(int codigo) {
            cod = codigo;
        }

        public final int getCodigo() {
            return cod;
        }

    }

    /**
     * Keeps only the two most recently added dates in the stored list, oldest first, and skips a
     * date already present. Example: with ["a","b"], adding "c" gives ["a","b","c"], then index 0
     * is dropped, leaving ["b","c"]. Adding "b" again changes nothing. The method assumes
     * getVariaveis() and its date list are non-null.
     */
    public static void atualizaDatasEnviadas(String dataEnvio) {
        Log.d(Statics.TAG, "Atualizando datas executadas...");
        if (!getVariaveis().getDatasExecutadas().contains(dataEnvio))
            getVariaveis().getDatasExecutadas().add(dataEnvio);
        // A while loop rather than a single remove, so a list that already held more than two
        // entries is also cut down to two.
        while (getVariaveis().getDatasExecutadas().size() > 2)
            getVariaveis().getDatasExecutadas().remove(0);
        Log.d(Statics.TAG, "Atualizando datas executadas: " + getVariaveis().getDatasExecutadas());
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(int versionCode) {
        Statics.versionCode = versionCode;
    }

    public static BDVVariaveis getVariaveis() {
        return variaveis;
    }

    public static void setVariaveis(BDVVariaveis variaveis) {
        Statics.variaveis = variaveis;
    }

    /**
     * Declared after its accessors, but it is a static initializer, so it is assigned when the
     * class loads, before any static method can run.
     */
    private static BDVVariaveis variaveis = new BDVVariaveis();

    public static void setImei(String imei) {
        Statics.imei = imei;
    }

    public static String getImei() {
        return Statics.imei;
    }

    private static String imei;

    public static String getData() {
        return data;
    }

    public static void setData(String data) {
        Statics.data = data;
    }

    public static String getIdMotorista() {
        return idMotorista;
    }

    public static void setIdMotorista(String idMotorista) {
        Statics.idMotorista = idMotorista;
    }

    public static String getIccid() {
        return iccid;
    }

    public static void setIccid(String iccid) {
        Statics.iccid = iccid;
    }

    public static List<String> getListIgnoreApps() {
        return listIgnoreApps;
    }

    public static void setListIgnoreApps(List<String> listIgnoreApps) {
        Statics.listIgnoreApps = listIgnoreApps;
    }

    public static String getLOG() {
        return LOG;
    }

    public static void setLOG(String novoLog) {
        LOG = novoLog;
    }

    public static BDVPassageiroWS getUsuarioKm() {
        return usuarioKm;
    }

    public static void setUsuarioKm(BDVPassageiroWS usuarioKm) {
        Statics.usuarioKm = usuarioKm;
    }

    public static int getKmTela() {
        return kmTela;
    }

    public static void setKmTela(int kmTela) {
        Statics.kmTela = kmTela;
    }

    public static boolean isRecusa() {
        return recusa;
    }

    public static void setRecusa(boolean recusa) {
        Statics.recusa = recusa;
    }

    public static boolean isNovoMotorista() {
        return novoMotorista;
    }

    public static void setNovoMotorista(boolean novoMotorista) {
        Statics.novoMotorista = novoMotorista;
    }

    public static String getTipoKm() {
        return tipoKm;
    }

    public static void setTipoKm(String tipoKm) {
        Statics.tipoKm = tipoKm;
    }

    public static String getDataLogout() {
        return dataLogout;
    }

    public static void setDataLogout(String dataLogout) {
        Statics.dataLogout = dataLogout;
    }

    public static BDVMotoristaWS getMotoristaWSTroca() {
        return motoristaWSTroca;
    }

    public static void setMotoristaWSTroca(BDVMotoristaWS motoristaWSTroca) {
        Statics.motoristaWSTroca = motoristaWSTroca;
    }

    public static void log(String mensagem) {
        log(mensagem, null);
    }

    /**
     * The parametros argument is not read. A null smartphone raises an exception inside the try,
     * and only its stack trace is printed.
     */
    public static void log(String mensagem, Map<String, String> parametros) {
        try {
            BDVSmartphoneWS smartphone = Statics.getVariaveis().getSmartphone();
            // Each missing value is replaced by the literal text NULL.
            String dataInicio = smartphone.getDataInicio() != null ? smartphone.getDataInicio() : "NULL";
            String dataLogin = smartphone.getDataLogin() != null ? smartphone.getDataLogin() : "NULL";
            String dataLogout = smartphone.getDataLogout() != null ? smartphone.getDataLogout() : "NULL";
            String idMotorista = Statics.getIdMotorista() != null ? Statics.getIdMotorista() : "NULL";
            String imei = Statics.getImei() != null ? Statics.getImei() : "NULL";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Activity getActivityAtual() {
        return activityAtual;
    }

    public static void setActivityAtual(Activity activityAtual) {
        Statics.activityAtual = activityAtual;
    }

    /**
     * Formats epoch milliseconds as dd/MM/yyyy HH:mm:ss in GMT-3, whatever the device's zone. The
     * time zone is reset on every call while the lock on the shared formatter is held.
     * DateFormat.format accepts a Long and reads it as milliseconds.
     */
    public static String sdfDataCompleta(long data) {
        synchronized (sdfDataCompleta) {
            sdfDataCompleta.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            return sdfDataCompleta.format(data);
        }
    }

    /**
     * True when the install time equals the last update time, meaning the package has not been
     * updated since install. True is also returned if the package lookup fails.
     */
    public static boolean isFirstInstall(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
                    == context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Reads the package's first-install time through MainApp's context, and returns 0 if the
     * lookup fails.
     */
    public static long getInstallTime() {
        try {
            return MainApp.getContext().getPackageManager().getPackageInfo(MainApp.getContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final String FOLDER_BDV_ENVIOS = "BDV_envios";

    private static GelfTransport gelfTransport;

    /**
     * Sends one INFO message over TCP on a new thread, so the network work never blocks the
     * caller. The transport is built on the first call and kept for the later ones. Exceptions
     * are reported to Sentry in full; Errors are reported only by their message text.
     */
    public static void gelfLogger(final String texto) {
        new Thread(() -> {

            try {
                // The host comes from the bdv.gelf.host system property, falling back to the
                // built-in address. It is also used as the source host of each message below.
                String gelfServerHost = System.getProperty("bdv.gelf.host", "203.0.113.10");
                int gelfServerPort = 12202;

                GelfConfiguration config = new GelfConfiguration(new InetSocketAddress(gelfServerHost, gelfServerPort))
                        .transport(GelfTransports.TCP)
                        .queueSize(512)
                        .connectTimeout(5000)
                        .reconnectDelay(1000)
                        .tcpNoDelay(true)
                        .sendBufferSize(32768);

                GelfTransport transport;
                // Locking on the class ensures that threads racing on their first call create only
                // one transport. The configuration built above is used only by the call that
                // creates it.
                synchronized (Statics.class) {
                    if (gelfTransport == null)
                        gelfTransport = GelfTransports.create(config);
                    transport = gelfTransport;
                }

                // IMEI and driver id are attached as they are, even when still null. Install time
                // and version come from getInstallTime and getVersionCode.
                GelfMessage lm = new GelfMessageBuilder(texto, gelfServerHost)
                        .level(GelfMessageLevel.INFO)
                        .additionalField("_app_name", MainApp.getContext().getPackageName())
                        .additionalField("_aws_log_group", MainApp.getContext().getPackageName())
                        .additionalField("_imei", getImei())
                        .additionalField("_motorista", getIdMotorista())
                        .additionalField("_install", getInstallTime())
                        .additionalField("_version", getVersionCode()).build();
                // The transport queues messages, up to the queueSize of 512 set above. Any wait
                // for queue space happens on this worker thread.
                transport.send(lm);
            } catch (Exception e) {
                Sentry.captureException(e);
            } catch (Error e) {
                String message = e.getMessage();
                Sentry.captureMessage(message);
            }
        }).start();
    }

    /**
     * Each error kind carries a string value identical to its constant's name.
     */
    public enum tipoErro {

        ERROR("ERROR"),
        TIMEOUT("TIMEOUT"),
        DUPLICATED("DUPLICATED"),
        FIELDS("FIELDS"),
        DRIVER("DRIVER"),
        IMEI("IMEI"),
        VEHICLE("VEHICLE"),
        ACCOUNT("ACCOUNT");

        private String valor;

        tipoErro(String valor) {
            this.valor = valor;
        }

        public final String getValor() {
            return valor;
        }

    }

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<String> LIST_PERMISSIONS = Arrays.asList(new String[]{READ_PHONE_STATE});
}
