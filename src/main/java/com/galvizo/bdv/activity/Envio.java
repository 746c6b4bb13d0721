/*
 * Shows a status screen while collected data is sent. On entry it saves the current state, labels
 * the screen as sending and hides every button, then starts the WS_ENVIO task with this activity.
 * The back button is relabelled to return to login and just finishes this screen. The view button
 * starts a next-day WS_LOGIN request. Hardware keys are swallowed except a first Menu press.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.ws.WS_ENVIO;
import com.galvizo.bdv.ws.WS_LOGIN;

import io.sentry.Sentry;

public class Envio extends Activity {

	Button buttonYes, buttonNo, buttonBack, buttonView;
	TextView textInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sentry.captureMessage("Envio...");
		TrataInput.save(Envio.this);
		try {
			Statics.log(getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_confirma_sim_nao);
		Log.i("Envio", "Inicio...");
		buttonYes = (Button) findViewById(R.id.buttonYes);
		buttonNo = (Button) findViewById(R.id.buttonNo);
		textInfo = (TextView) findViewById(R.id.textInfo);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonView = (Button) findViewById(R.id.buttonView);

		textInfo.setText(R.string.label_enviando_dados);

		buttonYes.setVisibility(View.INVISIBLE);
		buttonNo.setVisibility(View.INVISIBLE);
		buttonBack.setVisibility(View.INVISIBLE);
		buttonBack.setText(R.string.button_tela_login);

		buttonBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		buttonView.setVisibility(View.INVISIBLE);
		buttonView.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				new WS_LOGIN(Envio.this, Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo()).execute();
			}
		});

		// State is saved once on entry and again just before the send task starts.
		TrataInput.save(Envio.this);
		WS_ENVIO ws = new WS_ENVIO(this);
		ws.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only an initial Menu press gets the default handling. Menu repeats and every other key,
		// Back included, return true and are consumed, so the Back key cannot leave this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(event.getRepeatCount() == 0)
				return super.onKeyDown(keyCode, event);
			else
			    return true;
		}
		return true;
	}

}
