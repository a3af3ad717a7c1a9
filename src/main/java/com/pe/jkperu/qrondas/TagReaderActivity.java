/*
 * While the screen is resumed, NFC foreground dispatch returns discovered tags to this same
 * activity as new intents. onNewIntent forwards a tag to the subclass only when isDialogDisplayed
 * is true; the dialog sets that flag through the Listener callbacks. Menu choices go through
 * goActivity, which shows pDialog, starts the chosen screen from a worker thread and dismisses the
 * dialog back on the UI thread.
 */
package com.pe.jkperu.qrondas;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What MainActivity and HomeActivity share as hosts of a tag-reading dialog: the menu to the other
 * screens, whether the dialog shows (Listener), and the tags read while they are in front, each
 * handed to onTagRead while the dialog shows.
 */
public abstract class TagReaderActivity extends AppCompatActivity implements Listener {
    ProgressDialog pDialog;
    /**
     * Starts false, so a tag read before any dialog opens is dropped.
     */
    private boolean isDialogDisplayed = false;

    /** Hands the tag to the showing dialog's onNfcDetected. */
    protected abstract void onTagRead(Ndef ndef);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // goActivity uses pDialog without a check, so the dialog is built before any navigation.
        pDialog = new ProgressDialog(this);
        Class c = null;
        // Ids not listed leave c null, and nothing is started.
        switch (item.getItemId()) {
            case R.id.action_home:
                c = MainActivity.class;
                break;
            case R.id.action_patrol:
                c = HomeActivity.class;
                break;
            case R.id.action_message:
                c = MessagesActivity.class;
                break;
            case R.id.action_schedule:
                c = SchedulesActivity.class;
                break;
            case R.id.action_events:
                c = EventsActivity.class;
                break;
        }
        // The item of the current screen does nothing.
        if (c != null && c != getClass()) {
            goActivity(this, c);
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
                // The dialog belongs to the UI thread, so its dismissal is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                    }
                });
            }
        }).start();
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
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC give a null adapter; the screen then never receives tags.
        if (nfcAdapter != null) {
            // SINGLE_TOP brings the tag back to this resumed instance through onNewIntent instead
            // of stacking a new one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in front; onPause turns this off again.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null && isDialogDisplayed) {
            // Ndef.get gives null for a tag without NDEF support, and that null reaches onTagRead
            // unchanged.
            onTagRead(Ndef.get(tag));
        }
    }
}
