/*
 * Client for the server's BDV XML web service. Each public method fills a BDVSmartWSTrafegoRequest
 * with device identifiers and a key derived from the IMEI. It builds the endpoint by appending the
 * operation name to Statics.getServerUrl() plus Statics.REQUEST_BDV_XML, then hands the request to
 * sendPost. sendPost serializes the request with Simple XML, POSTs it over HttpURLConnection and
 * parses the reply into a BDVSmartWSTrafegoResponse. Network, serialization and parsing failures
 * are logged and turned into a null return, so a caller gets either a parsed response or null.
 */
package com.galvizo.bdv.ws;

import android.content.Context;
import android.util.Log;

import com.galvizo.bdv.util.GeraChave;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoRequest;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class BDV {

	/**
	 * Supplies app-private storage to sendPost, which dereferences it on every exchange, so it
	 * must be non-null before any request is sent.
	 */
	private Context context;

	public BDV(Context context) {
        this.context = context;
    }

    /**
     * A non-null result is returned whether or not the server accepted the driver, so callers must
     * check isOK() themselves; null means the exchange or parsing failed.
     */
    public BDVSmartWSTrafegoResponse validaMotorista(String imei,
                                                     String iccid, String data, String idMotorista, int versao_app) {
        try {
            Log.i("BdvWs", "Entrou no evento validaMotorista");

            String apiValidaMotorista = Statics.getServerUrl()
                    + Statics.REQUEST_BDV_XML + "validaMotorista";

            BDVSmartWSTrafegoRequest req = new BDVSmartWSTrafegoRequest();
            req.setVersao_app(versao_app);
            req.setImei(imei);
            req.setIccid(iccid);
            req.setData(data);
            req.setKey(GeraChave.geraChave(imei));
            req.setIdMotorista(idMotorista);

            BDVSmartWSTrafegoResponse response = sendPost(apiValidaMotorista,
                    req, false);

            // The response is turned into JSON only to log it.
            if (response != null) {
                Gson gson = new Gson();
                String r = gson.toJson(response);

                Log.i("BdvWs", "Retornou " + r);
                return response;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo validaMotorista: "
                            + e.getMessage());
            return null;
        }
    }

    /**
     * The versao argument travels in the request's idMotorista field and qtd in
     * quantidadeMensagens; no data or app version is set for this call.
     */
    public BDVSmartWSTrafegoResponse listaAtualizacoes(String imei,
                                                       String iccid, String versao, int qtd) {
        try {

            Log.i("BdvWs", "Entrou no evento listaAtualizacoes");
            String apiListaAtualizacoes = Statics.getServerUrl()
                    + Statics.REQUEST_BDV_XML + "listaAtualizacoes";
            BDVSmartWSTrafegoRequest req = new BDVSmartWSTrafegoRequest();
            req.setImei(imei);
            req.setIccid(iccid);
            req.setKey(GeraChave.geraChave(imei));
            req.setIdMotorista(versao);
            req.setQuantidadeMensagens(qtd);
            BDVSmartWSTrafegoResponse response = sendPost(
                    apiListaAtualizacoes, req, false);
            if (response != null) {
                Log.i("BdvWs", "Retornou");
                return response;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo listaMensagens: " + e.getMessage());
            return null;
        }
    }

    /**
     * The app version is written twice, as a string into smart and as an int into the request, and
     * dataAtual stamps the send time. This is the only caller passing saveXML=true, so a copy of
     * the outgoing XML stays on disk until a reply parses. smart is changed in place and must be
     * non-null, or the toString() log throws and null is returned.
     */
    public BDVSmartWSTrafegoResponse enviaBDVSmartphone(String imei,
                                                        String iccid, String data, BDVSmartphoneWS smart) {
        try {

            Log.i("BdvWs", "Entrou no evento enviaBDVSmartphone");
            Log.d("BDVWS", smart.toString());
            String apiEnviaBdvSmartphone = Statics.getServerUrl()
                    + Statics.REQUEST_BDV_XML + "enviaBDVSmartphone";

            smart.setVersao_app("" + Statics.getVersionCode());

            BDVSmartWSTrafegoRequest req = new BDVSmartWSTrafegoRequest();
            req.setImei(imei);
            req.setIccid(iccid);
            req.setData(data);
            req.setKey(GeraChave.geraChave(imei));
            req.setSmartphone(smart);
            req.setVersao_app(Statics.getVersionCode());
            req.setDataAtual(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis())));

            BDVSmartWSTrafegoResponse response = sendPost(
                    apiEnviaBdvSmartphone, req, true);

            if (response != null) {
                Log.e("BdvWs", "Resposta OK");
                return response;
            } else {
                Log.e("BdvWs", "Resposta false");
                return null;
            }

        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo getNomeMotorista: " + e.getMessage());
            return null;
        }

    }

    /**
     * Sends a request the caller already built; only ICCID, app version and timestamp are
     * overwritten here, so IMEI and key must already be in req, and no disk copy is made.
     */
    public BDVSmartWSTrafegoResponse enviaBDVSmartphoneXML(String iccid,
                                                           BDVSmartWSTrafegoRequest req) {
        try {

            Log.i("BdvWs", "Entrou no evento enviaBDVSmartphone");
            String apiEnviaBdvSmartphone = Statics.getServerUrl()
                    + Statics.REQUEST_BDV_XML + "enviaBDVSmartphone";

            req.setIccid(iccid);
            req.setVersao_app(Statics.getVersionCode());
            req.setDataAtual(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis())));

            BDVSmartWSTrafegoResponse response = sendPost(
                    apiEnviaBdvSmartphone, req, false);

            if (response != null) {
                Log.e("BdvWs", "Resposta OK");
                return response;
            } else {
                Log.e("BdvWs", "Resposta false");
                return null;
            }

        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo getNomeMotorista: " + e.getMessage());
            return null;
        }

    }

    public BDVSmartWSTrafegoResponse listaVeiculosFrotista(String imei,
                                                           String iccid) {
        try {
            Log.i("BdvWs", "Entrou no evento listaVeiculosFrotista");
            String apiListaVeiculosFrotista = Statics.getServerUrl()
                    + Statics.REQUEST_BDV_XML + "listaVeiculosFrotista";
            BDVSmartWSTrafegoRequest req = new BDVSmartWSTrafegoRequest();
            req.setImei(imei);
            req.setIccid(iccid);
            req.setKey(GeraChave.geraChave(imei));
            BDVSmartWSTrafegoResponse response = sendPost(
                    apiListaVeiculosFrotista, req, false);
            if (response != null) {
                Log.i("BdvWs", "Retornou");
                return response;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo listaVeiculosFrotista: "
                            + e.getMessage());
            return null;
        }
    }

    /**
     * Runs one blocking POST, so it must not run on Android's main thread. Non-OK replies are
     * still returned; any exception yields null.
     */
    private BDVSmartWSTrafegoResponse sendPost(String path,
            BDVSmartWSTrafegoRequest req, boolean saveXML) {
        Log.i("BdvWs", "Enviando request " + path);
        try {
            // In test-driver mode the caller's IMEI and key are replaced by the test IMEI and a
            // key regenerated from it, and the global Statics IMEI changes too, so later reads of
            // Statics.getImei() also see it.
            if (Statics.ID_TESTE.equals(Statics.getIdMotorista())) {
                Statics.setImei(Statics.IMEI_TESTE);
                req.setImei(Statics.IMEI_TESTE);
                req.setKey(GeraChave.geraChave(Statics.IMEI_TESTE));
                Log.d("BdvWs", "Alterando IMEI TESTE... " + Statics.IMEI_TESTE);
            }
            URL url = new URL(path);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("accept-charset", "UTF-8");
            conn.setRequestProperty("content-type",
                    "application/xml; charset=utf-8");
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Only the connection attempt is bounded, at 20000 ms (20 s).
            conn.setConnectTimeout(20000);

            Serializer sDesp = new Persister();

            // The in-memory string is what goes over the wire; the file written below is a
            // separate second serialization of the same object.
            StringWriter sw = new StringWriter();
            sDesp.write(req, sw);

            File dir = null;
            File file = null;

            if (saveXML) {

                // getDir already creates BDVenvios when absent, so the later mkdir() normally does
                // nothing.
                dir = context.getDir("BDVenvios", Context.MODE_PRIVATE);
                String dataSave = TrataInput.sdfDATABDVSave_SYNC()
                        .format(new Date(Calendar.getInstance()
                                .getTimeInMillis()));

                dir.mkdir();
                Log.i("SAVE", "Salvando em:" + dir.getAbsolutePath());

                file = new File(dir, "xmlEnvio" + dataSave + ".xml");

                Log.i("BDV", "Arquivo:" + file.getAbsolutePath());

                sDesp.write(req, file);
            }

            Log.i("WS XML", req + "");

            String toSend = sw.toString();

            // O XML contém a chave de acesso; registra apenas o tamanho.
            Log.d("Ws", "Enviando: " + toSend.length() + " caracteres");

            // The body is written and the writer closed before the response stream is opened, so
            // the full request is sent first.
            BufferedWriter post = new BufferedWriter(new OutputStreamWriter(
                    conn.getOutputStream(), "UTF-8"));

            post.write(toSend);
            post.flush();
            post.close();

            // Lê a resposta.

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            // getInputStream throws an IOException for HTTP error statuses, which ends in the
            // catch with null. readLine strips terminators, so each line is re-ended with '\r'
            // before parsing.
            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\r');
            }
            reader.close();
            String xml = sb.toString();

            Log.i("BdvWs", "Retorno Server String" + xml);

            // The pdo_ext_files directory is created on each exchange that gets this far; nothing
            // else in this method uses it.
            File diretorio = new File(context.getFilesDir(), "pdo_ext_files");

            if (diretorio .exists() == false) {
                diretorio .mkdir();
            }

            Serializer serial = new Persister();

            // Malformed or mismatched XML makes Persister.read throw, which the catch turns into
            // null.
            BDVSmartWSTrafegoResponse resp = serial.read(
                    BDVSmartWSTrafegoResponse.class, xml);

            if (resp != null) {

                // The saved copy is removed only once a reply has parsed; a failed send or parse
                // skips this, leaving the xmlEnvio file in BDVenvios.
                if (saveXML) {
                    file.delete();
                }

                // Both branches return resp; isOK() only decides whether an extra log line is
                // written.
                if (resp.isOK()) {
                    return resp;
                } else {
                    Log.e("Serializou", "Saida isOk #not");
                    return resp;
                }

            } else {

                Log.e("BdvWs", "Saida nulo");
                return null;
            }
        } catch (Exception e) {
            Log.e("BdvWs",
                    "Erro ao processar metodo sendPost: " + e.getMessage());
            return null;
        }

    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
