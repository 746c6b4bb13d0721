/*
 * Lists the driver's messages kept in the shared list from
 * Statics.getVariaveis().getListMensagem(), with the highest position first. Each row shows at
 * most 20 characters of the text and a closed or open icon, chosen by whether a read timestamp is
 * set. Tapping a row stamps that message's read time, shows its full text in a dialog and rebuilds
 * the list so the icon updates. The back button finishes the screen or opens Trabalho, depending
 * on the machine state.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.AdapterListView;
import com.galvizo.bdv.util.ItemListView;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.xml.BDVMensagemWS;

import java.util.ArrayList;
import java.util.Date;

public class Mensagens extends Activity {

	TextView textAtual;
	TextView textProgramacao;
	Activity activity;
	AdapterListView adapterListView;
	ListView listView;
	/**
	 * 1-based number of the last tapped message, the same number shown in the row label.
	 */
	int itemID;
	Button buttonBack;

	private ArrayList<ItemListView> itens;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Statics.log(this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_programacao);

		activity = this;

		Log.i("Mensagem", "Inicio");
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A positive machine state means an earlier screen is still below this one, so
				// finishing returns to it; otherwise Trabalho is started.
				if (Statics.getVariaveis().getEstadoMaquina() > 0) {
					activity.finish();
				} else {
					Intent in = new Intent(activity, Trabalho.class);
					startActivityForResult(in, 0);
				}
			}
		});
		Log.i("Mensagem", "Finalizou...");

		listView = (ListView) activity.findViewById(R.id.list);
		textAtual = (TextView) activity.findViewById(R.id.textAtual);
		// The shared activity_programacao layout carries a header this screen does not use, so it
		// is detached from its parent LinearLayout.
		textProgramacao = (TextView) activity
				.findViewById(R.id.textProgramacao);
		((LinearLayout) textProgramacao.getParent())
				.removeView(textProgramacao);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				ItemListView iL = adapterListView.getItem(i);
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);

				adb.setTitle("Mensagem " + iL.getNumID());
				// numID is the 1-based loop counter from ListaMensagens, so itemID - 1 indexes the
				// shared list; the row "Mensagem 3" maps to get(2).
				itemID = iL.getNumID();
				String dLM = (TrataInput.sdfTIMESTAMPCOMPLETO_SYNC())
						.format(new Date(System.currentTimeMillis()));
				// Every tap overwrites the read date with the current time, even for a message
				// already read.
				Statics.getVariaveis().getListMensagem()
						.get(itemID - 1).setDataLeituraMotorista(dLM);
				adb.setMessage(""
						+ Statics.getVariaveis()
								.getListMensagem().get(itemID - 1)
								.getMensagem());
				adb.setNeutralButton("OK", null);
				adb.show();
				// The list is rebuilt after the dialog opens so the tapped row switches to the
				// open icon.
				ListaMensagens();
			}
		});

		ListaMensagens();
	}

	public void ListaMensagens() {
		int tamString = 0;
		itens = new ArrayList<ItemListView>();
		BDVMensagemWS bDVMensagemWS = null;
		ItemListView iL;
		// Counting down from size puts the last entry at the top; with 3 messages the rows read 3,
		// 2, 1.
		for (int i = Statics.getVariaveis().getListMensagem().size(); i > 0; i--) {
			bDVMensagemWS = Statics.getVariaveis()
					.getListMensagem().get(i - 1);
			// The placeholder is written into the shared object, so it stays after this screen
			// closes.
			if (bDVMensagemWS.getMensagem() == null) {
				bDVMensagemWS.setMensagem("Nula");
			}
			tamString = bDVMensagemWS.getMensagem().length();
			// A 7-character text keeps all 7; a 50-character text is cut to 20. The "..." is
			// appended either way.
			if (tamString >= 20) {
				tamString = 20;
			}

			// Null or empty read date means unread and gets the closed icon.
			if (bDVMensagemWS.getDataLeituraMotorista() == null
					|| bDVMensagemWS.getDataLeituraMotorista().equals("")) {
				iL = new ItemListView("Mensagem " + i + ": "
						+ bDVMensagemWS.getMensagem().substring(0, tamString)
						+ "...", R.drawable.closed, i);
			} else {
				iL = new ItemListView("Mensagem " + i + ": "
						+ bDVMensagemWS.getMensagem().substring(0, tamString)
						+ "...", R.drawable.open, i);
			}

			itens.add(iL);
		}
		adapterListView = new AdapterListView(activity, itens);

		this.listView.setAdapter(adapterListView);
		this.listView.setCacheColorHint(Color.TRANSPARENT);

		textAtual.setText("Quantidade: " + itens.size());

	}

	/**
	 * Only a first, non-repeated menu press reaches the default handling; every other key, back
	 * included, is consumed by returning true.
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
