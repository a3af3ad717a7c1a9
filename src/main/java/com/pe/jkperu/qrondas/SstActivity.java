/*
 * Shows a one-tab pager screen and gives it the same options-menu navigation as the other screens.
 * onCreate inflates view_sst, puts a single Tab2Fragment titled "PLAN AZUL" into a TabAdapter,
 * sets that adapter on the ViewPager and links the TabLayout to it. A menu choice first creates a
 * fresh progress dialog and then calls goActivity, which shows that dialog, starts the chosen
 * activity from a worker thread and dismisses the dialog back on the UI thread. permisos asks for
 * the whole PERMISOS set when write-storage access is not granted.
 */
package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class SstActivity extends AppCompatActivity {


    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static final int RECORD_AUDIO = 0;
    private static final boolean TODO = true;

    /**
     * These four permissions are requested together in one call, under request code 1, whenever
     * write-storage access is missing.
     */
    private static String[] PERMISOS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};


    private Spinner lstTipoContratabcv,lstTipoCategoria;
    private Button bt_hacerfoto;
    private ImageView img;
    private Bitmap bitmapImage;
    private EditText txtResumen,txtContrata;

    private EditText text,preg1,preg2,preg3,preg4,preg5,preg6,preg7,preg8;
    private Button scanBtn,scanBtn1,scanBtn2,scanQR;
    private TextView contentTxt;
    private TextView formatTxt;

    Toast toast;

    private String codigo = "fotito";

    private String URL_Serv = "https://rondas-server.example/apps/patrol_nfc";

    private String MessageFinal = "";

    ProgressDialog pDialog;

    // audio grabadora
    private Button btnSendMMe, btnDelAudio;
    MediaPlayer reproductor;
    MediaRecorder grabadora,grabadoraAux;
    boolean grabo_status;
    boolean grabando ;


    private String IMEI = "";
    private String tipoDispositivo;
    private String codigoQR = "";

    private int selected1,selected2;

    TabLayout tabLayout;
    ViewPager viewPager;

    TabAdapter adapter;

    private int[] tabIcons = {
            R.drawable.common_full_open_on_phone,
            R.drawable.common_full_open_on_phone

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A new dialog is built on every menu selection, even for an item that matches no case,
        // because goActivity uses pDialog directly and assumes it already exists.
        pDialog = new ProgressDialog(this);

        switch(id){
            case R.id.action_home:
                goActivity(this,MainActivity.class);
                break;
            case R.id.action_patrol:
                goActivity(this,HomeActivity.class);
                break;
            case R.id.action_message:
                goActivity(this,MessagesActivity.class);
                break;
            case R.id.action_schedule:
                goActivity(this,SchedulesActivity.class);
                break;
            case R.id.action_events:
                goActivity(this,EventsActivity.class);
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows pDialog and blocks the calling thread for 200 ms. It then starts the target activity
     * from a new thread and posts the dismissal back to the UI thread, because the dialog is a
     * view and can only be changed there.
     */
    private void goActivity(final Context ctx,final Class c) {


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

    private void permisos(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The request is made only when the system reports that no rationale is needed;
            // otherwise this method neither requests permissions nor shows anything.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(SstActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(SstActivity.this,PERMISOS,MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_sst);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(new Tab2Fragment(this), "PLAN AZUL");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Tab 0 exists because exactly one fragment was added above; only the first of the two
        // tabIcons entries is used.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);

    }

}
