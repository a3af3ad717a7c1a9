package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Home screen and launcher: the zonal visit (a tag read in NFCReadFragmentZonal) and the way into
 * incidents, multimedia messages, Plan Azul and the photo upload.
 */
public class MainActivity extends AppCompatActivity implements Listener {
    ProgressDialog pDialog;
    private NfcAdapter mNfcAdapter;
    private boolean isDialogDisplayed = false;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static String[] PERMISOS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        pDialog = new ProgressDialog(this);
        switch (id) {
            // This is the current screen, so the item does nothing.
            case R.id.action_home:
                break;
            case R.id.action_patrol:
                goActivity(this, HomeActivity.class);
                break;
            case R.id.action_message:
                goActivity(this, MessagesActivity.class);
                break;
            case R.id.action_schedule:
                goActivity(this, SchedulesActivity.class);
                break;
            case R.id.action_events:
                goActivity(this, EventsActivity.class);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goActivity(final Context ctx, final Class c) {
        pDialog.setMessage("Iniciando....");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        SystemClock.sleep(200);
        new Thread(new Runnable() {
            public void run() {
                Intent i = new Intent(ctx, c);
                startActivity(i);
                runOnUiThread(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks once for what the other screens use, so that the screens that only check find it
     * granted.
     */
    private void permisos() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, PERMISOS, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permisos();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        Button btnVisita = (Button) findViewById(R.id.btnVisitaZonal);
        btnVisita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NFCReadFragmentZonal fragment = NFCReadFragmentZonal.newInstance();
                Bundle args = new Bundle();
                // 4 is the visit, as RegisterVisitActivity posts it.
                args.putInt("tipoMarcacion", 4);
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), NFCReadFragmentZonal.TAG);
            }
        });
        abreAlPulsar(R.id.btnIncidentes, IncidentesActivity.class);
        abreAlPulsar(R.id.btnMme, MmeActivity.class);
        abreAlPulsar(R.id.btnSst, SstActivity.class);
        abreAlPulsar(R.id.btnZincro, ZincroActivity.class);
    }

    private void abreAlPulsar(int buttonId, final Class c) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, c));
            }
        });
    }

    @Override
    public void onDialogDisplayed() {
        isDialogDisplayed = true;
    }

    @Override
    public void onDialogDismissed() {
        isDialogDisplayed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags read while this screen is in front come back through onNewIntent.
        if (mNfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null && isDialogDisplayed) {
            NFCReadFragmentZonal fragment = (NFCReadFragmentZonal) getSupportFragmentManager().findFragmentByTag(NFCReadFragmentZonal.TAG);
            fragment.onNfcDetected(Ndef.get(tag));
        }
    }
}
