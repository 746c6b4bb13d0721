/*
 * Collects one integer from an on-screen numeric keypad and, based on shared state in Statics,
 * records it as the shift length, the count of loose passengers, or an odometer reading. Each key
 * press edits the digits in textId and then calls verificaBotoesTeclado, which caps the input at
 * nine digits and enables OK, erase and clear only while there is input. OK opens a confirmation
 * dialog; the choice of prompt, message and follow-up uses the same precedence each time: regime 0
 * first, then the -2 passenger-count sentinel, then km. Km readings go to finalizaKm, which fills
 * the driver's start km, a pending passenger's boarding or alighting km, or the final km that
 * finalizes the smartphone record and opens Envio. onDestroy clears the per-visit Statics fields
 * so the next opening starts fresh.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.ws.WS_LOGIN;
import com.galvizo.bdv.xml.BDVMotoristaWS;
import com.galvizo.bdv.xml.BDVPassageiroWS;
import com.galvizo.bdv.xml.BDVTrechoPercorridoWS;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.util.Calendar;
import java.util.Date;

public class Teclado extends Activity {

	private static String TAG="Teclado";
	TextView textView1;
	/**
	 * Holds the digits typed so far; OK parses this text, so it is the only input buffer of the
	 * screen.
	 */
	TextView textId;
	Button button0;
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button buttonOk;
	Button buttonClear;
	Button buttonErase;
	Button buttonBack;
	Button buttonFaltante;
	Button buttonSemPassageiro;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// The layout must be set before carregaBotoesTeclado looks up views, and views must be
		// bound before carregaAcoesTeclado attaches listeners to them.
		this.setContentView(R.layout.activity_teclado);
		this.carregaBotoesTeclado();
		this.carregaAcoesTeclado();
		this.verificaBotoesTeclado();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this screen as the current activity in Statics on every resume, not just on
		// creation.
		Statics.setActivityAtual(this);
		Log.d(TAG, "onResume");
		
		this.verificaBotoesTeclado();
	}

	private void carregaBotoesTeclado() {
		textView1 = (TextView) findViewById(R.id.textView1);
		// Prompt precedence: regime 0 means no shift length is set yet, -2 passengers means the
		// loose-passenger count is awaited, and otherwise a km is asked for, mentioning
		// Statics.getKmTela only when that value is non-negative and at least one passenger is
		// still aboard.
		if (Statics.getVariaveis().getSmartphone().getRegime() == 0)
			textView1.setText(R.string.dialog_jornada);
		else if (Statics.getVariaveis().getSmartphone()
				.getNumero_passageiros_avulsos() == -2) {
			textView1.setText(this
					.getString(R.string.text_km_quantidade_passageiros_avulsos));
		} else if (Statics.getKmTela() >= 0
				&& Statics.getVariaveis().getSmartphone()
						.getListMotorista() != null
				&& this.getQuantidadeUsuariosEmbarcados() > 0) { // tem Usuarios para Desembarcar
			textView1.setText(this
					.getString(R.string.text_km_embarque_x_digite_km_atual, Statics.getKmTela()));
		} else
			textView1.setText(R.string.label_digite_km_atual);

		textId = (TextView) findViewById(R.id.textID);
		button0 = (Button) this.findViewById(R.id.button0);
		button1 = (Button) this.findViewById(R.id.button1);
		button2 = (Button) this.findViewById(R.id.button2);
		button3 = (Button) this.findViewById(R.id.button3);
		button4 = (Button) this.findViewById(R.id.button4);
		button5 = (Button) this.findViewById(R.id.button5);
		button6 = (Button) this.findViewById(R.id.button6);
		button7 = (Button) this.findViewById(R.id.button7);
		button8 = (Button) this.findViewById(R.id.button8);
		button9 = (Button) this.findViewById(R.id.button9);
		buttonOk = (Button) this.findViewById(R.id.buttonOk);
		buttonClear = (Button) this.findViewById(R.id.buttonClear);
		buttonErase = (Button) this.findViewById(R.id.buttonRecusa);
		buttonBack = (Button) this.findViewById(R.id.buttonBack);
		buttonFaltante = (Button) this.findViewById(R.id.buttonFaltante);
		buttonSemPassageiro = (Button) this
				.findViewById(R.id.buttonSemPassageiro);

		// INVISIBLE keeps the back button's space in the layout, while GONE removes the other two
		// from it; nothing in this class makes any of them visible again.
		buttonBack.setVisibility(View.INVISIBLE);
		buttonFaltante.setVisibility(View.GONE);
		buttonSemPassageiro.setVisibility(View.GONE);
		
		// Sets the initial enabled state of OK, erase and clear from whatever textId holds at this
		// point.
		this.verificaBotoesTeclado();
	}

	private void carregaAcoesTeclado() {

		// Every digit key appends its digit and then re-validates; with nine digits already typed,
		// "123456789" becomes "1234567890" and is cut back to "123456789", so extra presses are
		// dropped.
		button0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "0");
				verificaBotoesTeclado();
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "1");
				verificaBotoesTeclado();
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "2");
				verificaBotoesTeclado();
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "3");
				verificaBotoesTeclado();
			}
		});

		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "4");
				verificaBotoesTeclado();
			}
		});

		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "5");
				verificaBotoesTeclado();
			}
		});

		button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "6");
				verificaBotoesTeclado();
			}
		});

		button7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "7");
				verificaBotoesTeclado();
			}
		});

		button8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "8");
				verificaBotoesTeclado();
			}
		});

		button9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText(textId.getText() + "9");
				verificaBotoesTeclado();
			}
		});

		// Clearing leaves textId empty, which disables OK, erase and clear until a digit is typed.
		buttonClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textId.setText("");
				verificaBotoesTeclado();
			}
		});

		buttonErase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The length guard keeps subSequence from being called with an end index of -1 on
				// empty text.
				if (textId.getText().length() > 0)
					textId.setText(textId.getText().subSequence(0,
							textId.getText().length() - 1));
				verificaBotoesTeclado();
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "onClick buttonOk");
				final Activity activity = Teclado.this;
				
				// OK is disabled on empty input, but this guard still makes empty text count as 0
				// so parseInt cannot fail on "".
				if(textId.getText().toString().equals("")) {
					textId.setText("0");
				}
				
				// The nine-digit cap keeps the value at most 999999999, below the int limit, so
				// parsing cannot overflow.
				final int numero = Integer.parseInt(textId.getText()
						.toString());

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				// With regime 0 the number is the shift length and only 8 to 24 inclusive is
				// accepted; 7 or 25 shows an error and stores nothing.
				if (Statics.getVariaveis().getSmartphone().getRegime() == 0
						&& (numero < 8 || numero > 24)) {
					builder.setTitle(R.string.erro);
					builder.setMessage(R.string.erro_dialog_jornada_invalida);
					builder.setNeutralButton(R.string.ok, null);
					builder.show();
				} else {
					builder.setTitle(R.string.label_confirmacao);

					// The confirmation text follows the same precedence as the prompt, but the km
					// branch tests and shows getKmAtual rather than getKmTela.
					if (Statics.getVariaveis().getSmartphone().getRegime() == 0)
						builder.setMessage(Teclado.this
								.getString(R.string.label_jornada_atual)
								+ numero);
					else if (Statics.getVariaveis().getSmartphone()
							.getNumero_passageiros_avulsos() == -2) {
						builder.setMessage(Teclado.this.getString(
								R.string.label_passageiros_avulsos, numero));
					} else if (Statics.getVariaveis().getKmAtual() >= 0
							&& Statics.getVariaveis().getSmartphone()
									.getListMotorista() != null
							&& Teclado.this.getQuantidadeUsuariosEmbarcados() > 0) { // tem
																				// Usuarios
																				// para
																				// Desembarcar
						builder.setMessage(Teclado.this
								.getString(R.string.label_km_anterior_atual, Statics.getVariaveis()
										.getKmAtual(), numero));
					} else {
						builder.setMessage(Teclado.this
								.getString(R.string.label_km_atual) + numero);
					}

					// The OK choice re-reads state at click time and branches again: store the
					// shift length, warn on a large km jump, store the passenger count, or apply
					// the km.
					builder.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (Statics.getVariaveis().getSmartphone()
											.getRegime() == 0) {
										// The login timestamp and the new regime are stored
										// together, which moves later openings of this screen out
										// of shift-length mode.
										Statics.getVariaveis()
												.getSmartphone()
												.setDataLogin(
														TrataInput
																.sdfTIMESTAMPCOMPLETO_SYNC()
																.format(new Date(Calendar
																		.getInstance()
																		.getTimeInMillis())));
										Statics.getVariaveis().getSmartphone()
												.setRegime(numero);

										// A driver pending in getMotoristaNovo is added to the
										// smartphone's driver list only on this shift-length path.
										if (Statics.getVariaveis()
												.getMotoristaNovo() != null)
											Statics.getVariaveis()
													.getSmartphone()
													.getListMotorista()
													.add(Statics.getVariaveis()
															.getMotoristaNovo());

										// The state machine is reset to 0 before the work screen
										// opens, and this keypad then closes.
										Statics.getVariaveis().setEstadoMaquina(0);
										WS_LOGIN.carregaTelaTrabalho(activity);
										activity.finish();
									} else if (Statics.getVariaveis()
											.getKmAtual() >= 0
											&& Statics.getVariaveis()
													.getKmAtual() + 1000 < numero) {
										// A reading more than 1000 above the current km needs a
										// second confirmation: with 50000 stored, 51001 triggers
										// this dialog while 51000 goes straight through. Cancel
										// discards the reading.
										Log.d(TAG,"Teclado KM");
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(R.string.label_veiculo_rodou_mais_de_1000_km);
										builder.setMessage(Teclado.this.getString(R.string.label_km_anterior_atual, Statics.getVariaveis()
												.getKmAtual(), numero));
										builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int whichButton) {
												Teclado.this.finalizaKm(activity, numero, Statics.getVariaveis().getMotorista().getNumero());
											}
										});
										builder.setNegativeButton(R.string.cancel, null);
										builder.show();
									} else if (Statics.getVariaveis()
											.getSmartphone()
											.getNumero_passageiros_avulsos() == -2) {
										// Replaces the -2 sentinel with the entered count; no km
										// is touched on this path.
										Statics.getVariaveis().getSmartphone()
												.setNumero_passageiros_avulsos(
														numero);
										activity.finish();
									} else {
										// A reading lower than the stored km also needs
										// confirmation, e.g. 1199 after 1200; an equal reading is
										// accepted directly.
										if (Statics.getVariaveis().getKmAtual() >= 0 && Statics.getVariaveis().getKmAtual() > numero) {
											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle(R.string.label_veiculo_km_inferior);
											builder.setMessage(getString(R.string.label_km_anterior_atual, Statics.getVariaveis()
													.getKmAtual(), numero));
											builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													Teclado.this.finalizaKm(activity, numero, Statics.getVariaveis().getMotorista().getNumero());
												}
											});
											builder.setNegativeButton(R.string.cancel, null);
											builder.show();
										} else {
											Teclado.this.finalizaKm(activity, numero, Statics.getVariaveis().getMotorista().getNumero());
										}
									}
								}
							});

					// Cancel only closes the dialog, leaving the typed digits in place for
					// correction.
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();

				}
				// Runs as soon as the dialog is shown, not after the user answers it.
				verificaBotoesTeclado();
			}
		});
	}
	
	/**
	 * Always stores km as the current km first, then uses it for the first empty slot it finds:
	 * driver start km, passenger boarding km, passenger alighting km, or final km. A value of -1
	 * marks each of these as not yet filled.
	 */
	private void finalizaKm(final Activity activity,final int km, final String numeroMotorista) {
		Log.d(TAG, String.format("finalizaKm %d", km));
		Statics.getVariaveis().setKmAtual(km);
		// The driver's start km is filled before any passenger slot, so the first km entered for a
		// driver never reaches a passenger.
		if(Statics.getVariaveis().getSmartphone().getKm_inicio_motorista() == -1) {
			Statics.getVariaveis().getSmartphone().setKm_inicio_motorista(km);
			Log.i(TAG, String.format("KM inicial %d", Statics.getVariaveis().getSmartphone().getKm_inicio_motorista()));
			activity.finish();
		} else {

			// Usuário aguardando registro de Km
			BDVPassageiroWS passageiroEmAberto = Statics.getUsuarioKm();
			// Boarding is checked before alighting, so a passenger with both km values at -1 gets
			// the boarding km first.
			if (passageiroEmAberto != null && passageiroEmAberto.getEntrada() != null && passageiroEmAberto.getEntrada().getKm() == -1) { // KM Entrada
				
				Log.i(TAG, String.format("KM Usuario Entrada %d", km));
				
				passageiroEmAberto.getEntrada().setKm(km);
	
				activity.finish();
			} else if (passageiroEmAberto != null && passageiroEmAberto.getSaida() != null && passageiroEmAberto.getSaida().getKm() == -1) { // KM Saída
				
				Log.i(TAG, String.format("KM Usuario Saida %d", km));
				
				passageiroEmAberto.getSaida().setKm(km);
				
				// Unless the trip was marked as refused, the driver is asked to confirm; a refused
				// trip is recorded as unconfirmed and the screen closes without a rating.
				if (!Statics.isRecusa()) { // Confirmação
					mostraDialogConfirmacaoMotorista(activity, passageiroEmAberto);
				} else {
					passageiroEmAberto.setConfirmou(false);
					activity.finish();
				}
			} else {
				// The km counts as the final reading only when the smartphone has a non-null obs;
				// otherwise the screen closes with only the current km updated.
				if (Statics.getVariaveis().getSmartphone().getObs() != null) {
					
					Log.i(TAG, String.format("KM FINAL %d", km));
					
					Statics.getVariaveis().getSmartphone().setKm_final_motorista(km);
	
					if (passageiroEmAberto == null)
						Log.i(TAG, "Enviando dados pois passageiro: null");
					else
						Log.i(TAG, String.format("Enviando dados pois passageiro: %s", new Gson().toJson(passageiroEmAberto)));
					
					/** Finaliza Smartphone */
					String timestamp = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis()));
					// One timestamp is shared by the smartphone finalization and the driver's
					// logout below, so both carry the same time.
					Statics.getVariaveis().getSmartphone().setTipoEnvio(Statics.SITUACAO_ENVIO_BDV_MOTORISTA.SITUACAO_FINALIZADO.getCodigo());
					Statics.getVariaveis().getSmartphone().finaliza(timestamp);
	
					/** Pega último Motorista que estava Logado e seta o Logout */
					BDVMotoristaWS ultimoMotorista = Statics.getVariaveis().getSmartphone().retornaUltimoMotorista(numeroMotorista);
					// retornaUltimoMotorista can return null, in which case no logout time is
					// written.
					if (ultimoMotorista != null)
						ultimoMotorista.setDataLogout(timestamp);
	
					// Registra a finalização manual no Sentry
					Sentry.captureMessage("Finalização manual (teclado)");
	
					/** Manda para o redirecionamento de envio dados */
					Intent mInitIntent = new Intent(activity, Envio.class);
					// Envio is started before this screen finishes, so the data-sending step takes
					// its place.
					activity.startActivityForResult(mInitIntent, 0);
	
					activity.finish();
				} else {
					activity.finish();
				}
			}
		}
		
		// Runs on every path, after finish() has been called; finish only schedules closing, so
		// the updated km values are still saved.
		TrataInput.save(activity);
	}
	
	@Override
	public void onDestroy() {
		// Clears the pending passenger, km prompt value, refusal flag and km type so the next
		// keypad opening carries no stale context.
		Statics.setUsuarioKm(null);
		Statics.setKmTela(-1);
		Statics.setRecusa(false);
		Statics.setTipoKm("");
		super.onDestroy();
	}
	
	/**
	 * The dialog cannot be cancelled, so the driver must sign or refuse; both lead to the rating
	 * dialog and differ only in the value given to setConfirmou.
	 */
	private void mostraDialogConfirmacaoMotorista(final Activity activity,
			final BDVPassageiroWS passageiroEmAberto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.label_confirmacao_usuario);

		builder.setMessage("Embarque: Km: "
				+ passageiroEmAberto.getEntrada().getKm() + "\nData: "
				+ passageiroEmAberto.getEntrada().getData()
				+ "\nDesembarque: Km: " + passageiroEmAberto.getSaida().getKm()
				+ "\nData: " + passageiroEmAberto.getSaida().getData());

		builder.setNeutralButton(R.string.assinar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						passageiroEmAberto.setConfirmou(true); // Confirmado
						mostraDialogNota(activity, passageiroEmAberto, true);
					}
				});

		builder.setNegativeButton(R.string.recusar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						passageiroEmAberto.setConfirmou(false);
						mostraDialogNota(activity, passageiroEmAberto, true);
					}
				});

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Both callers pass true; the false branch stores a rating of 0 and sets the name to the
	 * passenger number alone.
	 */
	private void mostraDialogNota(final Activity activity,
			final BDVPassageiroWS passageiroEmAberto, Boolean mostrarNota) {
		// Pede a nota ao usuário
		if (mostrarNota) {

			final Dialog rankDialog = new Dialog(this);
			rankDialog.setContentView(R.layout.rank_dialog);
			// Not cancellable, so the screen closes only through the rating button.
			rankDialog.setCancelable(false);
			TextView text = (TextView) rankDialog
					.findViewById(R.id.rank_dialog_text1);
			text.setText(this.getString(R.string.label_message_nota));
			final RatingBar ratingBar = (RatingBar) rankDialog
					.findViewById(R.id.dialog_ratingbar);

			Button updateButton = (Button) rankDialog
					.findViewById(R.id.rank_dialog_button);
			updateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG,
							String.format("Setando nota para %f",
									ratingBar.getRating()));
					// The rating is truncated to an int, so 3.5 stars is stored as 3, while the
					// name field packs number;numStars;rating;stepSize;max with the exact rating
					// kept.
					passageiroEmAberto.setNota((int) ratingBar.getRating());
					passageiroEmAberto.setNome(passageiroEmAberto.getNumero()
							+ ";" + ratingBar.getNumStars() + ";"
							+ ratingBar.getRating() + ";"
							+ ratingBar.getStepSize() + ";"
							+ ratingBar.getMax());
					rankDialog.dismiss();

					activity.finish();
				}
			});
			rankDialog.show();

		} else { // Não mandar Nota
			passageiroEmAberto.setNota(0);
			passageiroEmAberto.setNome(passageiroEmAberto.getNumero());

			activity.finish();
		}
	}

	private void verificaBotoesTeclado() {
		if (textId.getText().length() > 0) {
			// Trims one character at a time until at most nine remain, which also handles longer
			// text set directly on the view.
			while (textId.getText().length() > 9) {
				textId.setText(textId.getText().subSequence(0,
						textId.getText().length() - 1));
			}
			buttonErase.setEnabled(true);
			buttonClear.setEnabled(true);
			buttonOk.setEnabled(true);
		} else {
			buttonErase.setEnabled(false);
			buttonClear.setEnabled(false);
			buttonOk.setEnabled(false);
		}
	}

	/**
	 * Counts passengers still aboard in the most recent trecho only: those with an entrada minus
	 * those with a saida. With 3 boardings and 1 alighting it returns 2, and an empty trecho list
	 * gives 0.
	 */
	private int getQuantidadeUsuariosEmbarcados() {
		int usuarios = 0, entrada = 0, saida = 0;
		if (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido()
				.size() > 0) {
			BDVTrechoPercorridoWS atendimento = Statics
					.getVariaveis()
					.getSmartphone()
					.getListTrechoPercorrido()
					.get(Statics.getVariaveis().getSmartphone()
							.getListTrechoPercorrido().size() - 1);
			Log.i("ValidacaoBotoes", "Testando atendimento " + atendimento);
			for (BDVPassageiroWS user : atendimento.getListPassageiro()) {
				Log.d(TAG, user.toString());
				
				if (user.getEntrada() != null)
					entrada++;
				if (user.getSaida() != null)
					saida++;
			}
		}
		usuarios = entrada - saida;
		// A passenger with a saida but no entrada lowers the difference, so a negative result is
		// clamped to 0.
		if (usuarios < 0) {
			usuarios = 0;
		}
		return usuarios;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key other than a first press of Menu is consumed, so the Back key does nothing and
		// the keypad can only be left through its dialogs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (event.getRepeatCount() == 0) { // Só no primeiro toque
				return super.onKeyDown(keyCode, event);
			} else { // Long Press
				return true;
			}
		}
		
		return true;
	}
}
