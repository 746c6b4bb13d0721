/*
 * Validates a driver against the web service on a background thread, then walks the user through
 * login confirmations on the UI thread until the work, schedule or journey-entry screen opens.
 * doInBackground calls validaMotorista and copies the driver, vehicle, regime, next-day flag,
 * route segments and messages into the shared Statics.getVariaveis() state. It marks the task
 * offline when no response arrives and errored when anything throws. onPostExecute measures the
 * time since the last logout, may ask for confirmation and the vehicle unlock password, then calls
 * realizarLogin. realizarLogin picks the offline, next-day, confirmation or error path, and the
 * static dialog helpers chain vehicle and journey confirmation before saving state and starting
 * the next activity.
 */
package com.galvizo.bdv.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvizo.bdv.R;
import com.galvizo.bdv.activity.Programacao;
import com.galvizo.bdv.activity.Teclado;
import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVMensagemWS;
import com.galvizo.bdv.xml.BDVMotoristaWS;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;
import com.galvizo.bdv.xml.BDVVariaveis;
import com.galvizo.bdv.xml.BDVVeiculoWS;
import com.galvizo.bdv.xml.TrechoDetalhesWS;

import io.sentry.Sentry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WS_LOGIN extends AsyncTask<Void, Void, Void> {

	private static String TAG = "WS_LOGIN";
	/**
	 * Selects the flow. Only the LOGIN, LOGIN_PROXIMO_DIA and LOGIN_NOVO_MOTORISTA codes do any
	 * work; for any other code both phases only dismiss the progress dialog.
	 */
	private int tipoWS;
	private ProgressDialog dialogAviso;
	/**
	 * Written in doInBackground and read in realizarLogin; AsyncTask runs onPostExecute after
	 * doInBackground returns, so the UI side sees the final values.
	 */
	private boolean error = false;
	private boolean offline = false;
	private boolean pooling = false;
	private Activity activity;
	/**
	 * Server reply kept for the UI phase. It is null when offline and may be null after an
	 * exception.
	 */
	BDVSmartWSTrafegoResponse resposta;
	/**
	 * Starts null and is assigned only in the OK handler of the user confirmation dialog. The
	 * offline path passes its current value on unchanged.
	 */
	BDVMotoristaWS motoristaNovo = null;
	public WS_LOGIN(Activity activity, int tipoWS) {
		this.activity = activity;
		this.tipoWS = tipoWS;

		// The progress dialog is shown here rather than in onPreExecute, so the constructor must
		// run on a thread that can show dialogs, normally the UI thread; onPostExecute dismisses
		// it.
		dialogAviso = ProgressDialog.show(activity, "Aguarde...", "Carregando");

	}
	
	@Override
	protected void onPreExecute() {
	}
	
	/**
	 * Rotina que faz a chamada ao Web Service de validacao do motorista.
	 * 
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		// Resets both flags so a reused instance does not carry a previous outcome into
		// onPostExecute.
		setOffline(false);
		setError(false);
		
		try {
			
			Log.i("doInBackground", "Inicio...");
			
			BDV bdv = new BDV(activity);
				
			if (tipoWS == Statics.tipoWs.LOGIN.getCodigo() 
					|| tipoWS == Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo() 
					|| tipoWS == Statics.tipoWs.LOGIN_NOVO_MOTORISTA.getCodigo()) {
				
				Log.i("WS", "Login... " + Statics.getIdMotorista());
				
				// Creates the shared state on first use and seeds the smartphone record with the
				// current driver id, so the later reads of getVariaveis() do not hit null.
				if (Statics.getVariaveis() == null) {
					Statics.setVariaveis(new BDVVariaveis());
					Statics.getVariaveis().getSmartphone().setIdMotorista(Statics.getIdMotorista());
				}

				
				
				// With no id in Statics, falls back to the number of the driver already stored in
				// the shared state.
				if (Statics.getIdMotorista() == null || Statics.getIdMotorista().equals("")) {
					Log.i("WS", "Setando motorista... " + Statics.getVariaveis().getMotorista().getNumero());
					Statics.setIdMotorista(Statics.getVariaveis().getMotorista().getNumero());
				}
					
				
				resposta = bdv.validaMotorista(Statics.getImei(), Statics.getIccid(), Statics.getData(),
						Statics.getIdMotorista(), Statics.getVersionCode());
				
				// A null reply is treated as no connectivity. For a next-day login the flag is
				// still set, and realizarLogin later reports that no schedule was found.
				if (resposta == null) {
					Log.i("WS", "Sem conexao");
					setOffline(true);
					
					if (tipoWS == Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo()) {					
						
						Log.i("WS", "Retorno Proximo dia");
						
						Statics.getVariaveis().setProximoDia(true);
					
					}
				
				} else {
					if (resposta.isOK()) {
						
						Log.i("WS", "OK");
						
						BDVMotoristaWS motorista = resposta.getMotorista();
						
						// Only a plain LOGIN replaces the stored driver and clears the old status
						// code; the next-day and new-driver variants keep the existing driver
						// record.
						if (tipoWS == Statics.tipoWs.LOGIN.getCodigo()) {
							
							Statics.getVariaveis().setStatusCode(null);
							Statics.getVariaveis().setMotorista(motorista);
						}
						Log.i("WS", "Recebeu MOTORISTA" + motorista.getNome() +"-"+ motorista.getNumero());
						// Uses the first vehicle in the list. With an empty or null list a
						// placeholder vehicle is stored instead, so getVeiculo() is never null
						// afterwards.
						if (resposta.getListaVeiculos() != null && !resposta.getListaVeiculos().isEmpty()) {
							Statics.getVariaveis().setVeiculo(resposta.getListaVeiculos().get(0));
							Log.i("WS", Statics.getVariaveis().getVeiculo().getPlaca() + "");
							Log.i("WS List Veiculo", "" + resposta.getListaVeiculos().get(0));

						} else {
							Statics.getVariaveis().setVeiculo(new BDVVeiculoWS("Não cadastrado"));
						}

						Sentry.setTag("placa", Statics.getVariaveis().getVeiculo().getPlaca());

						// Keeps only the digits of the regime text, e.g. "12h" becomes 12. An
						// empty or null vehicle list, or text without digits, throws here and
						// falls back to Statics.REGIME_PADRAO. In that case only the smartphone
						// regime is set, and the variables regime keeps its previous value.
						try {
							int regime = Integer.parseInt(resposta.getListaVeiculos().get(0).getRegime().replaceAll("[^0-9]", ""));
							Statics.getVariaveis().setRegime(regime);
							Statics.getVariaveis().getSmartphone().setRegime(regime);
							Sentry.setTag("regime", regime+"");
							Log.i("WS", "Regime: " + regime);
						} catch (Exception e) {
							Statics.getVariaveis().getSmartphone().setRegime(Statics.REGIME_PADRAO);
							Log.w("WS", "Erro ao transformar REGIME em int.");
							Log.w("WS", e.getMessage());
						}
						
						// Fills the smartphone driver id from the server only when it is still
						// blank; an id already set is left alone.
						if (Statics.getVariaveis().getSmartphone().getIdMotorista() == null || Statics.getVariaveis().getSmartphone().getIdMotorista().isEmpty()) {
							Statics.getVariaveis().getSmartphone().setIdMotorista(motorista.getNumero());
							Log.i("WS", Statics.getVariaveis().getSmartphone().getIdMotorista() + "");
						}
						
						Log.i("WS", "KM TRECHO " + resposta.isUtilizaTrechosKm());
						
						Log.d(TAG, resposta.toString());
						
						// The server's isResposta flag decides whether this login continues as a
						// next-day login, which realizarLogin checks.
						if (resposta.isResposta()) {					
							
							Log.i("WS", "Retorno Proximo dia");
							
							Statics.getVariaveis().setProximoDia(true);
						
						} else {
							
							Statics.getVariaveis().setProximoDia(false);
						}
						
					} else {
						
						// The status is stored for the error dialog shown by realizarLogin.
						Statics.getVariaveis().setStatusCode(resposta.getStatus());
													
					}
					
					// Segments and messages are copied whether or not the status was OK, as long
					// as a reply arrived.
					if (resposta.getListTrechoDetalhes() != null && resposta.getListTrechoDetalhes().size() > 0) {
						Log.i("WS", "Trechos OK");
						Statics.getVariaveis().setListTrechoDetalhesWS(resposta.getListTrechoDetalhes());
						
						//Alimenta a lista de programacoes, caso venham ocorrencias das mesmas nos trechos
						
						for (TrechoDetalhesWS trecho : Statics.getVariaveis().getListTrechoDetalhesWS()) {	
							// Adds each schedule number referenced by a segment once; the contains
							// check prevents duplicates across segments that share a schedule.
							if (!Statics.getVariaveis().getListProgramacao().contains(trecho.getNumeroProgramacao())) {
								Statics.getVariaveis().getListProgramacao().add(trecho.getNumeroProgramacao());
							}
						}
						
						Log.i("WS", "Programacoes: " + Statics.getVariaveis().getListProgramacao().size());
					}
					
					if (resposta.getListMensagem() != null && resposta.getListMensagem().size() > 0) {
						Log.i("WS", "Mensagens OK: " + resposta.getListMensagem().size());
						Statics.getVariaveis().setListMensagem(resposta.getListMensagem());
						
						for (BDVMensagemWS mensagem : resposta.getListMensagem()) {
							Log.i("WS", "Mensagens " + mensagem.getMensagem());
							// Clears the read date so each received message starts as unread by
							// the driver.
							mensagem.setDataLeituraMotorista("");
						}
						
					} else {
						Log.i("WS", "Mensagens FAIL");
					}

				}
				
				// Runs on every login path, offline included, so later code can treat the meal
				// dates as non-null strings.
				if (Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio()==null)
					Statics.getVariaveis().getSmartphone().setDataRefeicaoInicio("");
				if (Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal()==null)
					Statics.getVariaveis().getSmartphone().setDataRefeicaoFinal("");
				
				Log.i("WS", "LOGIN finalizado");
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("doInBackground", "Erro:" + e);
			setError(true);
		}	
		
		return null;
		
	}
	
	
	/**
	 * <p>No final do Post, o statuscode retornado pelo ws é tratado, para finalizar o procedimento ou apenas informar Erro.</p> 
	 * 
	 */

	@Override
	protected void onPostExecute(Void result) {

		try {
			if (dialogAviso != null){
				dialogAviso.dismiss();
			}
		} catch (Exception e){
			Log.w("WSPost", "" + e.getMessage());
		}
			
		Log.i("Final", "Entrou");
		
		// One timestamp is taken here and reused for the interval check, the login date and the
		// driver's data field, so all three agree.
		SimpleDateFormat sdf = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC();
		final String dataString = sdf.format(new Date(Calendar.getInstance().getTimeInMillis()));
		
		if (tipoWS == Statics.tipoWs.LOGIN.getCodigo()
				 || tipoWS == Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo()
				 || tipoWS == Statics.tipoWs.LOGIN_NOVO_MOTORISTA.getCodigo()){
			final Activity activity = this.activity;

			int horas = 0;
			int minutos = 0;
			boolean errorParse = false;

			// The interval is measured only when a last logout date exists and is non-empty;
			// otherwise horas stays 0 and the warning cannot fire.
			String ultimaData = Statics.getDataLogout();
			if (ultimaData != null){
				if (!ultimaData.equals("")){

					SimpleDateFormat sdf2 = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC();
					try {
						Date dataD = new Date(sdf2.parse(ultimaData).getTime());
						// The current time is formatted and parsed back, so both dates carry the
						// same precision before subtracting.
						Date dataAtual = new Date(sdf2.parse(dataString).getTime());
						double h = TrataInput.diffInHours(dataAtual, dataD);
						// Splits fractional hours: h = 9.5 gives horas 9 and a remainder of 0.5,
						// which convertToMinutes turns into minutos.
						horas = (int) h;
						double diffHoras = horas;
						double diffMinutos = h-diffHoras;
						minutos = TrataInput.convertToMinutes(diffMinutos);
						Log.d(TAG, TrataInput.fixaDoisCaracters(horas) + "h "+TrataInput.fixaDoisCaracters(minutos) + " m");
					} catch (ParseException e1) {
						e1.printStackTrace();
						errorParse = true;
					}

				}
			}

			Log.i("Final", "Login");

			boolean entrou = false;
			Log.d(TAG, ""+horas);
			if (!errorParse){

					boolean continua = true;

					// No warning is shown when this login is for the same driver already recorded
					// as the swap driver, or when the BDV is in automatic mode. getNumero() is
					// expected to be non-null.
					if (Statics.getMotoristaWSTroca() != null && Statics.getMotoristaWSTroca().getNumero().equals(Statics.getIdMotorista())) {
						continua = false;
					}

					if (Statics.getVariaveis().getSmartphone().isBdvAutomatico()){
						continua = false;
					}
					// Both bounds are exclusive, so a value equal to either limit skips the
					// warning and logs in directly.
					if (horas > Statics.HORAS_INTERSTICIO_MIN && horas < Statics.HORAS_INTERSTICIO_MAX && !errorParse && continua) {
						entrou = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Atenção");
						String original = "Atenção! Seu último logout foi há %s%s%s%s"
								+ ", em %s.\n"
								+ "Isso indica que seu interstício foi menor que 11 horas. Deseja continuar mesmo assim?";

						// Builds the elapsed-time text. For example, horas 1 and minutos 0 gives
						// the padded hour plus " hora" with no " e ", while horas 0 and minutos 0
						// leaves the first three parts empty and shows "menos de um minuto".
						String mensagem =
								String.format(original,
										horas > 0 ? TrataInput.fixaDoisCaracters(horas) + (horas > 1 ? " horas" : " hora") : "",
										horas > 0 && minutos > 0 ? " e " : "",
										minutos > 0 ? TrataInput.fixaDoisCaracters(minutos) + " minutos" : "",
										(horas == 0 && minutos == 0 ? "menos de um minuto" : ""),
										ultimaData);

						builder.setMessage(mensagem);
						builder.setNeutralButton("Sim", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Confirming the warning does not log in directly; it goes through
								// the unlock password check first.
								solicitaSenha(dataString);
							}
						});
						builder.setNegativeButton("Cancelar", null);
						builder.show();
					}

			}

			// When the warning dialog is open, login waits for its "Sim" button, and "Cancelar"
			// ends the flow without logging in.
			if (!entrou){
				realizarLogin(dataString);
			}

			// This runs after realizarLogin returns. On the direct path, any swap driver set there
			// is cleared at once. When the warning is pending, it is cleared before the user
			// answers, and realizarLogin sets it later.
			Statics.setMotoristaWSTroca(null);

		}
	}

	/**
	 * With no unlock password on the vehicle, login proceeds immediately. A wrong entry shows a
	 * toast and opens a fresh prompt; "Cancelar" leaves without logging in.
	 */
	private void solicitaSenha(String dataString){
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_obs, null);

		EditText editSenha = (EditText) view.findViewById(R.id.editObs);
		editSenha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final String senhaVeiculo = Statics.getVariaveis().getVeiculo().getSenha_desbloqueio();

		if (senhaVeiculo != null && !senhaVeiculo.isEmpty()) {
			AlertDialog.Builder dialogIntersticioSenha = new AlertDialog.Builder(activity);

			dialogIntersticioSenha.setView(view);
			dialogIntersticioSenha.setTitle(activity.getString(R.string.mensagem_insira_senha));
			dialogIntersticioSenha.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String senha = editSenha.getText().toString();
					if (senha.equals(senhaVeiculo)) {
						realizarLogin(dataString);
					} else {
						Toast.makeText(dialogIntersticioSenha.getContext(), R.string.mensagem_senha_invalida, Toast.LENGTH_SHORT).show();
						solicitaSenha(dataString);
					}
				}
			});
			dialogIntersticioSenha.setNegativeButton("Cancelar", null);
			dialogIntersticioSenha.show();
		} else {
			realizarLogin(dataString);
		}
	}

	/**
	 * Routes the result. When offline, a next-day login shows an error and any other login builds
	 * a local driver record. When online, a successful reply leads either to the schedule screen
	 * or to a user confirmation dialog. Any other outcome shows the stored status code.
	 */
	private void realizarLogin(final String dataString){
		AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(activity);
		if (isOffline()){
			Log.i("Final", "Offline");
			
			if (tipoWS == Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo() ) {
			
				dialogAlerta.setTitle(R.string.erro);
				dialogAlerta.setMessage(R.string.mensagem_programacao_nao_encontrada);
				dialogAlerta.setNeutralButton(R.string.ok, null);
			
			} else {
					
				Sentry.captureMessage("Login offline");
				
				// Without a server reply, the typed id is used as both name and number of the
				// offline driver.
				BDVMotoristaWS motOffline = new BDVMotoristaWS();
				motOffline.setNome(Statics.getIdMotorista());
				motOffline.setNumero(Statics.getIdMotorista());
				motOffline.setData(dataString);
				Statics.setMotoristaWSTroca(motOffline);
				
				// A driver swap goes straight to the work screen. A first login marks the session
				// offline, records the login time and resets the machine state before confirming
				// the journey or asking for it.
				if (Statics.isNovoMotorista()){
					Statics.getVariaveis().getSmartphone().getListMotorista().add(motOffline);
					Statics.setMotoristaWSTroca(motOffline);
					carregaTelaTrabalho(activity);
				} else {
					Statics.getVariaveis().setLoginOffline(true);
					Statics.getVariaveis().getSmartphone().setDataLogin(dataString);
					Statics.getVariaveis().setEstadoMaquina(0);
					if (Statics.getVariaveis().getVeiculo().getRegime() != null){
						abreDialogConfirmacaoJornada(activity, false, false);
					} else {
						carregaTelaDigitarJornada(activity, false, motoristaNovo);
					}
					// A screen or dialog has already been opened, so nulling the builder prevents
					// the shared show call below from adding another dialog.
					dialogAlerta = null;
				}
				
			}
		} else {
			// isError is tested first, so after an exception the reply is never dereferenced.
			// Without an error and not offline, a reply was received, so resposta is non-null
			// here.
			if (!isError() && resposta.getMotorista() != null && resposta.getMotorista().getNome() != null) {

				Log.i("Final", "Normal");

				if (Statics.getVariaveis().isProximoDia()) {

					Statics.getVariaveis().setEstadoMaquina(0);
					abreTelaProgramacao(activity);
					Log.d(TAG, "CAIU AQUI");

					dialogAlerta = null;

				} else {
					Log.d(TAG, "CAIU AQUI ELSE");
					dialogAlerta.setTitle(R.string.label_confirmacao);
					dialogAlerta.setMessage("Usuário: " + resposta.getMotorista().getNome());
					dialogAlerta.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {

									// motoristaNovo is set only when no driver has been recorded
									// on this smartphone yet, and the check runs before the add
									// below.
									if (Statics.getVariaveis().getSmartphone().getListMotorista().size() == 0) {
										motoristaNovo = resposta.getMotorista();
									} else {
										motoristaNovo = null;
									}


									if (Statics.isNovoMotorista()) {

										Sentry.captureMessage("Troca de motorista");

										resposta.getMotorista().setData(dataString);
										Statics.getVariaveis().getSmartphone().getListMotorista().add(resposta.getMotorista());
										carregaTelaTrabalho(activity);


									} else {


										Sentry.captureMessage("Login de motorista");

										resposta.getMotorista().setData(dataString);

										Statics.getVariaveis().getSmartphone().getListMotorista().add(resposta.getMotorista());

										abreDialogConfirmacaoVeiculo(activity, motoristaNovo);

									}
								}
							});

					dialogAlerta.setNegativeButton("Cancelar", null);

				}

				// Set on both the next-day path and the confirmation path, before the user answers
				// the dialog.
				Statics.setMotoristaWSTroca(resposta.getMotorista());
			} else {
				Log.i("Final", "Erro: " + Statics.getVariaveis().getStatusCode());
				dialogAlerta.setTitle("Erro");
				dialogAlerta
						.setMessage("Erro: " + Statics.getVariaveis().getStatusCode());
				dialogAlerta.setNeutralButton("OK", null);
			}
		}
		
			if (dialogAlerta != null){
				try {
					dialogAlerta.show();
				}catch (Exception e){
					Log.w("WSPost", "" + e.getMessage());
				}
			}
	}

	/**
	 * Scans the smartphone's driver list without stopping early, so when a number appears more
	 * than once, the logout date of the last match is returned. Returns null for a null argument
	 * or no match.
	 */
	private String retornaDataUltimoLogin(String motorista){
		if (motorista != null) {
			BDVMotoristaWS ultimoMotorista = null;
			for (BDVMotoristaWS m : Statics.getVariaveis().getSmartphone().getListMotorista()) {
				if (m.getNumero().equals(motorista)) {
					ultimoMotorista = m;
				}
			}

			if (ultimoMotorista != null) {
				Log.d(TAG, "ultimoMotorista");
				Log.d(TAG, ultimoMotorista.toString());
				return ultimoMotorista.getDataLogout();
			}
		}
		return null;
	}

	private void abreTelaProgramacao(Activity activity){
		activity.startActivityForResult(new Intent(activity, Programacao.class), 0);
	}

	/**
	 * Non-cancelable, so the user must answer. "Sim" moves on to journey confirmation with the
	 * login date set. "Não" records the login time, keeps the pending driver in the shared state,
	 * saves, and starts WS_PLACA.
	 */
	private static void abreDialogConfirmacaoVeiculo(final Activity activity, final BDVMotoristaWS motoristaNovo){

		AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(activity);
		dialogAlerta.setTitle("Confirmação de veículo");
		dialogAlerta.setMessage("Veículo placa: " + Statics.getVariaveis().getVeiculo().getPlaca());
		dialogAlerta.setNeutralButton("Sim",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						Sentry.captureMessage("Confirmação de veículo");
						abreDialogConfirmacaoJornada(activity, false, true, motoristaNovo);
					}
				});
		dialogAlerta.setNegativeButton("Não",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Statics.getVariaveis().getSmartphone().setDataLogin(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC()
								.format(new Date(Calendar.getInstance().getTimeInMillis())));

						Statics.getVariaveis().setMotoristaNovo(motoristaNovo);
						Statics.getVariaveis().setEstadoMaquina(0);
						TrataInput.save(activity);
						(new WS_PLACA(activity)).execute();
					}
				});
		dialogAlerta.setCancelable(false);
		dialogAlerta.show();
	}

	public static void abreDialogConfirmacaoJornada(final Activity activity, final boolean finalizaActivityAtual, final boolean setaDataLogin){
		abreDialogConfirmacaoJornada(activity, finalizaActivityAtual, setaDataLogin, null);
	}

	/**
	 * The question shows the smartphone regime. "Sim" saves and opens the work screen, first
	 * stamping the login date, adopting a positive regime and adding the pending driver when
	 * setaDataLogin is true. "Não" opens journey entry.
	 */
	public static void abreDialogConfirmacaoJornada(final Activity activity, final boolean finalizaActivityAtual, final boolean setaDataLogin, final BDVMotoristaWS motoristaNovo){


		AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(activity);
		dialogAlerta.setTitle("Confirmação de jornada");
		dialogAlerta.setMessage("Jornada atual de " + Statics.getVariaveis().getSmartphone().getRegime() + " horas?");
		dialogAlerta.setNeutralButton("Sim",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {

						if (setaDataLogin) {

							Statics.getVariaveis().getSmartphone().setDataLogin(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC()
									.format(new Date(Calendar.getInstance().getTimeInMillis())));

							int regime = Statics.getVariaveis().getRegime();
							// A regime of 0 or less means none was parsed, so the smartphone keeps
							// its current value, such as the default set in doInBackground.
							if (regime > 0) {
								Statics.getVariaveis().getSmartphone().setRegime(regime);
							}

							if (motoristaNovo != null) {
								Statics.getVariaveis().getSmartphone().getListMotorista().add(motoristaNovo);
							}

							Statics.getVariaveis().setMotoristaNovo(null);

						}

						Statics.getVariaveis().setEstadoMaquina(0);
						TrataInput.save(activity);
						carregaTelaTrabalho(activity);
						// The current activity is finished only on request, and only if it is not
						// already finishing or destroyed.
						if (finalizaActivityAtual && !activity.isFinishing() && !activity.isDestroyed()){
							activity.finish();
						}
					}
				});
		dialogAlerta.setNegativeButton("Não",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						carregaTelaDigitarJornada(activity, finalizaActivityAtual, motoristaNovo);
					}
				});
		dialogAlerta.setCancelable(false);
		dialogAlerta.show();
	}

	/**
	 * Resets the regime to 0 and saves before opening the keypad screen, so the journey entered
	 * there starts from zero. The pending driver is stored for that screen to use.
	 */
	private static void carregaTelaDigitarJornada(Activity activity, boolean finalizaActivityAtual, final BDVMotoristaWS motoristaNovo){
		Statics.getVariaveis().getSmartphone().setRegime(0);
		TrataInput.save(activity);
		activity.startActivityForResult(new Intent(activity, Teclado.class), 0);
		Statics.getVariaveis().setMotoristaNovo(motoristaNovo);
		if (finalizaActivityAtual && !activity.isFinishing()){
			// isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices just check
			// isFinishing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!activity.isDestroyed()) {
					activity.finish();
				}
			} else {
				activity.finish();
			}
		}
	}

	/**
	 * Saves the shared state before leaving, so the work screen and any later restart see the
	 * login data.
	 */
	public static void carregaTelaTrabalho(Activity activity){

		TrataInput.save(activity);


		if (Statics.isNovoMotorista()){
			activity.startActivity(new Intent(activity, Trabalho.class));
		} else {
			activity.startActivity(new Intent(activity, Trabalho.class));
		}

		logUser(Statics.getIdMotorista());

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

	private static void logUser(String idMotorista){
	}
	
}
