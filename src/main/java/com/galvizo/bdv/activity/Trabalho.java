/*
 * Runs the driver's work screen: it checks the login, logout and meal state held in the shared
 * `Statics` variables, then builds the buttons for starting and ending the workday, opening and
 * closing service segments, and boarding or unboarding passengers. Boarding and unboarding swap
 * this activity's own layout to a numeric keypad instead of starting a new activity. Kilometre
 * readings go to the `Teclado` screen, with the reference km, the passenger and a refusal flag
 * parked in `Statics` beforehand; `finalizaKm` reads them back to decide what a km value means.
 * Most state changes are written out through `TrataInput.save`, and a local broadcast or
 * `onResume` re-runs the check and rebuild.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvizo.bdv.R;
import com.galvizo.bdv.alarm.AlarmPoolSistemaVerificaAppsInstalados;
import com.galvizo.bdv.alarm.Timers;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.ws.WS_LOGIN;
import com.galvizo.bdv.xml.BDVMotoristaWS;
import com.galvizo.bdv.xml.BDVPassageiroDataWS;
import com.galvizo.bdv.xml.BDVPassageiroWS;
import com.galvizo.bdv.xml.BDVTrechoPercorridoWS;
import com.galvizo.bdv.xml.TrechoDetalhesWS;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Some of its views exist only while a given layout is shown. The work buttons are bound after
 * `activity_trabalho` is set, and the keypad fields after `activity_teclado` is set, so each group
 * is valid only in its own mode.
 */
public class Trabalho extends Activity {

    /**
     * The action string is shared by the sender in `enviaBroadCast` and the filter registered in
     * `onStart`. Both sides must use the same value for the receiver to fire.
     */
    public static String MESSAGE = "broadcast.message.telabdv";
    public static String TAG = "Trabalho";

    /**
     * Holds the digits typed on the keypad layout. Listeners append to its text, and boarding and
     * unboarding read the number from it.
     */
    TextView textId;
    TextView textView1;
    /**
     * These keypad buttons are looked up again each time the keypad layout is shown, because
     * `setContentView` creates new view objects.
     */
    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    Button buttonClear, buttonOk, buttonRecusa, buttonBack;
    Button buttonFaltante, buttonRefeicao, buttonSemPassageiro;
    Button buttonTrabalho, buttonAtendimento, buttonAdicionarUsuario, buttonRemoverUsuario;
    Button buttonProgramacao, buttonMotorista, buttonMensagem, buttonGps;

    /**
     * Set to this activity in `onCreate`. Dialog builders and click listeners use it as their
     * context and as the target of `finish()` and `startActivityForResult`.
     */
    Activity activity;

    /**
     * True while the keypad layout is on screen. `carregaBotoesTrabalho` does nothing while it is
     * set, so a broadcast or `onResume` cannot replace the keypad under the user. The back button
     * and `abreTelaKm` clear it.
     */
    boolean embarcarUsuarioAberto = false;

