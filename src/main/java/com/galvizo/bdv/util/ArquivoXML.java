package com.galvizo.bdv.util;

import android.content.Context;
import android.util.Log;

import com.galvizo.bdv.ws.WS_XML;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.simpleframework.xml.core.Persister;

/**
 * Resends what a failed send left behind: BDV.sendPost keeps a copy of each record request in the
 * BDVenvios folder until a reply parses.
 */
public class ArquivoXML {

    private static String TAG = "ArquivoXML";

    /**
     * Starts one WS_XML for each saved request whose text is not among the last sent data, and
     * adds that text there first so the same copy is not sent twice at once.
     */
    public static void ExecutaVerificacao(Context context) {
        File[] arquivos = context.getDir("BDVenvios", Context.MODE_PRIVATE).listFiles();
        if (arquivos == null)
            return;
        for (File arquivo : arquivos) {
            try {
                String texto = new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
                if (Statics.getVariaveis().getListUltimosDadosEnviados().contains(texto))
                    continue;
                Statics.getVariaveis().getListUltimosDadosEnviados().add(texto);
                BDVSmartWSTrafegoRequest request = new Persister().read(BDVSmartWSTrafegoRequest.class, texto);
                Log.i(TAG, "Reenviando " + arquivo.getName());
                new WS_XML(context, request, arquivo, texto).execute();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao ler " + arquivo.getName() + ": " + e.getMessage());
            }
        }
    }
}
