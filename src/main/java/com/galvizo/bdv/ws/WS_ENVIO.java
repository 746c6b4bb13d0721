/*
 * Uploads the smartphone record held in Statics in the background, behind a progress dialog that
 * cannot be dismissed. doInBackground calls BDV.enviaBDVSmartphone and sorts the outcome into the
 * error, offline and repeated flags. onPostExecute then reads those flags on the UI thread to set
 * the status text and choose an alert. Whatever the outcome, the draft record is then reset and
 * state saved.
 */
package com.galvizo.bdv.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.ArquivoXML;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;
import com.galvizo.bdv.xml.BDVSmartphoneWS;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;

public class WS_ENVIO extends AsyncTask<Void, Void, Void> {

	private Activity activity;
	private ProgressDialog dialogAviso;
	private WeakReference<Activity> activityWeakRef;
	/**
	 * Written by doInBackground and read by onPostExecute, which AsyncTask runs afterwards on the
	 * UI thread; offline and repeated are only ever set together with error.
	 */
	private boolean error = false;
	private boolean offline = false;
	private boolean repeated = false;
	private BDVSmartWSTrafegoResponse resposta;

	public WS_ENVIO(Activity activity) {
		this.activity = activity;
		dialogAviso = new ProgressDialog(activity);
		activityWeakRef = new WeakReference<Activity>(activity);
	}

	@Override
	protected void onPreExecute() {
		try {
			this.dialogAviso.setMessage("Aguarde...");
			this.dialogAviso.setCancelable(false);
			this.dialogAviso.show();
		} catch (Exception e) {
			Log.w("WSPre", "" + e.getMessage());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A null reply means offline; a non-OK reply is an error, marked repeated when its status
		// contains the DUPLICATED value.
		setOffline(false);
		setRepeated(false);
		setError(false);
		try {
			Log.i("doInBackground", "Inicio...");

			BDV bdv = new BDV(activity);

			Log.i("doInBackground", "Envio normal...");

			resposta = bdv.enviaBDVSmartphone(Statics.getImei(),
					Statics.getIccid(), Statics.getData(),
					Statics.getVariaveis().getSmartphone());

			if (resposta == null) {
				Log.i("WS", "Erro no envio: nulo");
				setError(true);
				setOffline(true);
			} else {
				if (resposta.isOK()) {
					Log.i("WS", "Enviado!");
				} else {
					setError(true);
					// Substring match: any status text that embeds the DUPLICATED value counts as
					// a duplicate.
					if (resposta.getStatus().contains(
							Statics.tipoErro.DUPLICATED.getValor())) {
						setRepeated(true);
						Log.i("WS", "Enviado novamente");
					}
					Log.i("WS", "Erro desconhecido no WS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("doInBackground", "Erro:" + e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {

		try {
			if (this.dialogAviso.isShowing())
				this.dialogAviso.dismiss();
			Log.i("Final", "Envio");

			TextView textInfo = (TextView) activity
					.findViewById(R.id.textInfo);
			Button btnSair = (Button) activity.findViewById(R.id.buttonBack);
			Button btnList = (Button) activity.findViewById(R.id.buttonView);

            AlertDialog.Builder msg = null;
			btnList.setVisibility(View.VISIBLE);
			btnSair.setVisibility(View.VISIBLE);


			if (!isError()) {
				textInfo.setText(R.string.label_dados_enviados);
				Statics.getVariaveis().setSmartphone(new BDVSmartphoneWS());
			} else {

				// repeated and offline never both hold, since offline comes only from a null
				// reply; a duplicate therefore reaches the else below, keeping the data-sent label
				// with this alert on top.
				if (isRepeated()) {
					Sentry.captureMessage("Dados repetidos.");
					msg = new AlertDialog.Builder(activity);
					msg.setTitle(R.string.erro);
					msg.setMessage(R.string.label_dados_ja_enviados);
					msg.setNeutralButton(R.string.ok, null);
					msg.setCancelable(false);
				}
				if (isOffline()) {
					Sentry.captureMessage("Erro ao enviar.");
					textInfo.setText(R.string.label_erro_ao_enviar);
					msg = new AlertDialog.Builder(activity);
					msg.setTitle(R.string.erro);
					msg.setMessage(R.string.label_impossivel_conectar_servidor);
					msg.setNeutralButton(R.string.ok, null);
					msg.setCancelable(false);
				} else {
					textInfo.setText(R.string.label_dados_enviados);
				}
			}

			// Runs after every outcome, so after a failure the record no longer sits in
			// Statics.getVariaveis(); only the BDVenvios copy sendPost may have left remains.
			ArquivoXML.ExecutaVerificacao(activity);
			Statics.getVariaveis().setSmartphone(new BDVSmartphoneWS());
			TrataInput.save(activity);

			// The alert is shown only while the activity is alive and not finishing, so no dialog
			// is attached to a closing window.
			if (activityWeakRef.get() != null
					&& !activityWeakRef.get().isFinishing()
					&& msg != null) {
				msg.show();
			}

		} catch (Exception e) {
			Log.w("WSPost", "" + e.getMessage());
		}
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isRepeated() {
		return repeated;
	}

	public void setRepeated(boolean repeated) {
		this.repeated = repeated;
	}

}
