/*
 * Polls the server for new messages and a changed trip schedule for the logged-in driver, merges
 * the result into the shared Statics.getVariaveis() state, and alerts the user. doInBackground
 * sends a request only when the shared variables, the message list and a non-empty driver id are
 * all present. It appends new messages, compares the returned trecho list with the held one,
 * replaces the held list, and adds any new programming numbers. Each kind of change adds its code
 * to ringer, which onPostExecute turns into a toast and the default notification sound. A schedule
 * change also sets novosTrechos and sends Trabalho's broadcast.
 */
package com.galvizo.bdv.ws;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galvizo.bdv.activity.Trabalho;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.xml.BDVMensagemWS;
import com.galvizo.bdv.xml.BDVSmartWSTrafegoResponse;
import com.galvizo.bdv.xml.TrechoDetalhesWS;

import java.util.ArrayList;

public class WS_POOL extends AsyncTask<Void, Void, Void> {
    private Context context;
    BDVSmartWSTrafegoResponse resposta;
    private boolean error = false;
    /**
     * Guards doInBackground against re-entry; as an instance field it sees only runs of this
     * object, and it is cleared both on a normal exit and on exceptions.
     */
    private boolean pooling = false;
    /**
     * Sum of the ringType codes for what changed in this run; zero means there is nothing to
     * announce.
     */
    private int ringer = 0;


