/*
 * Sends a prepared traffic request to the server in the background and, if any response comes
 * back, deletes the local file that held the data. error starts true, so a null response or an
 * exception keeps the file. After either outcome, onPostExecute trims the shared list of last sent
 * data.
 */
package com.galvizo.bdv.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoRequest;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;

import io.sentry.Sentry;

import java.io.File;

public class WS_XML extends AsyncTask<Void, Void, Void> {
    private static String TAG = "WS_XML";
    private Context context;
    private BDVSmartWSTrafegoRequest requestEnvio;
    private File file;
    private boolean error = true;
    private String dadoParaEnviar;

    public WS_XML(Context context, BDVSmartWSTrafegoRequest requestEnvio, File file, String dadoParaEnviar) {
        Log.d(TAG, "WS_XML " + requestEnvio);
        this.context = context;
        this.requestEnvio = requestEnvio;
        this.dadoParaEnviar = dadoParaEnviar;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            Log.i("doInBackground_XML", "Inicio...");
            BDV bdv = new BDV(context);
            Sentry.captureMessage("Envio XML...");
            Log.i("doInBackground_XML", "Envio de XML...");
            // Any non-null response counts as delivered; its status is not checked before the file
            // is deleted.
            BDVSmartWSTrafegoResponse resposta = bdv.enviaBDVSmartphoneXML(Statics.getIccid(), requestEnvio);
            if (resposta == null) {
                Log.i("WS_XML", "Erro no envio: nulo");
                error = true;
            } else {
                Log.i("WS_XML", "Resposta recebida.");
                error = false;
            }

        } catch (Exception e) {
            // error keeps its initial true here, so onPostExecute leaves the file in place.
            e.printStackTrace();
            Log.i("doInBackground_XML", "Erro:" + e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Caso tenha gravado, deve-se apagar o arquivo
        try {

            if (error == false) {
                Log.i("onPostExecute_XML", "Arquivo apagado! :" + file.getAbsolutePath());
                file.delete();
            } else {
                Log.i("onPostExecute_XML", "Arquivo #not apagado! Limpando BUFFER de ultimo dado enviado.");
            }
            // Limpa o buffer
            while (Statics.getVariaveis().getListUltimosDadosEnviados().size() > 5) {
                // Removes from the front until at most five entries remain; with eight held, index
                // 0 is removed three times, leaving the last five. This runs whether or not the
                // send worked.
                Statics.getVariaveis().getListUltimosDadosEnviados().remove(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
