/*
 * Drives the incident, multimedia-message, Plan Azul and photo-upload screens as a guard would,
 * mostly opening them from MainActivity's buttons. Photos come from CameraApp.takePhoto, and
 * recording time passes by idling the main looper. Each send is checked on the form the backend
 * received, the screen started next and the files left in external storage. Failure cases stop the
 * backend, remove the network, deny a permission or put a file that is not a photo among the kept
 * ones.
 */
package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pe.jkperu.qrondas.stubs.CameraApp;
import com.pe.jkperu.qrondas.stubs.PatrolBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaJobsTest extends AppTestBase {

    /**
     * Paths are relative to the external storage root, where the screens keep their photo and
     * audio files.
     */
    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The guard speaks while the recorder runs. */
    private static void speak(int seconds) {
        // idleFor advances the paused main looper's clock, so work the screen scheduled for later
        // on the main thread runs as if the seconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** MainActivity's control for the screen, as the guard opens it. */
    private <T extends android.app.Activity> T open(int buttonId, Class<T> screen) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(buttonId).performClick();
        // The started intent is replayed into a new activity so that any extras the caller set
        // reach the screen; its class must match the one expected.
        Intent started = nextStarted(main);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void incidentWithTypesPhotoAndAudioIsReported() throws Exception {
        IncidentesActivity activity = open(R.id.btnIncidentes, IncidentesActivity.class);
        // The types arrive from a background request, so the list is awaited before use.
        waitFor(() -> activity.listView != null);
        // There are three types, with Robo first; positions 0 and 1, checked below, are Robo and
        // Incendio, which go out as ids 3 and 7.
        assertEquals(3, activity.listView.getCount());
        assertEquals("Robo", activity.listView.getItemAtPosition(0));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSendMme).getVisibility());
        // Confirming with nothing checked is refused with a toast, and the send button stays
        // hidden.
        activity.btnMmePop.performClick();
        assertEquals("Debe seleccionar al menos un tipo de incidencia", ShadowToast.getTextOfLatestToast());
        activity.listView.setItemChecked(0, true);
        activity.listView.setItemChecked(1, true);
        activity.btnMmePop.performClick();
        assertFalse(activity.popupWindow.isShowing());
        Button send = activity.findViewById(R.id.buttonSendMme);
        assertEquals(View.VISIBLE, send.getVisibility());

        // Counting posts first lets lastPost wait for the form of this send only.
        int before = posts("access_incidencia.php");
        send.performClick();
        // Checked types are not enough: a photo or an audio is required.
        assertEquals("Debe grabar al menos un audio o una foto para enviar", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_imagen).performClick();
        CameraApp.takePhoto(activity);
        Bitmap kept = BitmapFactory.decodeFile(storage("Fotografias_Srv/FotoIncidencia.jpg").getPath());
        // The incident photo is stored at 600x350 in Fotografias_Srv/FotoIncidencia.jpg, the same
        // file Plan Azul writes at 1024x768.
        assertEquals(600, kept.getWidth());
        assertEquals(350, kept.getHeight());
        Button record = activity.findViewById(R.id.scan_audiosave);
        record.performClick();
        // While recording, the button reads Finalizar; the next click stops the recording and
        // saves it to AudioQronda/test.mp4.
        assertEquals("Finalizar", record.getText().toString());
        speak(3);
        record.performClick();
        assertTrue(storage("AudioQronda/test.mp4").exists());
        ((EditText) activity.findViewById(R.id.textMme)).setText("Puerta forzada");
        send.performClick();

        Map<String, String> form = lastPost("access_incidencia.php", before);
        assertEquals(DEVICE, form.get("name"));
        // incs lists each checked type's id followed by a bar, so Robo and Incendio give 3|7|.
        assertEquals("3|7|", form.get("incs"));
        assertEquals("Puerta forzada", form.get("texto"));
        assertFalse(form.get("photo").isEmpty());
        assertFalse(form.get("audio").isEmpty());
        // On success the screen returns to MainActivity and shows the server's reply as a toast
        // that ends in a newline.
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Incidencia registrada (Robo, Incendio) de " + DEVICE + " con foto, audio, texto \"Puerta forzada\"\n",
                ShadowToast.getTextOfLatestToast());
        // A successful send deletes both the audio and the photo.
        assertFalse(storage("AudioQronda/test.mp4").exists());
        assertFalse(storage("Fotografias_Srv/FotoIncidencia.jpg").exists());
    }

    /**
     * With the backend stopped, each of the three screens reports its own connectivity message,
     * opens no other screen and keeps what the guard entered.
     */
    @Test
    public void uploadsThatCannotReachTheBackendKeepTheirMediaAndSaySo() throws Exception {
        IncidentesActivity incident = open(R.id.btnIncidentes, IncidentesActivity.class);
        waitFor(() -> incident.listView != null);
        incident.listView.setItemChecked(0, true);
        incident.btnMmePop.performClick();
        // The backend is stopped after the types have loaded, so only the send fails.
        PatrolBackend.stop();
        incident.findViewById(R.id.button_imagen).performClick();
        CameraApp.takePhoto(incident);
        File photo = storage("Fotografias_Srv/FotoIncidencia.jpg");
        sendAndExpectFailure(incident, incident.findViewById(R.id.buttonSendMme),
                "No se pudo enviar la incidencia debido a un problema de conectividad. Vuelva a intentarlo.");
        assertTrue(photo.exists());

        // No photo is taken on this screen; the incident's file, which the screens share, must
        // survive this failed send too.
        MmeActivity mme = Robolectric.setupActivity(MmeActivity.class);
        ((EditText) mme.findViewById(R.id.textMme)).setText("Ronda sin novedad");
        sendAndExpectFailure(mme, mme.findViewById(R.id.buttonSendMme),
                "No se pudo enviar la marcacion debido a un problema de conectividad. Vuelva a intentarlo.");
        assertTrue(photo.exists());
        assertEquals("Ronda sin novedad", ((EditText) mme.findViewById(R.id.textMme)).getText().toString());

        SstActivity sst = Robolectric.setupActivity(SstActivity.class);
        // The Plan Azul page is the first fragment, and its controls are reached through that
        // fragment's view.
        View tab = sst.getSupportFragmentManager().getFragments().get(0).getView();
        sendAndExpectFailure(sst, tab.findViewById(R.id.buttonSendMme),
                "No se pudo enviar el SST debido a un problema de conectividad. Vuelva a intentarlo.");
        assertTrue(photo.exists());
    }

    /**
     * Waits for the progress dialog to close, which marks the answer, then drains every started
     * intent. Each must lack a component, so no screen of the app was opened, while implicit ones
     * such as a camera request pass.
     */
    private static void sendAndExpectFailure(android.app.Activity screen, View send, String message) throws Exception {
        send.performClick();
        waitForProgressToEnd();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    /**
     * Two clicks in a row stop the recorder before any audio arrives. On both screens that record,
     * the button then offers Volver a Grabar and no file is left.
     */
    @Test
    public void recordingStoppedBeforeAnyAudioArrivedIsDropped() throws Exception {
        MmeActivity mme = Robolectric.setupActivity(MmeActivity.class);
        IncidentesActivity incident = Robolectric.setupActivity(IncidentesActivity.class);
        waitFor(() -> incident.listView != null);
        for (android.app.Activity screen : new android.app.Activity[]{mme, incident}) {
            Button record = screen.findViewById(R.id.scan_audiosave);
            record.performClick();
            record.performClick();
            assertEquals("Volver a Grabar", record.getText().toString());
            assertFalse(storage("AudioQronda/test.mp4").exists());
        }
    }

    @Test
    public void incidentTypesCannotLoadWithoutNetwork() {
        // With no active network the type list is never requested: a toast and a vibration follow,
        // and the send button stays hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = posts("access_listaincidencias.php");
        IncidentesActivity activity = Robolectric.setupActivity(IncidentesActivity.class);
        assertEquals("No se pudo configurar lista de incidencias. Vuelva a intentarlo.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSendMme).getVisibility());
        assertEquals(before, posts("access_listaincidencias.php"));
    }

    @Test
    public void multimediaMessageRecordsPlaysDeletesAndSends() throws Exception {
        MmeActivity activity = open(R.id.btnMme, MmeActivity.class);
        Button record = activity.findViewById(R.id.scan_audiosave);
        Button play = activity.findViewById(R.id.scan_audioplay);
        play.performClick();
        assertEquals("Debe Grabar un Audio, antes de reproducirlo", ShadowToast.getTextOfLatestToast());

        record.performClick();
        // Play is disabled while the recorder runs.
        assertFalse(play.isEnabled());
        ShadowMediaRecorder recorder = shadowOf(activity.grabadora);
        // 10000 ms is the cap the screen sets on the recorder, matching the 10 s spoken next.
        assertEquals(10000, recorder.getMaxDuration());
        // the recorder reaches its 10 s cap: the recording ends as if the guard had pressed stop
        speak(10);
        // The limit is delivered by calling the screen's own info listener with
        // MAX_DURATION_REACHED. The screen then releases the recorder and resets as on a manual
        // stop.
        recorder.getInfoListener().onInfo(activity.grabadora, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("Volver a Grabar", record.getText().toString());
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(activity.reproductor.isPlaying());

        // Deleting removes the recorded file and confirms it with a toast.
        activity.findViewById(R.id.scan_audiodelete).performClick();
        assertFalse(storage("AudioQronda/test.mp4").exists());
        assertEquals("Se ha eliminado la grabacion de audio.", ShadowToast.getTextOfLatestToast());

        // A fresh 2 s recording replaces the deleted one before the send.
        record.performClick();
        speak(2);
        record.performClick();
        activity.findViewById(R.id.button_imagen).performClick();
        CameraApp.takePhoto(activity);
        ((EditText) activity.findViewById(R.id.textMme)).setText("Ronda sin novedad");
        int before = posts("access_mme.php");
        activity.findViewById(R.id.buttonSendMme).performClick();
        Map<String, String> form = lastPost("access_mme.php", before);
        assertEquals(DEVICE, form.get("name"));
        assertEquals("Ronda sin novedad", form.get("texto"));
        assertFalse(form.get("photo").isEmpty());
        assertFalse(form.get("audio").isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The reply toast names the device and lists photo, audio and the text in quotes.
        assertEquals("Mensaje recibido de " + DEVICE + " con foto, audio, texto \"Ronda sin novedad\"\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planAzulPhotoIsResizedAndSent() throws Exception {
        // The only tab is PLAN AZUL; sending needs a photo, which is stored at 1024x768 and
        // deleted after the upload.
        SstActivity activity = open(R.id.btnSst, SstActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("PLAN AZUL", tabs.getTabAt(0).getText().toString());
        View tab = activity.getSupportFragmentManager().getFragments().get(0).getView();

        int before = posts("access_plan_azul.php");
        tab.findViewById(R.id.buttonSendMme).performClick();
        assertEquals("Debe tomar una foto para enviar", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.button_imagen).performClick();
        CameraApp.takePhoto(activity);
        Bitmap copy = BitmapFactory.decodeFile(storage("Fotografias_Srv/FotoIncidencia.jpg").getPath());
        assertEquals(1024, copy.getWidth());
        assertEquals(768, copy.getHeight());
        tab.findViewById(R.id.buttonSendMme).performClick();
        Map<String, String> form = lastPost("access_plan_azul.php", before);
        assertEquals(DEVICE, form.get("name"));
        assertFalse(form.get("photo").isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(storage("Fotografias_Srv/FotoIncidencia.jpg").exists());
    }

    @Test
    public void planAzulTabStillWorksWhenItsScreenIsRecreated() {
        ActivityController<SstActivity> sst = Robolectric.buildActivity(SstActivity.class).setup();
        // After recreate the fragment manager restores the page, and its button must still be
        // wired to the new activity.
        sst.recreate();
        View tab = sst.get().getSupportFragmentManager().getFragments().get(0).getView();
        tab.findViewById(R.id.buttonSendMme).performClick();
        assertEquals("Debe tomar una foto para enviar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planAzulAsksForStorageWhenItIsNotGranted() {
        // With write-storage denied, SstActivity asks for the four permissions in MainActivity's
        // order.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SstActivity activity = Robolectric.setupActivity(SstActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void keptPhotosAreListedAndEachIsUploaded() throws Exception {
        File folder = storage("Fotografias_Srv");
        folder.mkdirs();
        // Two 64x48 JPEGs are written into Fotografias_Srv before the screen opens, because the
        // screen lists the folder when it is created.
        for (String name : new String[]{"P01-ronda.jpg", "Z07-visita.jpg"}) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ZincroActivity activity = open(R.id.btnZincro, ZincroActivity.class);
        String listed = ((TextView) activity.findViewById(R.id.txArchivos)).getText().toString();
        assertTrue(listed, listed.contains("P01-ronda") && listed.contains("Z07-visita"));
        activity.findViewById(R.id.save_buttonz).performClick();
        // Each file is awaited at the backend by its name, and the Z07 bytes must still decode as
        // a 64-pixel-wide image.
        waitFor(() -> backend.photo("P01-ronda.jpg") != null && backend.photo("Z07-visita.jpg") != null);
        Bitmap received = BitmapFactory.decodeByteArray(backend.photo("Z07-visita.jpg"), 0, backend.photo("Z07-visita.jpg").length);
        assertNotNull(received);
        assertEquals(64, received.getWidth());
    }

    @Test
    public void keptFileThatIsNoPhotoIsSkippedAndThePhotosStillGo() throws Exception {
        File folder = storage("Fotografias_Srv");
        folder.mkdirs();
        // A text file sits next to one JPEG in the folder.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "notas.txt"))) {
            out.write("sin foto".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "P02-cierre.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ZincroActivity activity = open(R.id.btnZincro, ZincroActivity.class);
        activity.findViewById(R.id.save_buttonz).performClick();
        waitFor(() -> backend.photo("P02-cierre.jpg") != null);
        // Waiting until every shown dialog has closed makes the check below run after the whole
        // upload job, not just after the first file.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertNull(backend.photo("notas.txt"));
    }
}
