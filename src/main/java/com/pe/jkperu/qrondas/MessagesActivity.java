/*
 * Loads the server's messages page into a WebView and gives the same action-bar menu for jumping
 * to the app's other screens. The page is requested with the device's Android ID appended as the
 * imei query parameter. Choosing a menu item stores a new ProgressDialog in pDialog, then
 * goActivity shows it, pauses briefly, and launches the chosen activity from a new thread. That
 * thread posts the dialog's dismissal to the UI thread, so the dialog must exist before goActivity
 * runs.
 */
package com.pe.jkperu.qrondas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MessagesActivity extends AppCompatActivity {
    /**
     * Set anew on each menu selection and used only by goActivity and the runnable it posts.
     */
    ProgressDialog pDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.


        int id = item.getItemId();
        // Built before the switch so any branch that calls goActivity has a dialog; unmatched
        // items leave an unshown dialog here.
        pDialog = new ProgressDialog(this);

        switch (id) {

            case R.id.action_events:
                goActivity(this,EventsActivity.class);
                break;
            case R.id.action_home:
                goActivity(this,MainActivity.class);
                break;
            case R.id.action_patrol:
                goActivity(this,HomeActivity.class);

                break;
            case R.id.action_schedule:
                goActivity(this,SchedulesActivity.class);
                break;
            default:
                break;
        }
        // Every item, handled or not, also returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void goActivity(final Context ctx, final Class activityClass){
        pDialog.setMessage("Iniciando....");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        // The UI thread sleeps 200 ms with the dialog showing before the worker thread is started.
        SystemClock.sleep(200);

        new Thread(new Runnable()  {
            public void run() {
                Intent i = new Intent(ctx, activityClass);
                startActivity(i);
                // Dismissal is posted to the UI thread, where the dialog was shown, instead of
                // being called from the worker.
                runOnUiThread(new Runnable() {
                    @Override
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

        setContentView(R.layout.messages);

        WebView htmlWebView = (WebView) findViewById(R.id.messagesWb);

        htmlWebView.setWebViewClient(new CustomWebViewClient());
        // Scripts on the messages page need JavaScript enabled to run.
        htmlWebView.getSettings().setJavaScriptEnabled(true);

        // ANDROID_ID from Settings.Secure is read here and appended unchanged as the imei
        // parameter.
        final String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
        htmlWebView.loadUrl("https://patrol-server.example/apps/nfcronda/messages.php?imei="+myIMEI);
    }


    // Keeps every followed link inside the WebView.
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The link is loaded in this WebView and true is returned, so navigation stays in the
            // activity.
            view.loadUrl(url);
            return true;
        }
    }
}
