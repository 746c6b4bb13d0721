/*
 * Provides date formatters, small number and time conversions, and the persistence of Statics'
 * BDVVariaveis. save stamps the record with the app version and save time, then stores it as JSON
 * in MainApp preferences under NOME_ARQUIVO. getInstanceInternal reads that JSON back and falls
 * back to an empty record. readXML chains the two: it loads, runs ArquivoXML's check, and then
 * installs the loaded state unless a logout date is recorded. If a logout is recorded, it clears
 * the smartphone part and saves again.
 */
package com.galvizo.bdv.util;

import android.content.Context;
import android.util.Log;

import com.galvizo.bdv.activity.MainApp;
import com.galvizo.bdv.xml.BDVSmartphoneWS;
import com.galvizo.bdv.xml.BDVVariaveis;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrataInput {

    public static String TAG = "TrataInput";

    private static SimpleDateFormat sdfDATABDV = new SimpleDateFormat("dd/MM/yyyy"), sdfDATABDVSave = new SimpleDateFormat("dd-MM-yyyy"),
            sdfTIMESTAMPCOMPLETO = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * The lock is held only while the reference is returned. Every caller then works on the same
     * shared formatter instance.
     */
    public static synchronized SimpleDateFormat sdfDATABDV_SYNC() {
        return sdfDATABDV;
    }

    public static synchronized SimpleDateFormat sdfDATABDVSave_SYNC() {
        return sdfDATABDVSave;
    }

    public static synchronized SimpleDateFormat sdfTIMESTAMPCOMPLETO_SYNC() {
        return sdfTIMESTAMPCOMPLETO;
    }

    /**
     * Left-pads one-digit values with a zero: 7 gives "07" and 12 gives "12". -5 already has two
     * characters, so it is returned as "-5".
     */
    public static String fixaDoisCaracters(int dia) {
        String textoDia = String.format("%d", dia);
        if (textoDia.length() < 2)
            textoDia = "0" + dia;
        else
            textoDia = String.format("%d", dia);
        return textoDia;
    }

    /**
     * Subtracts ultima from atual in milliseconds and divides by 3600000, so 90 minutes apart
     * gives 1.5. The result is negative when atual is earlier.
     */
    public static float diffInHours(Date atual, Date ultima) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(atual);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(ultima);

        Log.d(TAG, "" + cal1.getTimeInMillis());
        Log.d(TAG, "" + cal2.getTimeInMillis());
        Log.d(TAG, "" + (cal1.getTimeInMillis() - cal2.getTimeInMillis()));

        return ((cal1.getTimeInMillis() - cal2.getTimeInMillis()) / 3600000f);
    }

    /**
     * Does nothing if Statics holds no variables. Any exception is logged as a warning and not
     * rethrown, so callers cannot tell that a save failed.
     */
    public static void save(Context c) {

        if (Statics.getVariaveis() != null) {
            try {

                if (Statics.getVariaveis().getSmartphone() != null) {
                    // Records the current version code as a string in the smartphone part before
                    // serializing.
                    Statics.getVariaveis().getSmartphone().setVersao_app("" + Statics.getVersionCode());
                }
                BDVVariaveis variaveis = Statics.getVariaveis();
                variaveis.setDataSave(Statics.sdfDataCompleta(System.currentTimeMillis()));

                Log.d(TAG, "Variaveis SAVE - Save..." + variaveis.getDataSave());
                MainApp.putPreferences(Statics.NOME_ARQUIVO,
                        Statics.gson.toJson(variaveis));
                Log.v(TAG, "Variaveis SAVE - Save OK");
            } catch (Exception e) {
                Log.w(TAG, "Variaveis SAVE: Erro ao salvar arquivo Variaveis: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null-free state. Missing or empty JSON, or any parse failure, yields a new
     * BDVVariaveis, and that fallback is also installed into Statics. A successfully parsed record
     * is only returned, and installing it is left to the caller.
     */
    public static BDVVariaveis getInstanceInternal() {
        Log.d(TAG, "BDVVariaveis getInstanceInternal");
        String json = MainApp.getPreferences(Statics.NOME_ARQUIVO);
        BDVVariaveis variaveis = null;

        if (json != null && !json.isEmpty()) {
            try {
                Log.d(TAG, "Variaveis LOAD getInstanceInternal getPreferences");
                variaveis = Statics.gson.fromJson(json, BDVVariaveis.class);
                Log.d(TAG, "Variaveis LOAD getInstanceInternal getPreferences OK: " + variaveis.getDataSave());
            } catch (RuntimeException e) {
                Log.d(TAG, "Variaveis LOAD getInstanceInternal getPreferences RuntimeException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Variaveis LOAD getInstanceInternal getPreferences Exception");
                e.printStackTrace();
            } catch (Error e) {
                Log.d(TAG, "Variaveis LOAD getInstanceInternal getPreferences ERROR");
                e.printStackTrace();
            }
        }
        if (variaveis == null) {
            Log.w(TAG, "Variaveis LOAD Erro ao carregar Variaveis.");
            variaveis = new BDVVariaveis();
            Statics.setVariaveis(variaveis);
        }
        Log.w(TAG, "Variaveis LOAD return...");
        return variaveis;
    }

    public static void readXML(Context context) {
        Log.i(TAG, "readXML STARTED");
        BDVVariaveis v = TrataInput.getInstanceInternal();
        ArquivoXML.ExecutaVerificacao(context);
        Log.i(TAG, "XML encontrado: login " + v.getSmartphone().getDataLogin());
        Log.i(TAG, "XML encontrado: logout " + v.getSmartphone().getDataLogout());
        Sentry.captureMessage("readXML OK." +
                "Saved " + v.getDataSave() +
                " Login " + v.getSmartphone().getDataLogin() +
                " Logout " + v.getSmartphone().getDataLogout());
        // When a logout date is recorded, the loaded v is not installed. Instead, the smartphone
        // of the state already held in Statics is replaced with a fresh one, and that state is
        // saved.
        if (v.getSmartphone().getDataLogout() != null && !v.getSmartphone().getDataLogout().equals("")) {
            Log.i(TAG, "logout " + v.getSmartphone().getDataLogout());
            Statics.getVariaveis().setSmartphone(new BDVSmartphoneWS());
            TrataInput.save(context);
        } else {
            Log.i(TAG, "Leitura OK!");
            Statics.setVariaveis(v);
        }

    }

    /**
     * Whitespace-only strings count as empty, so " " gives false.
     */
    public static boolean hasText(String str) {
        return (str != null && !str.isEmpty() && str.trim().length() > 0);
    }

    /**
     * The cast truncates toward zero: 1.75 hours gives 105, and 0.999 gives 59.
     */
    public static int convertToMinutes(double hora) {
        return (int) (hora * 60);
    }

    /**
     * Same truncation as the double overload, computed in float precision.
     */
    public static int convertToMinutes(float hora) {
        return (int) (hora * 60);
    }

}
