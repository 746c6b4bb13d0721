package com.galvizo.bdv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.ws.WS_LOGIN;
import com.galvizo.bdv.xml.BDVVeiculoWS;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fleet by plate when the driver did not confirm the vehicle shown. The chosen one
 * becomes the vehicle of the day, and the login goes on to the jornada confirmation.
 */
public class Veiculo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programacao);

		final List<BDVVeiculoWS> veiculos = Statics.getVariaveis().getListaVeiculos();
		List<String> placas = new ArrayList<>();
		for (BDVVeiculoWS veiculo : veiculos) {
			placas.add(veiculo.getPlaca());
		}

		((TextView) findViewById(R.id.textProgramacao)).setText("Selecione o veículo:");
		((TextView) findViewById(R.id.textAtual)).setText("Quantidade: " + placas.size());

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, placas));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				BDVVeiculoWS veiculo = veiculos.get(i);
				Statics.getVariaveis().setVeiculo(veiculo);
				// The regime is taken as WS_LOGIN takes it from the vehicle of the IMEI.
				try {
					int regime = Integer.parseInt(veiculo.getRegime().replaceAll("[^0-9]", ""));
					Statics.getVariaveis().setRegime(regime);
					Statics.getVariaveis().getSmartphone().setRegime(regime);
				} catch (Exception e) {
					Statics.getVariaveis().getSmartphone().setRegime(Statics.REGIME_PADRAO);
				}
				WS_LOGIN.abreDialogConfirmacaoJornada(Veiculo.this, true, true, Statics.getVariaveis().getMotoristaNovo());
			}
		});

		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
