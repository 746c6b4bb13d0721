/*
 * Drives the driver's login screen. Each time it resumes it checks the permissions in
 * Statics.LIST_PERMISSIONS. Only when all are granted does it bind the keypad and store the app
 * version, device identifier, ICCID and today's date in Statics; if a saved session logged in but
 * never out, it jumps straight to the Trabalho screen. The keypad builds a numeric ID in textId,
 * VerificaBotoes enables OK, Clear and Erase only while that ID is non-empty, and OK picks which
 * WS_LOGIN request to run. The options menu opens device settings or a device info dialog.
 */
package com.galvizo.bdv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galvizo.bdv.R;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.galvizo.bdv.ws.WS_LOGIN;
import com.galvizo.bdv.xml.BDVSmartphoneWS;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Login extends Activity {
    private static String TAG = Login.class.getSimpleName();

    /**
     * Menu item ids, matched again in onOptionsItemSelected.
     */
    private static final int PREFERENCIAS = 0;
    private static final int INFO = 1;

    TextView textId, textVersion, imeiTextView;
    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonOk,
            buttonErase, buttonClear;
    /**
     * Kept between resumes. Both loops below check for an existing non-empty value first, so once
     * filled these are not read again.
     */
    String imei, iccid;

    /**
     * Static, so it outlives this activity instance. It is set true once every permission is
     * granted, and nothing in this class sets it back to false.
     */
    static boolean permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Runs the one-time app setup if the Application has not done it already; later calls only
        // log this screen's name.
        MainApp.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume, which also covers coming back from the system permission
        // dialog. The screen data loads as soon as the last permission is granted.
        verifyPermissions(false);
    }

    /**
     * Returns true and loads the login data only when no permission is missing. force is passed
     * through so the rationale check can be skipped.
     */
    private boolean verifyPermissions(boolean force) {
        if (requestPermission(force, Statics.LIST_PERMISSIONS)) {
            Log.d(TAG, "Permissoes OK");
            permissions = true;
            carregaDadosTelaLogin();
            return true;
        }
        return false;
    }

    /**
     * Collects the permissions not yet granted and returns true only when none are missing.
     * Otherwise it always returns false, after one of two outcomes: it asks for all missing
     * permissions at once with request code 0, or, when not forced and the system wants a
     * rationale for any of them, it shows a toast and does not ask.
     */
    private boolean requestPermission(boolean force, List<String> permissionList) {
        Log.d(TAG, "Force " + force);
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissionList) {
            if (!verifyPermission(permission)) {
                Log.d(TAG, "Falta " + permission);
                listPermissionsNeeded.add(permission);
            }
        }
        if (listPermissionsNeeded.size() == 0) {
            Log.d(TAG, "Permissoes OK");
            return true;
        }
        Log.d(TAG, "Faltam " + listPermissionsNeeded);

        boolean request = true;
        if (!force)
            for (String permission : listPermissionsNeeded) {
                // This is true after an earlier refusal that did not tick "don't ask again". A
                // non-forced check then only toasts; the OK button passes force to ask anyway.
                if (shouldShowRequestPermissionRationale(permission)) {
                    Log.d(TAG, "Nao permitiu " + permission);
                    createSnackPermission();
                    request = false;
                    break;
                }
            }
        if (request) {
            Log.d(TAG, "Verificando permissoes " + listPermissionsNeeded);
            // All missing permissions go into a single system request.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
        }
        return false;
    }

    private boolean verifyPermission(String permission) {
        Log.d(TAG, "Verificando permissao " + permission);
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permissao OK");
            return true;
        }
        return false;
    }

    /**
     * Shows the permission toast only while some view has focus; otherwise it does nothing.
     */
    private void createSnackPermission() {
        Log.d(TAG, "createSnackPermission");
        if (getCurrentFocus() == null)
            return;
        Toast.makeText(this, R.string.permission, Toast.LENGTH_SHORT).show();
        Log.d(TAG, "createSnackPermission OK");
    }

    /**
     * Binds the views and listeners first, because every later step reads or writes them.
     */
    private void carregaDadosTelaLogin() {
        carregaBotoes();
        carregaAcoes();

        // Reached through verifyPermissions only after permissions is set, so this block runs on
        // that path.
        if (permissions) {
            String version = "";
            try {
                // The title and the version label show versionName, while versionCode goes to
                // Statics. If the package is not found, version stays empty and the title ends in
                // " - ".
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (pInfo != null) {
                    version += pInfo.versionName;
                    Statics.setVersionCode(pInfo.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            setTitle(getResources().getString(R.string.title_activity_login) + " - " + version);
            textVersion.setText(getString(R.string.label_inicial, version));
            // Used for the device ID and, before Android 10, the SIM serial number.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Repeats until an IMEI (or the UUID derived from the Android ID) is available
            while (imei == null || imei.equals("")) {
                // Before Android 10 the device ID is read. From Android 10 a name-based UUID is
                // built from ANDROID_ID, so the same ANDROID_ID always gives the same value. That
                // UUID also stands in where no device ID can be read.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && tm.getDeviceId() != null)
                    imei = tm.getDeviceId();
                else {
                    Log.d(TAG, "getSmartphoneImeiIccid não pode pegar IMEI. Alterando para UUID");
                    String androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        imei = UUID.nameUUIDFromBytes( androidID.getBytes( "utf8" ) ).toString();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Statics receives the identifier on each pass, whether it is the device ID or the
                // UUID form.
                Statics.setImei(imei);
                Log.i(TAG, getLocalClassName() + "-IMEI:" + imei);
            }

            // Makes up to five attempts to read the ICCID and stops early once one is non-empty. A
            // value still null or empty after five attempts is stored as it is.
            int count = 0;
            do {
                if (iccid != null && !iccid.equals(""))
                    break;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    iccid = tm.getSimSerialNumber();
                else {
                    // From Android 10 the ICCID comes from the active subscriptions. With several
                    // SIMs the last non-null entry in the list wins, and a null list leaves iccid
                    // unchanged for that attempt.
                    SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
                    List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptions != null)
                        for (SubscriptionInfo subscriptionInfo : subscriptions) {
                            if (subscriptionInfo != null) {
                                iccid = subscriptionInfo.getIccId();
                            }
                        }
                }
                Statics.setIccid(iccid);
                Log.i(getLocalClassName(), "iccid:" + iccid);
                count++;
            } while (count < 5);

            Log.i(TAG, getLocalClassName() + "-Inicio");
            // Today's date in the sync format is stored in Statics for the login requests that
            // follow.
            String data = TrataInput.sdfDATABDV_SYNC().format(new Date(System.currentTimeMillis()));
            Statics.setData(data);

            Log.i(TAG, getLocalClassName() + "-Data:" + data);

            // The saved smartphone record decides where the screen goes. With both a login and a
            // logout date, the last session ended, so the record is replaced by an empty one and
            // saved. With a login date but no logout, a session is still open, and unless a new
            // driver is flagged the Trabalho screen opens directly.
            if (Statics.getVariaveis() != null && Statics.getVariaveis().getSmartphone() != null) {
                Log.i(TAG, "Login " + Statics.getVariaveis().getSmartphone().getDataLogin() + " logout " + Statics.getVariaveis().getSmartphone().getDataLogout());
                if (Statics.getVariaveis().getSmartphone().getDataLogin() != null && !Statics.getVariaveis().getSmartphone().getDataLogin().equals("")) {
                    Log.i(TAG, getLocalClassName() + "-Arquivo encontrado");
                    if (Statics.getVariaveis().getSmartphone().getDataLogout() != null && !Statics.getVariaveis().getSmartphone().getDataLogout().equals("")) {
                        Log.i(TAG, getLocalClassName() + "-Arquivo ja fez logout" + Statics.getVariaveis().getSmartphone().getDataLogout());
                        Statics.getVariaveis().setSmartphone(new BDVSmartphoneWS());
                        TrataInput.save(Login.this);
                    } else {
                        if (!Statics.isNovoMotorista()) {
                            Log.i(TAG, getLocalClassName() + "-Carregando ultimo BDV valido");
                            Log.i(TAG, getLocalClassName() + "-Arquivo ainda nao fez logout");
                            try {
                                Statics.log("loadBdv");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            carregaTelaTrabalho();
                        }
                    }
                }
            }

            // Shows "-" when no identifier could be obtained.
            if (imei != null)
                imeiTextView.setText(getString(R.string.imei_string, imei));
            else
                imeiTextView.setText(getString(R.string.imei_string, "-"));
        }
        // Sets OK, Clear and Erase to match the current ID text, which starts empty, so they begin
        // disabled.
        VerificaBotoes();
    }

    /**
     * Starts Trabalho for a result, with request code 0.
     */
    private void carregaTelaTrabalho() {
        Intent it = new Intent(this,Trabalho.class);
        startActivityForResult(it, 0);
    }

    private void carregaBotoes() {
        textId = (TextView) findViewById(R.id.textID);
        textVersion = (TextView) findViewById(R.id.textVersion);
        imeiTextView = (TextView) findViewById(R.id.imeiTextView);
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
        button0 = (Button) findViewById(R.id.button0);
        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        buttonErase = (Button) findViewById(R.id.buttonRecusa);
    }

    /**
     * Each digit button appends its digit to textId and refreshes the button states. For example,
     * pressing 4, 2 and 7 gives "427".
     */
    private void carregaAcoes() {
        button0.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "0");
                VerificaBotoes();
            }
        });
        button1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "1");
                VerificaBotoes();
            }
        });
        button2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "2");
                VerificaBotoes();
            }
        });
        button3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "3");
                VerificaBotoes();
            }
        });
        button4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "4");
                VerificaBotoes();
            }
        });
        button5.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "5");
                VerificaBotoes();
            }
        });
        button6.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "6");
                VerificaBotoes();
            }
        });
        button7.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "7");
                VerificaBotoes();
            }
        });
        button8.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "8");
                VerificaBotoes();
            }
        });
        button9.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText(textId.getText() + "9");
                VerificaBotoes();
            }
        });
        buttonClear.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textId.setText("");
                VerificaBotoes();
            }
        });
        // Erase drops the last character, so "427" becomes "42". On empty text it only refreshes
        // the buttons.
        buttonErase.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (textId.getText().length() > 0)
                    textId.setText(textId.getText().subSequence(0, textId.getText().length() - 1));
                VerificaBotoes();
            }
        });
        buttonOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // If the permissions were not all granted, OK asks for them again, forcing the
                // request past the rationale check.
                if (!permissions) {
                    verifyPermissions(true);
                } else {
                    String id = textId.getText().toString();
                    // A positive max_caracteres_id acts as a minimum ID length. With 6, "1234"
                    // shows the error and "123456" passes. With 0 or less, any non-empty ID is
                    // accepted.
                    if (getResources().getInteger(R.integer.max_caracteres_id) > 0
                            && id.length() < getResources().getInteger(R.integer.max_caracteres_id)) {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(
                                Login.this);
                        alertbox.setTitle("Erro");
                        alertbox.setMessage("ID incorreto");
                        alertbox.setNeutralButton("OK", null);
                        alertbox.show();
                    } else {
                        // The ID is stored in Statics before any login request starts.
                        Statics.setIdMotorista(id);
                        // A new driver always uses the new-driver login. Otherwise today's date is
                        // recomputed, so a screen left open past midnight uses the current day.
                        if (Statics.isNovoMotorista()) {
                            new WS_LOGIN(Login.this, Statics.tipoWs.LOGIN_NOVO_MOTORISTA.getCodigo()).execute();
                        } else {
                            String data = TrataInput.sdfDATABDV_SYNC().format(new Date(System.currentTimeMillis()));
                            Statics.setData(data);

                            Log.i(TAG, getLocalClassName() + "-Data:" + data);
                            // If today is already in the executed dates, the request asks for the
                            // next day instead of today.
                            if (Statics.getVariaveis().getDatasExecutadas().contains(data)) {
                                Log.d(TAG, "Setando proximo dia pois data atual já foi executada.");
                                new WS_LOGIN(Login.this, Statics.tipoWs.LOGIN_PROXIMO_DIA.getCodigo()).execute();
                            } else
                                new WS_LOGIN(Login.this, Statics.tipoWs.LOGIN.getCodigo()).execute();
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps Erase, Clear and OK usable only while at least one character has been typed.
     */
    private void VerificaBotoes() {
        if (textId.getText().length() > 0) {
            buttonErase.setEnabled(true);
            buttonClear.setEnabled(true);
            buttonOk.setEnabled(true);
        } else {
            buttonErase.setEnabled(false);
            buttonClear.setEnabled(false);
            buttonOk.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The ids PREFERENCIAS and INFO link these entries to onOptionsItemSelected. A failure
            // while building the menu is only logged, and the default menu result is still
            // returned.
            MenuItem item = menu.add(0, PREFERENCIAS, 0, "Preferências");
            item.setShortcut('0', 'P');
            item.setIcon(android.R.drawable.ic_menu_preferences);

            item = menu.add(0, INFO, 0, "Informações");
            item.setShortcut('1', 'I');
            item.setIcon(android.R.drawable.ic_menu_info_details);
        } catch (Exception e) {
            Log.i("LoginMenu", "Erro : " + e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case PREFERENCIAS:
                // Settings open only when the typed ID equals the fixed value compared here, or
                // textId is bound. This screen is finished before the system settings start.
                if (textId == null || !textId.getText().toString().equals("123456")) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(
                            Login.this);
                    alertbox.setTitle("Erro");
                    alertbox.setMessage("Ação desabilitada");
                    alertbox.setNeutralButton("OK", null);
                    alertbox.show();
                } else {
                    finish();
                    Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(i);
                }
                break;
            case INFO:
                AlertDialog.Builder alertbox = new AlertDialog.Builder(
                        Login.this);
                alertbox.setTitle("Informações do aparelho");
                // Shows the IMEI and ICCID held in Statics, which stay unset if the login data
                // never loaded.
                alertbox.setMessage("IMEI: " + Statics.getImei() + "\r\n"
                        + "ICCID: " + Statics.getIccid());
                alertbox.setNeutralButton("OK", null);
                alertbox.show();
                break;
        }
        // Every selection is reported as handled, unknown ids included.
        return true;
    }
}
