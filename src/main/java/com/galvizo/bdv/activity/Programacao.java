/*
 * Shows the route segments held in Statics.getVariaveis().getListTrechoDetalhesWS(), or a notice
 * when there are none. onCreate picks one of three screens: the sorted segment list; a "no
 * schedule for tomorrow" screen with a GPS button when isProximoDia is set; or a "no schedule
 * registered" screen. Tapping a segment extracts its "Saída:" and "Chegada:" addresses from the
 * row text and offers to open one in a map app through a geo: URI. Back-button behaviour depends
 * on isProximoDia and the shared machine state, and moving forward sets that state to 1 before
 * starting Trabalho.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.AdapterListView;
import com.galvizo.bdv.util.ItemListView;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.TrechoDetalhesWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Programacao extends Activity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private AdapterListView adapterListView;
	Button buttonYes;
	Button buttonNo;
	Button buttonView;
	TextView textInfo;
	Button buttonBack;
	TextView textAtual;
	TextView textProgramacao;
	TextView textCima;
	TextView textBaixo;
	/**
	 * Holds this instance so the anonymous listeners can finish it or use it as a Context.
	 */
	Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PROG", "Criando....");
		super.onCreate(savedInstanceState);
		try {
			Statics.log(this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the new-segments flag as soon as this screen opens.
		Statics.getVariaveis().setNovosTrechos(false);
		setContentView(R.layout.activity_programacao);
		activity = this;

		if (Statics.getVariaveis().getListTrechoDetalhesWS() != null
				&& Statics.getVariaveis().getListTrechoDetalhesWS().size() > 0) {
			Log.i("PROG", "listando trechos");
			// createListView assigns buttonBack, so it must run before the button is relabelled or
			// given a listener below.
			createListView();
			// Viewing tomorrow's schedule records today's date, formatted by sdfDATABDV_SYNC,
			// through Statics.atualizaDatasEnviadas, and the back button leads to the login
			// screen.
			if (Statics.getVariaveis().isProximoDia()) {
				Statics.atualizaDatasEnviadas(TrataInput.sdfDATABDV_SYNC()
						.format(new Date(System.currentTimeMillis())));
				buttonBack.setText("Tela de Login");
			}

			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tomorrow's schedule or a positive machine state just finishes; otherwise the
					// state is set to 1 and Trabalho is started.
					if (Statics.getVariaveis().isProximoDia()) {
						activity.finish();
					} else if (Statics.getVariaveis().getEstadoMaquina() > 0) {
						activity.finish();
					} else {
						Statics.getVariaveis().setEstadoMaquina(1);
						Intent in = new Intent(activity, Trabalho.class);
						startActivityForResult(in, 0);
					}
				}
			});
		} else {
			if (Statics.getVariaveis().isProximoDia()) {
				// Replaces the layout with the yes/no confirmation screen; both answer buttons are
				// hidden, and the view button is reused to open the map app.
				setContentView(R.layout.activity_confirma_sim_nao);
				Log.i("Envio", "Inicio...");
				textInfo = (TextView) findViewById(R.id.textInfo);
				buttonYes = (Button) findViewById(R.id.buttonYes);
				buttonNo = (Button) findViewById(R.id.buttonNo);
				buttonBack = (Button) findViewById(R.id.buttonBack);
				buttonView = (Button) findViewById(R.id.buttonView);

				textInfo.setText("Não há programação para amanha...");
				buttonYes.setVisibility(View.INVISIBLE);
				buttonNo.setVisibility(View.INVISIBLE);

				buttonView.setText(getString(R.string.gps));
				buttonView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						abreUriGps(Programacao.this);
					}
				});

				buttonBack.setVisibility(View.VISIBLE);
				buttonBack.setText("Tela de Login");
				buttonBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.finish();
					}
				});
			} else {
				// No segments and not the next day: show the "no schedule registered" screen.
				CarregaNumeroProg();
			}
		}

	}

	private void createListView() {
		setContentView(R.layout.activity_programacao);
		Log.i("Mensagem", "Inicio");
		textBaixo = (TextView) findViewById(R.id.textAtual);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		textProgramacao = (TextView) activity
				.findViewById(R.id.textProgramacao);
		((LinearLayout) textProgramacao.getParent())
				.removeView(textProgramacao);

		ArrayList<ItemListView> itens = new ArrayList<ItemListView>();
		ItemListView iL = null;
		List<TrechoDetalhesWS> listTrechos = Statics.getVariaveis()
				.getListTrechoDetalhesWS();
		// Sorts the shared list in place by TrechoDetalhesWS's natural order, so the new order
		// stays visible to every other user of that list.
		Collections.sort(listTrechos);

		TrechoDetalhesWS trecho;
		// 1-based position after sorting, stored as the row id.
		int c = 1;
		for (Iterator<TrechoDetalhesWS> i = listTrechos.iterator(); i.hasNext();) {
			trecho = i.next();
			// Strips "null" placeholders from the detail text. Whole Saída or Chegada lines whose
			// fields are all null go first, then the leftover fragments. "Saída: Rua X - null,
			// Cidade, null - SP." becomes "Rua X, Cidade, null - SP." after " - null", then "Rua
			// X, Cidade, SP." after "null - ". The last replace collapses the double space left
			// behind.
			iL = new ItemListView("" + trecho.getDetalheTrecho().replace("Saída: null - null, null, null - null.\n", "").replace("Chegada: null - null, null, null - null.\n", "").replace(" - null", "").replace("null,", "").replace("null - ", "").replace(",  ", ", "), R.drawable.maps, c);
			itens.add(iL);
			c++;
		}

		adapterListView = new AdapterListView(activity, itens);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapterListView);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				// Reads the text from the row view itself, assuming the AdapterListView row is a
				// LinearLayout whose first child is a LinearLayout holding the text at index 1.
				String string = ((TextView) ((LinearLayout) (((LinearLayout) v)
						.getChildAt(0))).getChildAt(1)).getText().toString();

				final List<String> listEnderecos = new ArrayList<String>();
				String endereco;
				Log.i("ItemList", string);
				if (string.contains("Saída:")) {
					Log.i("Pattern", "Encontrou saida...");
					// "." does not match a line break, so the group runs only to the end of the
					// Saída line; the ", no horário" suffix is then trimmed off.
					Pattern p = Pattern.compile("Saída: (.*)");
					Matcher matcher = p.matcher(string);
					if (matcher.find()) {
						Log.i("Pattern", "Encontrou " + matcher.group(1));
						endereco = matcher.group(1);
						if (endereco.contains(", no horário")) {
							endereco = endereco.substring(0,
									endereco.indexOf(", no horário"));
						}
						listEnderecos.add(endereco);
					}
				}
				if (string.contains("Chegada:")) {
					Log.i("Pattern", "Encontrou chegada...");
					Pattern p = Pattern.compile("Chegada: (.*)");
					Matcher matcher = p.matcher(string);
					if (matcher.find()) {
						Log.i("Pattern", "Encontrou " + matcher.group(1));
						endereco = matcher.group(1);
						if (endereco.contains(", no horário")) {
							endereco = endereco.substring(0,
									endereco.indexOf(", no horário"));
						}
						listEnderecos.add(endereco);
					}
				}
				// One address opens the map prompt directly; two show a picker first. With none,
				// the prompt gets a null address and would open the map at geo:0,0 without a
				// query.
				if (listEnderecos.size() >= 1) {
					if (listEnderecos.size() == 1) {
						endereco = listEnderecos.get(0);
						mostraDialogMapa(
								getString(R.string.endereco) + endereco,
								endereco);
					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								Programacao.this);
						adb.setTitle(getString(R.string.pickAddress));
						adb.setItems(listEnderecos
								.toArray(new String[listEnderecos.size()]),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String endereco = listEnderecos
												.get(which);
										mostraDialogMapa(
												getString(R.string.endereco)
														+ endereco, endereco);
									}
								});
						adb.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						// Failure to show the picker is logged and otherwise ignored.
						try {
							adb.show();
						} catch (Exception e) {
							Log.w("DialogEndereco", "" + e.getMessage());
						}
					}
				} else {
					mostraDialogMapa(getString(R.string.enderecoNaoEncontrado),
							null);
				}
			}
		});
		if (Statics.getVariaveis().isProximoDia()) {
			textBaixo.setText("Quantidade de trechos para amanhã: " + itens.size());
		} else {
			textBaixo.setText("Quantidade de trechos: " + itens.size());
		}
	}

	/**
	 * Asks whether to open the map. On yes it builds "geo:0,0" plus "?q=" and the address when one
	 * is given, and starts the view intent only if some activity resolves it; otherwise it shows a
	 * toast.
	 */
	private void mostraDialogMapa(String msg, final String enderecoMapa) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setMessage(getString(R.string.abrirMapa));
		adb.setTitle(msg);
		adb.setNegativeButton(getString(R.string.nao), null);
		adb.setNeutralButton(getString(R.string.sim),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("Mapa", "Abrindo mapa em " + enderecoMapa);
						String parametro = "geo:0,0";
						if (enderecoMapa != null) {
							parametro += "?q=" + enderecoMapa;
						}
						Intent gmmIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(parametro));
						if (gmmIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(gmmIntent);
						} else {
							Toast.makeText(Programacao.this,
									getString(R.string.mapNaoSuportado),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		try {
			// Not cancelable, so the dialog closes only through one of its two buttons.
			adb.setCancelable(false);
			adb.show();
		} catch (Exception e) {
			Log.w("DialogAvisoError", "" + e.getMessage());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Toast.makeText(this, adapterListView.getItem(position).getTexto(),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the "no schedule registered" screen. The list view is removed from the layout, the
	 * header shows the notice in large text, and the back button follows the machine-state rule
	 * used in onCreate.
	 */
	public void CarregaNumeroProg() {
		Log.i("CarregaNumeroProg", "Inicio");
		setContentView(R.layout.activity_programacao);
		textAtual = (TextView) findViewById(R.id.textAtual);
		textCima = (TextView) findViewById(R.id.textProgramacao);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		listView = (ListView) findViewById(R.id.list);
		((LinearLayout) listView.getParent()).removeView(listView);

		Log.i("CarregaNumeroProg", "Load Text");

		textAtual.setText("");

		textCima.setText("Não há programação cadastrada.");
		textCima.setTextSize(40);

		Log.i("CarregaNumeroProg", "Load Text Ok");

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Statics.getVariaveis().getEstadoMaquina() > 0) {
					activity.finish();
				} else {
					Statics.getVariaveis().setEstadoMaquina(1);
					Intent in = new Intent(activity, Trabalho.class);
					startActivityForResult(in, 0);
				}
			}
		});
		Log.i("CarregaNumeroProg", "Botao OK");

		// Passes the activity to TrataInput.save after the screen is set up.
		TrataInput.save(activity);

	}

	/**
	 * Static so callers only need a Context. It opens the map app at "geo:0,0" with no query, or
	 * shows a toast if no app handles the URI.
	 */
	public static void abreUriGps(Context context) {
		String parametro = "geo:0,0";
		Log.i("Mapa", "Abrindo mapa...");
		Intent gmmIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(parametro));
		if (gmmIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(gmmIntent);
		} else {
			Toast.makeText(context,
					context.getString(R.string.mapNaoSuportado),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Same key filter as in Mensagens: only a first menu press reaches the default handler, and
	 * every other key is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (ev.getRepeatCount() == 0) {
				return super.onKeyDown(keyCode, ev);
			} else
				return true;
		} else {
			return true;
		}
	}

}
