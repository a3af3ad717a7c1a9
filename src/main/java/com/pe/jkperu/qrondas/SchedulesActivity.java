/*
 * Shows the device's schedule page in a WebView. onCreate loads a fixed schedules page with the
 * device's ANDROID_ID as the imei query parameter, and links followed in the page load in the same
 * view. The options menu opens the other screens through a progress dialog and a background
 * thread, the same way RegisterVisitActivity does.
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

public class SchedulesActivity extends AppCompatActivity {
    ProgressDialog pDialog;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Must be assigned before the switch, since goActivity shows and dismisses it.
        pDialog = new ProgressDialog(this);
        switch (id)
        {
            case R.id.action_home:
                goActivity(SchedulesActivity.this,MainActivity.class);
                break;
            case R.id.action_patrol:
                goActivity(SchedulesActivity.this,HomeActivity.class);
                break;
            case R.id.action_message:
                goActivity(SchedulesActivity.this,MessagesActivity.class);
                break;
            // The schedule item does nothing here because this activity already shows the
            // schedules.
            case R.id.action_schedule:
                break;
            case R.id.action_events:
                goActivity(SchedulesActivity.this,EventsActivity.class);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void goActivity(final Context ctx, final Class c)
    {
        pDialog.setMessage("Iniciando....");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        SystemClock.sleep(200);
        new Thread(new Runnable() {public void run() {
            Intent i = new Intent(ctx,c );
            startActivity(i);
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    pDialog.dismiss();
                }
            });
        }}).start();

    }
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedules);
        WebView htmlWebView = (WebView) findViewById(R.id.schedulesWb);

        /*Permite que los Links puedan visualizarse en la misma pantalla(WebView)*/
        htmlWebView.setWebViewClient(new CustomWebViewClient());


        // Scripts in the loaded page run only because JavaScript is enabled here.
        htmlWebView.getSettings().setJavaScriptEnabled(true);


        // The id is appended to the query string as it is, with no encoding.
        String myIMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        htmlWebView.loadUrl("https://rondas-service.example/apps/nfcronda/schedules.php?imei="+myIMEI);
    }
    /**
     * Loads every requested URL itself and returns true, so links open inside this WebView and not
     * in a separate browser.
     */
    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView w, String url) {
            w.loadUrl(url);
            return true;
        }
    }
}
