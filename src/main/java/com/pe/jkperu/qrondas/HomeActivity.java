package com.pe.jkperu.qrondas;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

/**
 * Patrol screen: the guard chooses ronda, apertura or cierre and reads the control point's tag
 * in NFCReadFragment.
 */
public class HomeActivity extends AppCompatActivity implements Listener {
    ProgressDialog pDialog;
    private NfcAdapter mNfcAdapter;
    private boolean isDialogDisplayed = false;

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
            case R.id.action_home:
                goActivity(this, MainActivity.class);
                break;
            // This is the current screen, so the item does nothing.
            case R.id.action_patrol:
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        Button btnRonda = (Button) findViewById(R.id.btnRonda);
        Button btnApertura = (Button) findViewById(R.id.btnApertura);
        Button btnCierre = (Button) findViewById(R.id.btnCierre);
        btnRonda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReadFragment(1);
            }
        });
        btnApertura.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReadFragment(2);
            }
        });
        btnCierre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReadFragment(3);
            }
        });
    }

    /**
     * tipoMarcacion: 1 ronda, 2 apertura, 3 cierre.
     */
    private void showReadFragment(int tipoMarcacion) {
        NFCReadFragment fragment = NFCReadFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("tipoMarcacion", tipoMarcacion);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), NFCReadFragment.TAG);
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
            NFCReadFragment fragment = (NFCReadFragment) getSupportFragmentManager().findFragmentByTag(NFCReadFragment.TAG);
            fragment.onNfcDetected(Ndef.get(tag));
        }
    }
}