    /**
     * Built in `onCreate`, registered in `onStart` and unregistered in `onStop`, so it only reacts
     * while the screen is visible.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Static so any component holding a `Context` can ask a visible work screen to re-check its
     * state. `LocalBroadcastManager` delivers the intent only inside this app process.
     */
    public static void enviaBroadCast(Context view) {
        Log.d(TAG, "enviaBroadCast");
        Intent intent = new Intent(MESSAGE);
        LocalBroadcastManager.getInstance(view).sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // `onCreate` always runs before `onStart`, so the receiver object already exists when it
        // is registered here.
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver),
                new IntentFilter(MESSAGE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the same instance registered in `onStart`, keeping the two calls paired
        // across each start and stop cycle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * No layout is set here. The screen content appears only when `onResume` or the receiver
     * passes `verificaSmartphone` and calls `carregaBotoesTrabalho`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("Trabalho","On Create .....");

        super.onCreate(savedInstanceState);

        Sentry.captureMessage("carregaTelaTrabalho");

        activity = this;

        Statics.log(getClass().getSimpleName());

        // Starts with the driver-change flag off. `abreTelaMotorista` turns it on just before
        // opening `Login`.
        Statics.setNovoMotorista(false);

        // The class name is logged a second time here. Any exception is printed and ignored, so
        // `onCreate` still goes on to build the receiver.
        try {
            Statics.log(getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each broadcast repeats the same check-then-build sequence that `onResume` runs.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Recebeu onReceive");

                if(verificaSmartphone()) {
                    carregaBotoesTrabalho();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the km entry screen with request code 0. It is used for the driver's starting km, for
     * a passenger's km after `abreTelaKm`, and for the km that follows the closing observation.
     */
    private void carregaTelaTeclado (){
        Intent intent = new Intent(activity,Teclado.class);
        activity.startActivityForResult(intent,0);
    }

    @Override
    public void onResume() {
        Log.i("Trabalho","On Resume .....");
        super.onResume();

        // The buttons are rebuilt only when the state check returns true; any other outcome has
        // already finished this screen or opened another one.
        if(verificaSmartphone()) {
            carregaBotoesTrabalho();
        }
    }

    /**
     * Returns true only when the caller should build the work buttons: when this call is within
     * 500 ms of the previous check, or when the loose-passenger count is negative. Every other
     * path finishes the activity, opens another screen or hits the catch, and returns false.
     */
    private boolean verificaSmartphone() {

        Log.d(TAG, "verificaSmartphone Trabalho");

        try{
            long agora = System.currentTimeMillis();

            // This guard keeps close calls from `onResume` and the receiver from running the
            // checks twice. The timestamp lives in `Statics`, so both callers share it. Example:
            // with a stored check at 1000 ms, a call at 1400 ms satisfies 1400 <= 1500 and returns
            // true without updating the stamp. A call at 1600 ms stores 1600 and goes on.
            if(agora<=Statics.getVariaveis().getDataUltimaVerificacao()+500L){
                Log.d(TAG, "Não vou verificar pois recebi muito rapido...");
                return true;
            } else {
                Log.d(TAG, "verificaSmartphone Trabalho OK...");
                Statics.getVariaveis().setDataUltimaVerificacao(agora);
            }

            // With neither a login nor a logout recorded, there is no workday to show, so the
            // screen closes.
            if((Statics.getVariaveis().getSmartphone().getDataLogout()==null || Statics.getVariaveis().getSmartphone().getDataLogout().isEmpty())
                    && (Statics.getVariaveis().getSmartphone().getDataLogin()==null || Statics.getVariaveis().getSmartphone().getDataLogin().isEmpty())){
                Log.d(TAG,"Encontrou LOGIN e LOGOUT null. Vou finalizar");
                activity.finish();
                return false;
            } else if(Statics.getVariaveis().getSmartphone().getDataLogout()!=null &&
                    !Statics.getVariaveis().getSmartphone().getDataLogout().isEmpty()){
                Log.d(TAG, String.format("Enviando dados pois getDataLogout é valida: %s",
                        Statics.getVariaveis().getSmartphone().getDataLogout()));

                // A recorded logout means the day is over. The data-sending screen is opened, this
                // one finishes, and the method falls through to return false.
                Intent intent = new Intent(activity,Envio.class);
                startActivityForResult(intent,0);
                activity.finish();
            } else if(Statics.getVariaveis()==null||Statics.getVariaveis().getSmartphone()==null||Statics.getVariaveis().getSmartphone().getDataLogin()==null){
                Log.d(TAG,"Erro ao carregar tela pois dataLogin eh null");
                activity.finish();
                return false;
            } else {
                // The first ten characters of the login timestamp serve as the working-day key. A
                // shorter string throws here, and the catch below turns that into a false result.
                String value = Statics.getVariaveis().getSmartphone().getDataLogin().substring(0, 10);
                Statics.setData(value) ;
                Log.i(Statics.LOG, "Tela trabalho OK -- Data:"+value);

                // `finish()` only schedules the close, so the meal, km and next-day checks below
                // still run during this call.
                if (Statics.getVariaveis().getDatasExecutadas().contains(value)){
                    Log.d(TAG,"Encontrou LOGIN já executada. Vou finalizar");
                    activity.finish();
                }

                // A first meal started but not ended sends the driver back to the meal screen.
                if ((Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio()!=null && !Statics.getVariaveis().getSmartphone().getDataRefeicaoInicio().isEmpty()) &&
                        (Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal()==null || Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal().isEmpty())){
                    Intent intent = new Intent(activity, Refeicao.class);
                    startActivityForResult(intent, 0);
                }

                // The same rule applies to the second meal. When both are open, two `Refeicao`
                // screens are started, one after the other.
                if ((Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio()!=null && !Statics.getVariaveis().getSmartphone().getDataRefeicao2Inicio().isEmpty()) &&
                        (Statics.getVariaveis().getSmartphone().getDataRefeicao2Final()==null || Statics.getVariaveis().getSmartphone().getDataRefeicao2Final().isEmpty())){
                    Intent intent = new Intent(activity, Refeicao.class);
                    startActivityForResult(intent, 0);
                }

                // A starting km of -1 means none has been entered yet. `finalizaKm` stores the
                // first km typed while it is -1.
                if (Statics.getVariaveis().getSmartphone().getKm_inicio_motorista()==-1) {
                    carregaTelaTeclado();
                }

                // Only a negative loose-passenger count lets the normal screen load. A count of
                // zero or more goes to the observation dialog, which continues the day-closing
                // flow.
                if(Statics.getVariaveis().isProximoDia()){
                    activity.finish();
                } else if(Statics.getVariaveis().getSmartphone().getNumero_passageiros_avulsos()<0) {
                    return true;
                } else{
                    abreDialogObs();
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Erro ao carregar TelaTrabalho");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilding with `setContentView` replaces every view, so the buttons must be looked up again
     * and `carregaAcoesTrabalho` must rebind all listeners.
     */
    private void carregaBotoesTrabalho() {

        if (!isEmbarcarUsuarioAberto()) {
            Log.d(TAG, "isEmbarcarUsuarioAberto");

            setContentView(R.layout.activity_trabalho);

            buttonTrabalho = (Button) findViewById(R.id.buttonTrabalho);
            buttonAtendimento = (Button) findViewById(R.id.buttonAtendimento);

            buttonAdicionarUsuario = (Button) findViewById(R.id.buttonAdicionarUsuario);
            buttonRemoverUsuario = (Button) findViewById(R.id.buttonRemoverUsuario);
            buttonRefeicao = (Button) findViewById(R.id.buttonRefeicao);
            buttonMensagem = (Button) findViewById(R.id.buttonMensagem);

            buttonProgramacao = (Button) findViewById(R.id.buttonProgramacao);
            // New trechos are flagged by switching the schedule button to the red style. Since the
            // layout is reinflated on each rebuild, the button returns to its layout default once
            // the flag is off.
            if (Statics.getVariaveis()!=null && Statics.getVariaveis().isNovosTrechos()) {
                buttonProgramacao.setBackgroundResource(R.drawable.btn_style_red);
            }
            buttonGps = (Button) findViewById(R.id.buttonGps);

            buttonMotorista = (Button) findViewById(R.id.buttonMotorista);

            carregaAcoesTrabalho();

            // The timers are loaded again on every rebuild, that is, after each successful state
            // check.
            Timers.CarregaTimers();

        }
    }

    private void carregaAcoesTrabalho () {
        // One button both starts and ends the workday. An empty or missing `dataInicio` means the
        // day has not started.
        buttonTrabalho.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // VERIFICA SE EH PARA INICIAR OU FINALIZAR

                if(Statics.getVariaveis().getSmartphone()==null || Statics.getVariaveis().getSmartphone().getDataInicio()==null || Statics.getVariaveis().getSmartphone().getDataInicio().isEmpty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.label_confirma_inicio);

                    builder.setNeutralButton(R.string.sim,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the start time, then rebuilds the screen.
                            // `validaEstadosBotoes` then relabels this button as "finish" and
                            // enables the segment and meal buttons.
                            String dataStr = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis()));
                            Statics.getVariaveis().getSmartphone().setDataInicio(dataStr);

                            carregaBotoesTrabalho();
                        }
                    });
                    builder.setNegativeButton(R.string.nao, null);
                    builder.show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.label_confirma_finalizacao_trabalho);

                    builder.setNeutralButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("FIM", "SIM");

                            // Ending the day first goes through `verificaPernoite`, which refuses
                            // while the first meal has no end time.
                            verificaPernoite();
                        }
                    });
                    builder.setNegativeButton(R.string.nao, null);
                    builder.show();
                }
            }
        });

        buttonRefeicao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Intent intent = new Intent(activity, Refeicao.class);
                startActivityForResult(intent, 0);
            }
        });

        buttonAdicionarUsuario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the keypad in boarding mode. The remove button below opens it in
                // unboarding mode. Neither closes the segment.
                abreTelaTecladoUsuarioLogin(Trabalho.this, true, false);
            }
        });

        buttonRemoverUsuario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abreTelaTecladoUsuarioLogin(Trabalho.this, false, false);
            }
        });

        buttonProgramacao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, Programacao.class);
                startActivityForResult(intent, 0);
            }
        });

        buttonGps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Programacao.abreUriGps(Trabalho.this);
            }
        });

        // Toggles the service segment. If the last trecho has no arrival date it is still open, so
        // a confirmation to finish it is shown. Otherwise a new trecho is appended and the
        // schedule-number picker is shown.
        buttonAtendimento.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Taken at the click. When finishing, this same timestamp becomes the arrival
                // date, even if the driver confirms later.
                String dataStr = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis()));

                boolean finalizar = false;

                if (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size()>0) {
                    // Only the last trecho in the list counts as the current segment.
                    BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size()-1);
                    if (trecho.getDataChegada()==null || trecho.getDataChegada().isEmpty()) {
                        finalizar = true;
                    }
                }

                if (!finalizar) {
                    BDVTrechoPercorridoWS trecho = new BDVTrechoPercorridoWS();
                    trecho.setDataInicio(dataStr);

                    List<TrechoDetalhesWS> listTrecho = Statics.getVariaveis().getListTrechoDetalhesWS();

                    // The trecho is added before the picker opens, because the picker writes its
                    // number into the last list entry. Cancelling the picker removes it again.
                    Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().add(trecho);
                    Log.i("Atendimento", "Atendimento iniciado: " + trecho);
                    abreDialogSelecaoNumeroProgramacao(listTrecho, activity, trecho);
                } else {
                    abreDialogConfirmacaoFinalizar(dataStr);
                }

                Log.i("Atendimentos", "Total: " + Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size());

                // Runs before the driver picks a number, so the buttons already show an open
                // segment while the picker is up. This call also saves the state.
                validaEstadosBotoes();
            }
        });

        // Closes the current driver record with a logout time, saves it, keeps it in `Statics` as
        // the record being swapped out, and then opens `Login` for a new driver.
        buttonMotorista.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String dataStr = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(Calendar.getInstance().getTimeInMillis()));

                BDVMotoristaWS motoristaAberto = Statics.getVariaveis().getSmartphone().retornaUltimoMotorista(Statics.getIdMotorista());

                // When no open record is found, nothing is closed, but the login screen still
                // opens.
                if (motoristaAberto!=null) {
                    Statics.setDataLogout(dataStr);
                    motoristaAberto.setDataLogout(dataStr);

                    TrataInput.save(activity);

                    Statics.setMotoristaWSTroca(motoristaAberto);
                    Log.d(TAG, "SETOU E SAIU");
                }

                validaEstadosBotoes();

                abreTelaMotorista(Trabalho.this);
            }
        });

        // Sets the initial enabled state and labels right after the listeners are wired.
        validaEstadosBotoes();
    }

    /**
     * On "yes" the segment closes only when every boarded passenger has left. With no passengers,
     * the driver is offered a combined board-and-finish entry. With passengers still aboard, the
     * driver is offered the unboarding keypad. In both of those cases the arrival date is not set.
     */
    private void abreDialogConfirmacaoFinalizar(final String dataStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_confirmacao);
        builder.setMessage(R.string.label_confirma_finalizacao_atendimento);

        builder.setNeutralButton(R.string.sim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Statics.setMotoristaWSTroca(null);

                // The list is not empty here, because this dialog is reached only when the last
                // trecho was found open.
                BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1);

                if (trecho.getListPassageiro().size() == 0) {
                    abreDialogSemUsuarios(Trabalho.this);

                } else if (verificaUsuariosEmbarcados()){
                    abreDialogUsuariosEmbarcados(Trabalho.this);

                } else {
                    Log.i("Atendimento", "Atendimento finalizado: " + trecho);
                    trecho.setDataChegada(dataStr);
                }

                validaEstadosBotoes();
            }
        });
        builder.setNegativeButton(R.string.nao, null);
        builder.show();
    }

    /**
     * Shows a choice of schedule numbers for the new segment. The first item is always the "no
     * number" label, followed by each distinct `numeroProgramacao` in list order. Example: details
     * with 123, 456, 123 give the items [label, 123, 456].
     */
    private void abreDialogSelecaoNumeroProgramacao(final List<TrechoDetalhesWS> listTrecho, final Activity activity, final BDVTrechoPercorridoWS novoTrecho) {

        Log.i("abreDialog", "abreDialogSelecaoNumeroProgramacao");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.dialog_selecione_numero_programacao));

        final List<String> listProgramacao = new ArrayList<>();

        listProgramacao.add(getString(R.string.texto_atendimento_sem_numero));

        if (listTrecho!=null) {
            for (TrechoDetalhesWS trecho : listTrecho) {
                if (!listProgramacao.contains(trecho.getNumeroProgramacao())) {
                    listProgramacao.add(trecho.getNumeroProgramacao());
                }
            }
        }

        // The item index maps directly into `listProgramacao`. Picking the label stores the
        // `codigo_atendimento_sem_numero` code instead of the label text.
        builder.setItems(listProgramacao.toArray(new String[listProgramacao.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i>-1) {
                    String value = listProgramacao.get(i);
                    Log.i("abreDialog", "Selecionado " + value);
                    // Writes to the last trecho, which is the `novoTrecho` appended just before
                    // this dialog opened.
                    Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1).setNumeroProgramacao(value.equals(getString(R.string.texto_atendimento_sem_numero)) ? getString(R.string.codigo_atendimento_sem_numero) : value);
                }
            }
        });

        // Cancel removes the provisional segment, so a segment never stays in the list without a
        // chosen number.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeUltimoAtendimento(novoTrecho);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                removeUltimoAtendimento(novoTrecho);
            }
        });
        // Not cancelable, so back presses and outside taps do not close the dialog. Choosing an
        // item or pressing Cancel is the way out.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * `List.remove(Object)` removes the first entry equal to the given trecho. It then refreshes
     * the buttons, which also saves the state.
     */
    private void removeUltimoAtendimento(final BDVTrechoPercorridoWS novoTrecho) {
        Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().remove(novoTrecho);
        Log.i("abreDialog", "Removendo ultimo atendimento...");
        validaEstadosBotoes();
        Log.i("abreDialog", "Atendimentos: " + Statics.getVariaveis().getSmartphone().getListTrechoPercorrido());
    }

    private void abreTelaMotorista(Activity activity) {
        Log.d(TAG, "abreTelaMotorista");
        // The flag is set before `Login` starts so that the login flow is treated as a driver
        // change.
        Statics.setNovoMotorista(true);

        Intent intent = new Intent(activity, Login.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Asked when a segment is being finished with passengers still aboard. "Yes" opens the keypad
     * in unboarding mode.
     */
    private void abreDialogUsuariosEmbarcados(final Activity activity) {

        Log.i("abreDialog", "abreDialogUsuariosEmbarcados");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_aviso_usuarios_embarcados);

        builder.setNeutralButton(R.string.sim,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                abreTelaTecladoUsuarioLogin(Trabalho.this, false, false);
            }
        });
        builder.setNegativeButton(R.string.nao, null);
        builder.show();
    }

    /**
     * Asked when a segment is being finished with no passengers. "Yes" opens the keypad to board
     * and finish at once, so the recorded entry also gets an exit and the trecho gets its arrival
     * date.
     */
    private void abreDialogSemUsuarios(final Activity activity) {

        Log.i("abreDialog", "abreDialogUsuariosEmbarcados");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_sem_usuarios_cadastrados);
        builder.setNeutralButton(R.string.sim,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                abreTelaTecladoUsuarioLogin(activity, true, true);
            }
        });
        builder.setNegativeButton(R.string.nao, null);
        builder.show();
    }

    /**
     * Switches this activity's layout to the keypad instead of starting a new screen. The flag is
     * set first, so a broadcast arriving meanwhile cannot rebuild the work layout over it.
     */
    private void abreTelaTecladoUsuarioLogin(Activity activity, boolean embarcarPassageiro, boolean finalizaAtendimento) {
        setEmbarcarUsuarioAberto(true);
        activity.setContentView(R.layout.activity_teclado);

        carregaBotoesAdicionarUsuarioTecladoNumerico(embarcarPassageiro);
        carregaAcoesTeclado(embarcarPassageiro, finalizaAtendimento);

        verificaBotoesTeclado();
    }

    /**
     * Ending the day requires the first meal to have an end time; otherwise only an error is
     * shown. If it does, the driver is asked about an overnight stay, and both answers continue to
     * the loose-passenger question.
     */
    private void verificaPernoite(){

        if(Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal()==null ||
                Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.erro);
            builder.setMessage(R.string.mensagem_refeicao_nao_cadastrada);
            builder.setNeutralButton(R.string.ok, null);
            builder.show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dialog_pergunta_houve_pernoite);

            builder.setNeutralButton(R.string.sim, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setPernoitePerguntaPassageirosAvulsos(true);
                }
            });

            builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setPernoitePerguntaPassageirosAvulsos(false);
                }
            });
            builder.show();
        }
    }

    /**
     * Stores the overnight answer and runs the installed-apps check before asking about loose
     * passengers.
     */
    private void setPernoitePerguntaPassageirosAvulsos(boolean pernoite){

        Log.i(Statics.LOG, "Finalizando Trabalho");

        AlarmPoolSistemaVerificaAppsInstalados.verifyApps(this);

        Statics.getVariaveis().getSmartphone().setPernoite(pernoite);

        dialogPassageirosAvulsos();
    }

    /**
     * Not cancelable, so the driver must answer. "Yes" marks the count and opens km entry; "no"
     * goes straight to the closing observation.
     */
    private void dialogPassageirosAvulsos(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_pergunta_passageiros_avulsos);

        builder.setNeutralButton(R.string.sim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // -2: motorista informou que houve passageiros avulsos

                Statics.getVariaveis().getSmartphone().setNumero_passageiros_avulsos(-2);

                carregaTelaTeclado();
            }

        });

        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                abreDialogObs();
            }
        })
        .setCancelable(false);
        builder.show();
    }

    /**
     * Uses the default observation title for the day-closing flow: no passenger record, and
     * finalization afterwards.
     */
    private void abreDialogObs () {
        abreDialogObs(null, false, false, false );
    }

    /**
     * Has two modes. With `semPassageiros` false, the text typed (possibly empty) becomes the
     * day's observation and km entry follows. With it true, a non-empty text records a "no
     * passenger" entry carrying that observation, and an empty text just closes the dialog.
     */
    private void abreDialogObs (Integer intTitle, final boolean semPassageiros, final boolean embarcarPassageiro, final boolean finalizaAtendimento) {

        if(intTitle==null) {
            intTitle = R.string.title_obs;
        }

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_obs, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(promptsView)
                .setTitle(getString(intTitle))
                .setPositiveButton(R.string.ok, null)
                .create();

        try {

            dialog.show();

            // The OK listener is replaced after `show()`, because `getButton` returns a button
            // only once the dialog is shown. Replacing it also stops the automatic dismiss, so
            // `dismiss()` below is called explicitly.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    EditText editObs = (EditText) promptsView.findViewById(R.id.editObs);

                    if (semPassageiros && !editObs.getText().toString().equals("")) {
                        efetuaEmbarqueDesembarqueUsuario(getString(R.string.codigo_passageiro_sem_passageiro), embarcarPassageiro, finalizaAtendimento, editObs.getText().toString());

                    } else if (!semPassageiros) {
                        // `getText().toString()` is never null, so once this runs `finalizaKm`
                        // sees a non-null observation and treats the next km as the final one.
                        Statics.getVariaveis().getSmartphone().setObs(editObs.getText().toString());
                        finaliza();
                    }

                    dialog.dismiss();
                }

            });

        } catch (Exception ex){
            // A failure to show or wire the dialog is only logged; no observation is stored.
            Log.w(TAG, "mostraDialogJustificativaAusencia "+ex.getMessage());
        }
    }

    /**
     * Opens km entry for the final kilometre reading, which `finalizaKm` stores because the
     * observation is now set.
     */
    private void finaliza(){
        carregaTelaTeclado();
    }

    /**
     * Saves the state, then sets enabled states and labels from it. Before the day starts, only
     * the workday button is usable. After it starts, the segment button is always enabled, and the
     * other buttons depend on meals, the open segment and passengers aboard.
     */
    private void validaEstadosBotoes() {
        Resources resource = getResources();

        TrataInput.save(activity);

        Log.i("Trabalho", "Verificando botoes");
        Log.i("Trabalho", "Tipo SEM TRECHOS");
        buttonTrabalho.setEnabled(true);
        if (Statics.getVariaveis()!=null && Statics.getVariaveis().getSmartphone()==null || Statics.getVariaveis().getSmartphone().getDataInicio()==null || Statics.getVariaveis().getSmartphone().getDataInicio().isEmpty()) {
            buttonAtendimento.setEnabled(false);
            buttonRefeicao.setEnabled(false);
            buttonAdicionarUsuario.setEnabled(false);
            buttonRemoverUsuario.setEnabled(false);

        } else {
            buttonTrabalho.setText(R.string.botao_finaliza_trabalho);

            // A segment is open when the list is non-empty and the last trecho's arrival date is
            // null or empty.
            boolean atendimentoAberto = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() > 0 &&
                    (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1).getDataChegada() == null ||
                            Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1).getDataChegada().isEmpty());

            String refeicaoFinal;

            // Regimes at or above `JORNADA_DUAS_REFEICOES` check the second meal's end. Lower
            // regimes check the first. Once the checked meal has an end time, the meal button is
            // disabled.
            if (Statics.getVariaveis().getSmartphone().getRegime() >= Statics.JORNADA_DUAS_REFEICOES) {
                refeicaoFinal = Statics.getVariaveis().getSmartphone().getDataRefeicao2Final();
            } else {
                refeicaoFinal = Statics.getVariaveis().getSmartphone().getDataRefeicaoFinal();
            }

            if (refeicaoFinal!=null && !refeicaoFinal.isEmpty()) {
                buttonRefeicao.setEnabled(false);
            } else {
                buttonRefeicao.setEnabled(true);
            }

            buttonAtendimento.setEnabled(true);

            // While a segment is open, the day cannot be ended, and the board button shows how
            // many passengers are currently aboard.
            if (atendimentoAberto) {
                buttonTrabalho.setEnabled(false);

                buttonAdicionarUsuario.setText(String.format(resource.getString(R.string.button_embarcar_usuario), getQuantidadeUsuariosEmbarcados()));
                buttonAdicionarUsuario.setEnabled(true);
                buttonAtendimento.setText(R.string.button_finaliza_atendimento);
            } else {
                buttonAdicionarUsuario.setText(String.format(resource.getString(R.string.button_embarcar_usuario), 0));
                buttonAdicionarUsuario.setEnabled(false);
                buttonAtendimento.setText(R.string.button_inicializa_atendimento);
            }

            // Removing is allowed only while more entries than exits exist in the last trecho.
            boolean botaoRemoverUsuarioAtivo = verificaUsuariosEmbarcados();
            buttonRemoverUsuario.setEnabled(botaoRemoverUsuarioAtivo);
        }

        // The listener is attached only when messages exist. It saves before opening the message
        // screen.
        if (Statics.getVariaveis().getListMensagem() != null && Statics.getVariaveis().getListMensagem().size() > 0) {
            buttonMensagem.setEnabled(true);
            buttonMensagem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    TrataInput.save(activity);

                    Intent intent = new Intent(activity, Mensagens.class);
                    startActivityForResult(intent, 0);

                }
            });
        } else {
            buttonMensagem.setEnabled(false);
        }
    }

    /**
     * Counts entries and exits in the last trecho and returns the difference, floored at 0.
     * Example: 3 entries and 1 exit give 2. One entry plus two exits, one of them an exit-only
     * refusal record, gives -1, which is returned as 0. An empty trecho list gives 0.
     */
    private int getQuantidadeUsuariosEmbarcados() {
        int quantidade = 0;

        int entrada = 0;
        int saida = 0;
        int diferenca = 0;

        if (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() > 0) {
            BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1);

            Log.i("ValidacaoBotoes", "Testando atendimento " + trecho);

            for (BDVPassageiroWS passageiro : trecho.getListPassageiro()) {
                Log.d(TAG,passageiro.toString());
                if (passageiro.getEntrada() != null) {
                    entrada++;
                }
                if (passageiro.getSaida() != null) {
                    saida++;
                }
            }
        }

        diferenca = entrada - saida;

        if (diferenca >= 0) {
            quantidade = diferenca;
        } else {
            quantidade = 0;
        }

        return quantidade;
    }

    /**
     * Uses the same counting as `getQuantidadeUsuariosEmbarcados`, but returns true only when
     * entries outnumber exits. Example: 2 entries and 2 exits give false. 3 entries and 2 exits
     * give true.
     */
    private boolean verificaUsuariosEmbarcados() {
        boolean encontrouEmbarcados = false;

        int embarcados = 0;
        int desembarcados = 0;

        if (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() > 0) {
            BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1);

            Log.i("ValidacaoBotoes", "Testando atendimento " + trecho);

            for (BDVPassageiroWS passageiro : trecho.getListPassageiro()) {

                if (passageiro.getEntrada() != null) {
                    embarcados++;
                }
                if (passageiro.getSaida() != null) {
                    desembarcados++;
                }
            }
        }

        Log.i("ValidacaoBotoes", "Embarcados: " + embarcados + " Desembarcados: " + desembarcados);

        if (embarcados > desembarcados) {
            encontrouEmbarcados = true;
        }

        return encontrouEmbarcados;
    }

    /**
     * Must run after `activity_teclado` has been set as the content view, or these lookups find no
     * views.
     */
    private void carregaBotoesAdicionarUsuarioTecladoNumerico(Boolean embarque) {

        textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setText(R.string.label_indentifique_o_usuario);
        textId = (TextView) findViewById(R.id.textID);

        button0 = (Button) findViewById(R.id.button0);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);
        button5 = (Button) findViewById(R.id.button5);
        button6 = (Button) findViewById(R.id.button6);
        button7 = (Button) findViewById(R.id.button7);
        button8 = (Button) findViewById(R.id.button8);
        button9 = (Button) findViewById(R.id.button9);

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonClear = (Button) findViewById(R.id.buttonClear);

        buttonRecusa = (Button) findViewById(R.id.buttonRecusa);
        buttonRecusa.setText(R.string.label_recusa);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonFaltante = (Button) findViewById(R.id.buttonFaltante);
        buttonSemPassageiro = (Button) findViewById(R.id.buttonSemPassageiro);

        verificaBotoesTeclado();
    }

    /**
     * Wires the keypad for one mode. `embarque` chooses boarding or unboarding, and
     * `finalizaAtendimento` also closes the segment on boarding. Each digit press appends to
     * `textId` and re-evaluates the Clear and OK buttons.
     */
    private void carregaAcoesTeclado(final boolean embarque, final boolean finalizaAtendimento) {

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

        buttonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                textId.setText("");
                verificaBotoesTeclado();
            }
        });

        // A refusal is recorded with an empty number, which `verificaRecusa` treats as a refusal
        // code.
        buttonRecusa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.label_confirmacao);
                builder.setMessage(R.string.label_usuario_negou_digitar);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        efetuaEmbarqueDesembarqueUsuario("", embarque, finalizaAtendimento);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        // Records the "missing passenger" code. `verificaRecusa` also treats it as a refusal.
        buttonFaltante.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.label_confirmacao);
                builder.setMessage(R.string.dialog_passageiro_faltante);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        efetuaEmbarqueDesembarqueUsuario(getString(R.string.codigo_passageiro_faltante), embarque,finalizaAtendimento );
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        buttonSemPassageiro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.label_confirmacao);
                builder.setMessage(R.string.dialog_passageiro_sem_passageiro);

                // When boarding, a "no passenger" entry needs an observation first, so the
                // observation dialog runs in its passenger mode. When unboarding, the code is
                // recorded at once.
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(embarque) {
                            abreDialogObs(R.string.title_obs_passageiro, true, embarque, finalizaAtendimento);
                        } else {
                            efetuaEmbarqueDesembarqueUsuario(getString(R.string.codigo_passageiro_sem_passageiro), embarque, finalizaAtendimento);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // Empty input only shows an error. The number is read again when the confirmation
                // is clicked, so it reflects the text at that moment.
                if (textId.getText().toString().equals("")) {
                    builder.setTitle("Erro");
                    builder.setMessage("Usuário inválido");
                    builder.setNeutralButton("OK", null);
                    builder.show();

                } else {
                    builder.setTitle("Confirmação");
                    builder.setMessage("Usuário: " + textId.getText().toString());
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String numero = textId.getText().toString();
                            efetuaEmbarqueDesembarqueUsuario(numero, embarque, finalizaAtendimento);
                        }
                    });
                    builder.setNegativeButton("Cancelar", null);
                    builder.show();
                }
                verificaBotoesTeclado();
            }
        });

        // The flag must be cleared first, because `carregaBotoesTrabalho` does nothing while it is
        // set.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEmbarcarUsuarioAberto(false);
                setContentView(R.layout.activity_trabalho);
                carregaBotoesTrabalho();
            }
        });

    }

    private void efetuaEmbarqueDesembarqueUsuario(String numero, boolean embarque, boolean finalizaAtendimento) {
        efetuaEmbarqueDesembarqueUsuario(numero, embarque, finalizaAtendimento, null);
    }

    /**
     * Boarding always builds a new passenger with an entry at the current time and then opens km
     * entry. Unboarding looks for a matching passenger still aboard in the last trecho. For
     * refusal codes it closes the only passenger aboard, or adds an exit-only record.
     */
    private void efetuaEmbarqueDesembarqueUsuario(String numero, boolean embarque, boolean finalizaAtendimento, String obs) {

        String dataStr = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(Calendar.getInstance().getTimeInMillis()));

        try {
            Map<String, String> map = new HashMap<>();
            map.put("EMBARQUE", "" + embarque);

            // Logging is wrapped so that a logging failure never blocks the boarding or
            // unboarding.
            Statics.log("Embarque", map);
        } catch (Exception e) {
        }

        if (embarque) {
            BDVPassageiroWS passageiro = new BDVPassageiroWS();
            passageiro.setNumero(numero);
            BDVPassageiroDataWS data = new BDVPassageiroDataWS();
            data.setData(dataStr);
            passageiro.setEntrada(data);

            if (obs!=null) {
                passageiro.setObservacao(obs);
            }

            // In board-and-finish mode, the same time object is given as both entry and exit. The
            // trecho's arrival date is set below.
            if (finalizaAtendimento){
                passageiro.setSaida(data);
            }

            // Without any trecho, a warning is shown, but the passenger is still passed to km
            // entry below.
            if (Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() > 0) {
                BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1);
                trecho.getListPassageiro().add(passageiro);

                if (finalizaAtendimento){
                    trecho.setDataChegada(dataStr);
                }

                Log.i("Usuarios", "Contado de Usuarios: " + trecho.getListPassageiro().size());
                for (BDVPassageiroWS passageiroF : trecho.getListPassageiro()) {
                    Log.i("Usuarios", "" + passageiroF.getNumero());
                }
            } else {
                Toast.makeText(this, R.string.mensagem_atendimento_invalido, Toast.LENGTH_SHORT).show();
            }

            // A reference km of -1 is passed. Refusal codes also mark the km step as a refusal.
            abreTelaKm(activity, -1, passageiro, verificaRecusa(numero));


        } else {
            BDVTrechoPercorridoWS trecho = Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().get(Statics.getVariaveis().getSmartphone().getListTrechoPercorrido().size() - 1);
            boolean achou = false;
            List<BDVPassageiroWS> listPassageirosEmbarcados = new ArrayList<>();

            // Refusal codes are never matched by number. For them the loop only collects the
            // passengers aboard, for the exit-only handling below.
                for (BDVPassageiroWS passageiro : trecho.getListPassageiro()) {
                    // Collects passengers aboard, meaning those with an entry and no exit, for the
                    // refusal handling below.
                    if (passageiro.getEntrada() != null && passageiro.getSaida() == null) {
                        listPassageirosEmbarcados.add(passageiro);
                    }

                    // A real number matches the first passenger with that number who has no exit
                    // yet. The exit time is set, and km entry opens with that passenger's entry km
                    // as the reference.
                    if (!verificaRecusa(numero) && numero.equals(passageiro.getNumero()) && passageiro.getSaida() == null) {
                        BDVPassageiroDataWS data = new BDVPassageiroDataWS();
                        data.setData(dataStr);
                        passageiro.setSaida(data);
                        achou = true;

                        abreTelaKm(activity, passageiro.getEntrada().getKm(), passageiro, verificaRecusa(numero));
                        break;
                    }
                }
            if (verificaRecusa(numero) && !achou) {
                BDVPassageiroWS passageiro;

                // With exactly one passenger aboard, a refusal code closes that passenger. With
                // zero or several aboard, an anonymous record with only an exit is added. Example:
                // with two aboard, the new record counts as one exit, leaving one shown as aboard.
                if (listPassageirosEmbarcados.size() == 1) {
                    passageiro = listPassageirosEmbarcados.get(0);
                    BDVPassageiroDataWS data = new BDVPassageiroDataWS();
                    data.setData(dataStr);
                    passageiro.setSaida(data);
                } else {
                    passageiro = new BDVPassageiroWS();
                    BDVPassageiroDataWS data = new BDVPassageiroDataWS();
                    data.setData(dataStr);
                    passageiro.setSaida(data);

                    trecho.getListPassageiro().add(passageiro);
                }

                // An exit-only record has no entry km, so 0 is passed as the reference.
                abreTelaKm(activity, passageiro.getEntrada() != null ? passageiro.getEntrada().getKm() : 0, passageiro, true);

            } else if (!achou) {
                Toast.makeText(activity, R.string.mensagem_usuario_nao_encontrado, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The refusal codes are the empty string and the faltante and sem-passageiro codes. The codes
     * are read from string resources, so each comparison uses the current resource values.
     */
    private boolean verificaRecusa(String numero) {
        boolean recusa = false;

        if (numero.equals("") ||
                numero.equals(getString(R.string.codigo_passageiro_faltante)) ||
                numero.equals(getString(R.string.codigo_passageiro_sem_passageiro))) {

            recusa = true;
        }
        return recusa;
    }

    /**
     * Stores km, passenger and refusal flag in `Statics`, as `abreTelaKm` does, but continues with
     * the confirmation logic in `finalizar` instead of the km screen.
     */
    private void finalizarAcao(int km, BDVPassageiroWS passageiro, boolean recusa) {
        Log.d(TAG,"Finalizou");
        Statics.setKmTela(km);
        Statics.setUsuarioKm(passageiro);
        Statics.setRecusa(recusa);
        finalizar(this);
    }

    /**
     * An empty keypad text is replaced by "0". A regime of 0 only shows an invalid-shift error.
     * Otherwise, a loose-passenger marker of -2 is reset to 0 and the screen closes, and the
     * remaining case calls `finalizaKm` with km 0.
     */
    private void finalizar(final Activity activity) {

        if (textId.getText().toString().equals("")) {
            textId.setText("0");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (Statics.getVariaveis().getSmartphone().getRegime() == 0) {
            builder.setTitle(R.string.erro);
            builder.setMessage(R.string.erro_dialog_jornada_invalida);
            builder.setNeutralButton(R.string.ok, null);
            builder.show();

        } else {
            builder.setTitle(R.string.label_confirmacao);

            if(Statics.getVariaveis().getSmartphone().getRegime() == 0) {
                builder.setMessage(getString(R.string.label_jornada_atual) + "0");
            } else if (Statics.getVariaveis().getSmartphone().getRegime() == 0) {
                Statics.getVariaveis().getSmartphone().setDataLogin(TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(Calendar.getInstance().getTimeInMillis())));
                Statics.getVariaveis().getSmartphone().setRegime(0);

                Statics.getVariaveis().setEstadoMaquina(0);

                WS_LOGIN.carregaTelaTrabalho(activity);
                activity.finish();

            } else if (Statics.getVariaveis().getKmAtual() >= 0 && Statics.getVariaveis().getKmAtual() + 1000 < 0) {
                Log.d(TAG,"KM Atual");
                AlertDialog.Builder builderKm = new AlertDialog.Builder(activity);
                builderKm.setTitle(R.string.label_veiculo_rodou_mais_de_1000_km);
                builderKm.setMessage(getString(R.string.label_km_anterior_atual, Statics.getVariaveis().getKmAtual(), 0));
                builderKm.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finalizaKm(activity, 0);
                    }
                });
                builderKm.setNegativeButton(R.string.cancel, null);
                builderKm.show();
            } else if(Statics.getVariaveis().getSmartphone().getNumero_passageiros_avulsos()==-2) {

                Statics.getVariaveis().getSmartphone().setNumero_passageiros_avulsos(0);
                activity.finish();

            } else {
                finalizaKm(activity, 0);
            }
        }
    }

    /**
     * Leaves keypad mode and parks the reference km, passenger and refusal flag in `Statics` for
     * the km screen. `finalizaKm` later reads the passenger back through `getUsuarioKm` and the
     * flag through `isRecusa`.
     */
    private void abreTelaKm(final Activity activity, final int kmAtual, BDVPassageiroWS passageiro, boolean recusa) {
        setEmbarcarUsuarioAberto(false);
        Statics.setKmTela(kmAtual);
        Statics.setUsuarioKm(passageiro);
        Statics.setRecusa(recusa);

        carregaTelaTeclado();
    }

    /**
     * The order of the checks decides what km means. First comes the driver's starting km while it
     * is -1, then a passenger's entry km while it is -1, then a passenger's exit km while it is
     * -1, and finally the day's final km once an observation exists. Example: starting km -1 and
     * km 120 stores 120 as the start and closes.
     */
    private void finalizaKm(final Activity activity, int km) {
        Log.d(TAG, String.format("finalizaKm %d", km));
        // The current km is updated before any branch, whatever the value turns out to mean.
        Statics.getVariaveis().setKmAtual(km);

        if (Statics.getVariaveis().getSmartphone().getKm_inicio_motorista()==-1) {
            Statics.getVariaveis().getSmartphone().setKm_inicio_motorista(km);
            Log.i(TAG, String.format("KM inicial %d", Statics.getVariaveis().getSmartphone().getKm_inicio_motorista()));

            activity.finish();

        } else if (Statics.getUsuarioKm()!=null && Statics.getUsuarioKm().getEntrada()!=null &&
                Statics.getUsuarioKm().getEntrada().getKm()==-1) {

            Log.i(TAG, String.format("KM Usuario Entrada %d", km));

            Statics.getUsuarioKm().getEntrada().setKm(km);

            activity.finish();

        } else if (Statics.getUsuarioKm()!=null && Statics.getUsuarioKm().getSaida()!=null &&
                Statics.getUsuarioKm().getSaida().getKm()==-1) {

            Log.i(TAG, String.format("KM Usuario Saida %d", km));

            Statics.getUsuarioKm().getSaida().setKm(km);

            // A real unboarding continues to the passenger confirmation and rating. A refusal is
            // marked unconfirmed and the screen closes.
            if (!Statics.isRecusa()) {
                mostraDialogConfirmacaoMotorista(activity, Statics.getUsuarioKm());
            } else {
                Statics.getUsuarioKm().setConfirmou(false);
                activity.finish();
            }
        } else if (Statics.getVariaveis().getSmartphone().getObs()!=null) {

            Log.i(TAG, String.format("KM FINAL %d", km));

            Statics.getVariaveis().getSmartphone().setKm_final_motorista(km);
            BDVPassageiroWS passageiro = Statics.getUsuarioKm();
            if (passageiro==null) {
                Log.i(TAG, "Enviando dados pois passageiro: null");
            } else {
                Log.i(TAG,String.format("Enviando dados pois passageiro: %s", new Gson().toJson(passageiro)));
            }

            String stringTime = TrataInput.sdfTIMESTAMPCOMPLETO_SYNC().format(new Date(System.currentTimeMillis()));

            Statics.getVariaveis().getSmartphone().setTipoEnvio(Statics.SITUACAO_ENVIO_BDV_MOTORISTA.SITUACAO_FINALIZADO.getCodigo());
            Statics.getVariaveis().getSmartphone().finaliza(stringTime);

            Sentry.captureMessage("Finalização manual (obs)");

            Intent intent = new Intent(activity,Envio.class);
            activity.startActivityForResult(intent,0);
            activity.finish();
        } else {
            activity.finish();
        }

        // Saves on every branch. `finish()` only schedules the close, so this still runs.
        TrataInput.save(activity);
    }

    /**
     * Not cancelable. Both "sign" and "refuse" record the choice in `confirmou` and then continue
     * to the rating dialog.
     */
    private void mostraDialogConfirmacaoMotorista(final Activity activity, final BDVPassageiroWS usuarioKm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_confirmacao_usuario);
        builder.setMessage("Data embarque: " + usuarioKm.getEntrada().getData() + "\nData desembarque: " + usuarioKm.getSaida().getData());

        builder.setNeutralButton(R.string.assinar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                usuarioKm.setConfirmou(true);

                mostraDialogNota(activity, usuarioKm, true);
            }
        });

        builder.setNegativeButton(R.string.recusar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                usuarioKm.setConfirmou(false);

                mostraDialogNota(activity, usuarioKm, true);
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * With `nota` true, the rating dialog must be confirmed and closes the screen when done. The
     * rating is cast to int, which drops the fraction (3.5 stores 3). The name field gets
     * number;stars;rating;step;max, for example "42;5;3.5;0.5;5". With `nota` false, the rating is
     * 0 and the name is just the number.
     */
    private void mostraDialogNota(final Activity activity, final BDVPassageiroWS usuarioKm, Boolean nota) {

        if (nota) {
            final Dialog rankDialog = new Dialog(this);
            rankDialog.setContentView(R.layout.rank_dialog);
            rankDialog.setCancelable(false);
            TextView text = (TextView) rankDialog.findViewById(R.id.rank_dialog_text1);
            text.setText(getString(R.string.label_message_nota));
            final RatingBar ratingBar = (RatingBar) rankDialog.findViewById(R.id.dialog_ratingbar);
            Button updateButton = (Button) rankDialog.findViewById(R.id.rank_dialog_button);
            updateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, String.format("Setando nota para %f", ratingBar.getRating()));
                    Log.d(TAG, usuarioKm.toString());
                    usuarioKm.setNota((int) ratingBar.getRating());
                    Log.d(TAG, usuarioKm.toString());
                    usuarioKm.setNome(usuarioKm.getNumero() + ";" + ratingBar.getNumStars() + ";" + ratingBar.getRating() + ";" + ratingBar.getStepSize() + ";" + ratingBar.getMax());

                    TrataInput.save(activity);

                    rankDialog.dismiss();
                    activity.finish();
                }
            });
            rankDialog.show();
        } else {
            usuarioKm.setNota(0);
            usuarioKm.setNome(usuarioKm.getNumero());

            activity.finish();
        }
    }

    /**
     * Clear and OK are enabled only while at least one digit is typed.
     */
    private void verificaBotoesTeclado() {

        if (textId.getText().length() > 0) {
            buttonClear.setEnabled(true);
            buttonOk.setEnabled(true);

        } else {
            buttonClear.setEnabled(false);
            buttonOk.setEnabled(false);
        }
    }

    /**
     * Only the first press of the menu key reaches the default handling. Repeated menu presses and
     * every other key are reported as handled without calling the `Activity` default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getRepeatCount() == 0) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
        }
        return true;
    }

    public boolean isEmbarcarUsuarioAberto() {
        return embarcarUsuarioAberto;
    }

    /**
     * Set true when the keypad layout is shown, and false by the back button and `abreTelaKm`.
     */
    public void setEmbarcarUsuarioAberto(boolean embarcarUsuarioAberto) {
        this.embarcarUsuarioAberto = embarcarUsuarioAberto;
    }
}
