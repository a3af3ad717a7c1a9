/*
 * Asks for the storage, audio and camera permissions when the screen is created. It wires the
 * zonal-visit button to a reading dialog of kind 4 and four other buttons to their screens. As in
 * HomeActivity, a tag that TagReaderActivity delivers while that dialog shows is forwarded to the
 * dialog found under NFCReadFragmentZonal.TAG.
 */
package com.pe.jkperu.qrondas;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Home screen and launcher: the zonal visit (a tag read in NFCReadFragmentZonal) and the way into
 * incidents, multimedia messages, Plan Azul and the photo upload.
 */
public class MainActivity extends TagReaderActivity {
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Requested together in this order; MediaJobsTest expects SstActivity to ask for the same four
     * permissions in the same order.
     */
    private static String[] PERMISOS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Asks, as the other screens do, for what they use, so that the screens that only check find
     * it granted.
     */
    private void permisos() {
        // Only write-storage is checked, and when it is granted nothing is asked. The request is
        // also skipped when the system says a rationale should be shown, which happens after the
        // guard has refused it before.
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

        Button btnVisita = (Button) findViewById(R.id.btnVisitaZonal);
        btnVisita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NFCReadFragmentZonal fragment = NFCReadFragmentZonal.newInstance();
                Bundle args = new Bundle();
                // 4 is the visit, as RegisterVisitActivity posts it.
                args.putInt("tipoMarcacion", 4);
                fragment.setArguments(args);
                // Shown under its TAG so that onTagRead can find it again.
                fragment.show(getSupportFragmentManager(), NFCReadFragmentZonal.TAG);
            }
        });
        abreAlPulsar(R.id.btnIncidentes, IncidentesActivity.class);
        abreAlPulsar(R.id.btnMme, MmeActivity.class);
        abreAlPulsar(R.id.btnSst, SstActivity.class);
        abreAlPulsar(R.id.btnZincro, ZincroActivity.class);
    }

    /**
     * c is final so the listener can capture it; buttonId must exist in activity_main, or
     * findViewById returns null.
     */
    private void abreAlPulsar(int buttonId, final Class c) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, c));
            }
        });
    }

    @Override
    protected void onTagRead(Ndef ndef) {
        ((NFCReadFragmentZonal) getSupportFragmentManager().findFragmentByTag(NFCReadFragmentZonal.TAG)).onNfcDetected(ndef);
    }
}
