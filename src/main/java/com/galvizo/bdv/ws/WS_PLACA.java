/*
 * Fetches the vehicle list for this device's IMEI and ICCID in the background and sends the user
 * on according to the result. onPreExecute shows a blocking progress dialog. doInBackground stores
 * either the list or the server status code in the shared Statics.getVariaveis() state, and flags
 * offline on failure. onPostExecute closes the dialog and then opens the Veiculo screen, offers to
 * continue without the list, or shows the error code. The offline field carries the outcome from
 * the worker thread to the UI step.
 */
package com.galvizo.bdv.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.galvizo.bdv.activity.Veiculo;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;

public class WS_PLACA extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute to choose which
     * dialog to show.
     */
    private boolean offline = false;
    private ProgressDialog dialogAviso;
    private BDVSmartWSTrafegoResponse resposta;

    public WS_PLACA(Activity activity) {
        this.activity = activity;
        this.dialogAviso = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        dialogAviso.setMessage("Carregando veículos...");
        dialogAviso.setCancelable(false);
        // Showing the dialog is wrapped so that a failure to show it is only logged and the task
        // still goes on to doInBackground.
        try {
            dialogAviso.setCancelable(false);
            dialogAviso.show();
        } catch (Exception e) {
            Log.w("WSPre", "" + e.getMessage());
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A null response or an exception sets offline.
        setOffline(false);
        try {
            Log.i("doInBackground", "Inicio...");
            BDV bdv = new BDV(activity);
            Log.i("WS", "Login... " + Statics.getIdMotorista());
            resposta = bdv.listaVeiculosFrotista(Statics.getImei(), Statics.getIccid());
            if (resposta == null) {
                Log.i("WS", "Sem conexao");
                setOffline(true);
            } else {
                if (resposta.isOK()) {
                    Log.i("WS", "OK");
                    // A good response clears any status code left by an earlier failed call before
                    // it stores the new list.
                    Statics.getVariaveis().setStatusCode(null);
                    Statics.getVariaveis().setListaVeiculos(resposta.getListaVeiculos());
                } else {
                    // A non-OK response stores just the status code and leaves the shared vehicle
                    // list as it was; onPostExecute decides by that list.
                    Statics.getVariaveis().setStatusCode(resposta.getStatus());
                }
                Log.i("WS", "PLACA finalizado");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("doInBackground", "Erro:" + e);
            setOffline(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (dialogAviso.isShowing()) {
                dialogAviso.dismiss();
            }
        } catch (Exception e) {
            Log.w("WSPost", "" + e.getMessage());
        }
        Log.i("Final", "Entrou - PLACA");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (isOffline()) {
            Log.i("Final", "Offline");
            builder.setTitle("Erro");
            builder.setMessage("Erro ao conectar no servidor. Deseja continuar?");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // OK goes on without the vehicle list through the login flow's journey
                    // confirmation dialog, with both flags false; Cancel just closes the alert.
                    WS_LOGIN.abreDialogConfirmacaoJornada(activity, false, false);
                }
            });
            builder.setNegativeButton("Cancelar", null);
        } else {
            // The choice rests on the shared list, not on this call's response: a non-empty list
            // opens Veiculo even if this call returned an error status, and an empty or null list
            // shows the stored status code.
            if (Statics.getVariaveis().getListaVeiculos() != null && !Statics.getVariaveis().getListaVeiculos().isEmpty()) {
                Log.i("Final", "Normal");
                // Saves the input state before this activity hands over to the Veiculo screen.
                TrataInput.save(activity);
                Intent intent = new Intent(activity, Veiculo.class);
                activity.startActivity(intent);
                // Veiculo takes over; the builder has no message to show.
                return;
            } else {
                Log.i("Final", "Erro: " + Statics.getVariaveis().getStatusCode());
                builder.setTitle("Erro");
                builder.setMessage("Código de erro: " + Statics.getVariaveis().getStatusCode());
                builder.setNeutralButton("OK", null);
            }
        }
        try {
            // Not cancelable, so the alert closes only through its buttons.
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            Log.w("WSPost", "" + e.getMessage());
        }
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