    public WS_POOL(Context context) {
        this.context = context;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... arg0) {

        setError(false);
        try {
            Log.i("doInBackground", "Inicio POOL...");
            BDV bdv = new BDV(context);
            if (!isPooling()) {
                setPooling(true);
                Log.i("doInBackground", "Pool-Geral...");
                // If any of these checks fails, no request is made, ringer stays zero, and
                // onPostExecute does nothing.
                if (Statics.getVariaveis() != null
                        && Statics.getVariaveis().getListMensagem() != null
                        && Statics.getVariaveis().getSmartphone() != null
                        && Statics.getVariaveis().getSmartphone().getIdMotorista() != null
                        && !Statics.getVariaveis().getSmartphone().getIdMotorista().isEmpty()) {
                    // The local message count is sent along. The loop below treats the response as
                    // the full list and appends only entries past that count. For example, 3 held
                    // locally and 5 returned appends indices 3 and 4. If 5 are held and 5
                    // returned, nothing is added and MESSAGE is not counted.
                    int qtdMsg = Statics.getVariaveis().getListMensagem().size();
                    resposta = bdv.listaAtualizacoes(Statics.getImei(), Statics.getIccid(), Statics.getVariaveis().getSmartphone().getIdMotorista(), qtdMsg);
                    // A null or non-OK response is only logged; shared state and ringer are left
                    // untouched.
                    if (resposta == null) {
                        Log.i("WS", "Erro no envio: nulo");
                    } else if (resposta.isOK()) {
                        Log.i("WS", "WS OK!");
                        // Primeiro verifica mensagens
                        if (resposta.getListMensagem() != null && resposta.getListMensagem().size() > Statics.getVariaveis().getListMensagem().size()) {
                            ringer += Statics.ringType.MESSAGE.getCodigo();
                            Log.i("WS.Mensagem", "Recebeu mensagems");
                            if (Statics.getVariaveis().getListMensagem() == null) {
                                Statics.getVariaveis().setListMensagem(new ArrayList<BDVMensagemWS>());
                            }
                            for (int i = Statics.getVariaveis().getListMensagem().size(); i < resposta.getListMensagem().size(); i++) {
                                Log.i("WS.Mensagem", "Adicionando:" + resposta.getListMensagem().get(i));
                                Statics.getVariaveis().getListMensagem().add(resposta.getListMensagem().get(i));
                            }
                        } else {

                            Log.i("WS.Mensagem", "Sem mensagens novas");
                        }
                        // true enquanto as listas de trechos nova e antiga forem iguais
                        boolean diferenca = false;
                        // Caso a lista seja diferente, deve-se atualizar o servico
                        if (resposta.getListTrechoDetalhes() != null
                                && resposta.getListTrechoDetalhes().size() > 0) {
                            Log.i("Final", "Verificando getListTrechoDetalhes");
                            // Verificar por novos trechos
                            diferenca = true;
                            // The flag is cleared by this loop when a new entry has no match in
                            // the held list, and by the next loop when a held entry has no match
                            // in the new one. Example: held {A,B} and new {A,B,C} fail here on C;
                            // held {A,B,C} and new {A,B} pass here and fail below on C. Order and
                            // duplicates do not matter.
                            for (TrechoDetalhesWS novoDetalhe : resposta.getListTrechoDetalhes()) {
                                boolean encontrou = false;
                                for (TrechoDetalhesWS velhoDetalhe : Statics.getVariaveis().getListTrechoDetalhesWS()) {
                                    // Matching compares getDetalheTrecho with equals, so entries
                                    // in the new list must return a non-null detail.
                                    if (novoDetalhe.getDetalheTrecho().equals(velhoDetalhe.getDetalheTrecho())) {
                                        encontrou = true;
                                        break;
                                    }
                                }

                                if (!encontrou) {
                                    Log.i("Final", "Não encontrou trecho "
                                            + novoDetalhe.getDetalheTrecho());
                                    diferenca = false;
                                    break;
                                }

                            }
                            // Verificar se tem trechos antigos nos novos
                            if (diferenca) {
                                for (TrechoDetalhesWS velhoDetalhe : Statics.getVariaveis().getListTrechoDetalhesWS()) {
                                    boolean encontrou = false;
                                    for (TrechoDetalhesWS novoDetalhe : resposta.getListTrechoDetalhes()) {
                                        if (velhoDetalhe.getDetalheTrecho().equals(
                                                novoDetalhe.getDetalheTrecho())) {
                                            encontrou = true;
                                            break;
                                        }
                                    }

                                    if (!encontrou) {
                                        Log.i("Final",
                                                "Não encontrou trecho antigo "
                                                        + velhoDetalhe.getDetalheTrecho());
                                        diferenca = false;
                                        break;
                                    }

                                }

                            }
                            // Agora o resultado
                            if (!diferenca) {
                                // Reached when the two sets differ, so a changed schedule, not an
                                // equal one, rings PROG and notifies Trabalho.
                                ringer += Statics.ringType.PROG.getCodigo();
                                Statics.getVariaveis().setNovosTrechos(true);
                                Log.i("WS.Mensagem", "Recebeu programacao diferente");
                                Trabalho.enviaBroadCast(context);
                            }
                            // The response list replaces the held one on every non-empty response,
                            // whether or not it changed, so the next poll compares against it.
                            Statics.getVariaveis().setListTrechoDetalhesWS(resposta.getListTrechoDetalhes());
                            Log.i("WS", "Trechos OK " + resposta.getListTrechoDetalhes().size());

                            // Acrescenta as programacoes que ainda nao estao na lista
                            for (TrechoDetalhesWS detalhe : Statics.getVariaveis().getListTrechoDetalhesWS()) {
                                if (!Statics.getVariaveis().getListProgramacao().contains(detalhe.getNumeroProgramacao())) {
                                    Statics.getVariaveis().getListProgramacao().add(detalhe.getNumeroProgramacao());
                                }
                            }
                        } else {
                            // Recebe programacao vazia
                            ArrayList<String> listProgramacao = new ArrayList<>();
                            ArrayList<TrechoDetalhesWS> listTrechoDetalhes = new ArrayList<>();
                            // PROG rings only if trechos were held before, so an empty response
                            // that follows another empty one stays silent.
                            if (Statics.getVariaveis().getListTrechoDetalhesWS() != null
                                    && Statics.getVariaveis().getListTrechoDetalhesWS().size() > 0) {
                                ringer += Statics.ringType.PROG.getCodigo();
                                Statics.getVariaveis().setNovosTrechos(true);
                                Trabalho.enviaBroadCast(context);
                            }
                            // Fresh empty lists replace both the programming numbers and the
                            // trecho details, which clears the schedule.
                            Statics.getVariaveis().setListProgramacao(listProgramacao);
                            Statics.getVariaveis().setListTrechoDetalhesWS(listTrechoDetalhes);
                        }
                    } else {
                        Log.i("WS", "Erro desconhecido no WS");
                    }
                }
                // Also reached when the checks above fail, so a normal pass never leaves the flag
                // set.
                setPooling(false);
            } else {
                Log.i("doInBackground", "IsAlready pooling");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("doInBackground", "Erro:" + e);
            // An exception mid-run skips the remaining steps but keeps any messages or lists
            // already updated; ringer keeps what was added so far, and onPostExecute still acts on
            // it.
            setPooling(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i("Final", "Finalizando WS Poll");
        try {
            if (ringer != 0) {
                // With machine state 0 nothing is shown or played, and the early return also skips
                // the ringer reset below.
                if (Statics.getVariaveis().getEstadoMaquina() == 0) {
                    return;
                }

                // A sum equal to one code gets that code's own message; any other nonzero sum,
                // such as MESSAGE plus PROG, falls to the combined message.
                if (ringer == Statics.ringType.MESSAGE.getCodigo()) {
                    Log.i("Final", "Message");
                    Toast.makeText(context, "Nova mensagem recebida", Toast.LENGTH_LONG).show();
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();
                } else if (ringer == Statics.ringType.PROG.getCodigo()) {
                    Log.i("Final", "PROG");
                    Toast.makeText(context, "Nova programação recebida", Toast.LENGTH_LONG).show();
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();
                } else {
                    Log.i("Final", "MSG + PROG");
                    Toast.makeText(context, "Nova mensagem e programação recebidas", Toast.LENGTH_LONG).show();
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();

                }
                ringer = 0;
            }
        } catch (Exception e) {
            // Failures in the toast or the sound are logged here and stop at this point.
            Log.e("Ringtone", "ERROR: " + e.getMessage());
        }

    }


    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isPooling() {
        return pooling;
    }

    public void setPooling(boolean pooling) {
        this.pooling = pooling;
    }

}
