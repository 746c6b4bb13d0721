/*
 * Runs a meal-break screen that asks for confirmation, records when the meal starts and counts
 * down the chosen duration, keeping all timestamps on the shared smartphone state reached through
 * Statics. On creation it either resumes the countdown, if the current meal already has a start
 * timestamp, or asks "yes/no" and then 1h or 2h before recording the start in iniciaRefeicao. A
 * Handler re-posts updateTimerThread every second. Each pass recomputes the remaining time from
 * the stored start, shows it, and at zero writes the end timestamp, saves and finishes. In regimes
 * at or above JORNADA_DUAS_REFEICOES, the second meal's fields are used once the first meal has an
 * end.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Refeicao extends Activity {

	private static String TAG = "Refeicao";
	
	Activity activity;

	
	/**
	 * Elapsed milliseconds since the current meal started. The timer writes it and
	 * verificaTempoRefeicao reads it; onCreate resets it.
	 */
	static long tempoPassado;
	

	TextView textInfo;
	

	Button buttonBack;
	Button buttonNo;
	Button buttonView;
	Button buttonYes;

	/**
	 * Set by verificaTempoRefeicao to end the meal. It is static, so onCreate resets it, or a flag
	 * left by an earlier instance would close this screen on its first tick.
	 */
	static boolean finalizaRefeicao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Statics.log(getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		finalizaRefeicao = false;
		tempoPassado = 0;
		
		activity = this;
		
		setContentView(R.layout.activity_confirma_sim_nao);

		final int regime = Statics.getVariaveis().getSmartphone().getRegime();
		Log.i("Regime","" + regime);
		Log.i("Refeicao","Inicio " + Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio());
		Log.i("Refeicao","Final " + Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal());
		Log.i("Refeicao2","Inicio " + Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio());
		Log.i("Refeicao2","Final " + Statics.getVariaveis().getSmartphone().getDataRefeicao2Final());
		
		textInfo = (TextView) findViewById(R.id.textInfo);
		
		buttonYes = (Button) findViewById(R.id.buttonYes);
		
		buttonNo = (Button) findViewById(R.id.buttonNo);
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		
		buttonView = (Button) findViewById(R.id.buttonView);
		
		// This screen uses only the yes and no buttons. INVISIBLE hides the other two but keeps
		// their layout space.
		buttonBack.setVisibility(View.INVISIBLE);
		
		buttonView.setVisibility(View.INVISIBLE);
		

		String dataInicioRefeicaoCompara = 
				Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio();
		
		// Once the first meal has an end in a two-meal regime, the second meal's start decides
		// whether a meal is already running.
		if (regime >= Statics.JORNADA_DUAS_REFEICOES){
			if (TrataInput.hasText(Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal())) {
				dataInicioRefeicaoCompara = 
						Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio();
			}
		}
		
		// A start timestamp means a meal is in progress, for example when the screen is reopened.
		// In that case there is nothing to confirm, so the countdown starts at once.
		if (TrataInput.hasText(dataInicioRefeicaoCompara)) {
				
			buttonYes.setVisibility(View.GONE);
			buttonNo.setVisibility(View.GONE);
				
			customHandler.postDelayed(updateTimerThread, 0);
															
		} else {
		
			textInfo.setText("Confirma refeição?");
			
			buttonYes.setVisibility(View.VISIBLE);
			buttonNo.setVisibility(View.VISIBLE);
	
			buttonNo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			
			// The first tap turns both buttons into the duration choice by swapping their labels
			// and listeners: yes becomes 1h and no becomes 2h.
			buttonYes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					
					textInfo.setText("Tempo de refeição:");
					
					buttonYes.setText("1h");
					
					buttonNo.setText("2h");
					
					
					buttonYes.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {

							iniciaRefeicao(Statics.getTEMPO_REFEICAO_1h());
							
						}
					});
					
					buttonNo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {

							iniciaRefeicao(Statics.TEMPO_REFEICAO_2h);
							
						}
					});
					
				}
			});
		}
	}
	
	/**
	 * tempo is in milliseconds, since the timer compares it with tempoPassado and adds it to a
	 * start time in milliseconds. The meal slot is chosen by the same rule as in onCreate.
	 */
	private void iniciaRefeicao(int tempo){
		
		String dataInicioRefeicao = 
				TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(Calendar.getInstance().getTimeInMillis()));
		
		String refeicao = "1";
		
		if ((Statics.getVariaveis().getSmartphone().getRegime() >= Statics.JORNADA_DUAS_REFEICOES) &&
				(TrataInput.hasText(Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal()))){
			Statics.getVariaveis().getSmartphone().setDataRefeicao2Inicio(dataInicioRefeicao);
			refeicao = "2";
		} else {
			Statics.getVariaveis().getSmartphone().setDataRefeicaoInicio(dataInicioRefeicao);
		}
		
		try {
			Map<String, String> parametros = new HashMap<>();
	    	parametros.put("REFEICAO", refeicao);
	    	parametros.put("TEMPO", "" + tempo);
			// A logging failure is ignored, so it cannot stop the meal from starting.
			Statics.log("Refeicao", parametros);
		} catch (Exception ex) {}

		// The duration is kept in shared state, so the countdown and verificaTempoRefeicao use the
		// value that was chosen.
		Statics.getVariaveis().setTempoEsperaRefeicao(tempo);
		
		buttonYes.setVisibility(View.INVISIBLE);
		buttonNo.setVisibility(View.INVISIBLE);
			
		customHandler.postDelayed(updateTimerThread, 0);
														
		TrataInput.save(activity);
	}
	
	/** Handler custom instance */
	private Handler customHandler = new Handler();
	
	Runnable updateTimerThread = new Runnable() {

		public void run() {
			
			try {
			
				// onDestroy nulls customHandler, so a pass already queued returns here without
				// rescheduling and the loop ends.
				if (customHandler != null){
	
	
					// The next tick is scheduled before the work, so an exception later in the
					// pass is logged and the timer still runs a second later.
					customHandler.postDelayed(updateTimerThread, 1000);
	
	
					final long tempoAgora = System.currentTimeMillis();
	
					final int regime = Statics.getVariaveis().getSmartphone().getRegime();
					
					String dataInicioRefeicao = "";
	
					// If the first meal has no start, it is set to now. This gives the parse below
					// a value and makes the countdown begin from this moment.
					if (!TrataInput.hasText(Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio())) {
						dataInicioRefeicao = 
								TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(tempoAgora));
	
						Statics.getVariaveis().getSmartphone().setDataRefeicaoInicio(dataInicioRefeicao);
	
					}
					
					long inicioRef = 0;
					
					if ((regime >= Statics.JORNADA_DUAS_REFEICOES) &&
						(TrataInput.hasText(Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio()))){
						inicioRef = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().parse(Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio()).getTime();
					} else {
						inicioRef = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().parse(Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio()).getTime();
					}
	
					// For example, a start of 10:00:00, now 10:15:30 and a 1h wait give an elapsed
					// time of 930000 ms and a remaining time of 2670000 ms. That is 2670 seconds,
					// so the display reads 00:44:30.
					tempoPassado = tempoAgora - inicioRef;
	
					long tempoRestante = Statics.getVariaveis().getTempoEsperaRefeicao() - tempoPassado;
	
					if (tempoRestante <= 0)
						tempoRestante = 0;
	
					int secs = (int) (tempoRestante / 1000);
					int mins = (int) (tempoRestante / 1000 / 60);
					int hours = (int) (tempoRestante / 1000 / 3600);
	
					// Removes whole hours, which leaves minutes in 0..59, the same as mins % 60.
					while (mins >= 60) {
						mins = mins - 60;
					}
					secs = secs % 60;
	
					String texto = "Horário de refeição.\n" +
								 "Tempo restante:\n" +
							     String.format("%02d:%02d:%02d", hours, mins, secs);
	
					textInfo.setText(texto);
	
					Log.i("Timer", tempoRestante + "");
	
					verificaTempoRefeicao();
	
					if (finalizaRefeicao || tempoRestante <= 0) {
						Log.i("Timer", "Finalizando...");
	
						// The end is the start plus the planned duration, not the current time, so
						// a screen reopened late still records the planned end.
						String dataFinalizaRefeicao = TrataInput.
								sdfTIMESTAMPCOMPLETO_SYNC().
								format(new Date(inicioRef + Statics.getVariaveis().getTempoEsperaRefeicao()));
						
						
						if ((regime >= Statics.JORNADA_DUAS_REFEICOES) &&
							(TrataInput.hasText(Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio()))){
							
							Statics.getVariaveis().getSmartphone().setDataRefeicao2Final(dataFinalizaRefeicao);
							
						} else {
	
							Statics.getVariaveis().getSmartphone().setDataRefeicaoFinal(dataFinalizaRefeicao);
						}
						TrataInput.save(activity);
						
	                    Log.i("Regime", "" + regime);
	                    
						Log.i("Refeicao", "Inicio " +
								Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio());
						
						Log.i("Refeicao", "Final " +
								Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal());
						
						Log.i("Refeicao2", "Inicio " +
								Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio());
						
						Log.i("Refeicao2", "Final " +
								Statics.getVariaveis().getSmartphone().getDataRefeicao2Final());
	
						
						
						// Cancels the tick already posted at the top of this pass, so nothing runs
						// after finish.
						customHandler.removeCallbacks(updateTimerThread);
						
						finish();
	
					}
				}
			} catch (Exception ex){
				
				Log.e(TAG, "Erro ao executar handler: " + ex.getMessage());
			}
		}
		
	};
	
	/**
	 * Ends the meal once the elapsed time passes whichever duration was chosen. Each check applies
	 * only when the stored wait equals that constant.
	 */
	void verificaTempoRefeicao() {
		buttonNo = (Button) findViewById(R.id.buttonNo);

		if (tempoPassado > Statics.getTEMPO_REFEICAO_1h()
				&& (Statics.getVariaveis().getTempoEsperaRefeicao() == Statics.getTEMPO_REFEICAO_1h())) {

			finalizaRefeicao = true;

		}

		if (tempoPassado > Statics.TEMPO_REFEICAO_2h
				&& (Statics.getVariaveis().getTempoEsperaRefeicao() == Statics.TEMPO_REFEICAO_2h)) {

			finalizaRefeicao = true;

		}

	}
	
	@Override
	protected void onDestroy() {
		
		// Nulling the handler makes the next queued pass stop. It does not remove the callback
		// already posted.
		customHandler = null;
		
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first press of the menu key is passed on. Repeats and every other key, back
		// included, are consumed, so keys cannot leave this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.getRepeatCount() == 0) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			// All other keys are swallowed
			return true;
		}

	}
}
