/*
 * Each button opens the reading dialog with its kind of marking in the dialog's arguments. A tag
 * that TagReaderActivity receives while that dialog shows comes back through onTagRead, which
 * finds the dialog by NFCReadFragment.TAG and hands the tag to it.
 */
package com.pe.jkperu.qrondas;

import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Patrol screen: the guard chooses ronda, apertura or cierre and reads the control point's tag
 * in NFCReadFragment.
 */
public class HomeActivity extends TagReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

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
        // Because the kind is kept in the fragment's arguments, it is restored with the dialog if
        // the dialog is recreated; NfcJobsTest reads it back under the same key.
        args.putInt("tipoMarcacion", tipoMarcacion);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), NFCReadFragment.TAG);
    }

    /**
     * Reached only while the dialog has reported itself shown, so the lookup by TAG is expected to
     * find it.
     */
    @Override
    protected void onTagRead(Ndef ndef) {
        ((NFCReadFragment) getSupportFragmentManager().findFragmentByTag(NFCReadFragment.TAG)).onNfcDetected(ndef);
    }
}
