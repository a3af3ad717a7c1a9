/*
 * Drives the tag flows end to end. HomeActivity's ronda, apertura and cierre readings lead to
 * SubPuntosActivity and a post to access_pdo.php; MainActivity's zonal reading leads to
 * RegisterVisitActivity and a post to access_visita_pdo.php. Tags from FieldTag.discovered are
 * delivered with newIntent while the reading dialog shows, and the helpers chain readAtHome, then
 * subPuntosScreen, then incidentSheet. Failure cases cover the backend in maintenance, no network,
 * unknown or non-zonal points, tags without a message and replies that arrive after the screen was
 * recreated.
 */
package com.pe.jkperu.qrondas;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pe.jkperu.qrondas.stubs.CameraApp;
import com.pe.jkperu.qrondas.stubs.FieldTag;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NfcJobsTest extends AppTestBase {

    /** HomeActivity: the guard picks ronda (1), apertura (2) or cierre (3) and the tag is read. */
    private ActivityController<HomeActivity> readAtHome(int buttonId, int tipoMarcacion, String code) throws Exception {
        // The controller is kept because newIntent and recreate act through it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(buttonId).performClick();
        // show() commits the dialog asynchronously, so the test waits until it can be found before
        // reading its arguments.
        waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag(NFCReadFragment.TAG) != null);
        Fragment dialog = home.get().getSupportFragmentManager().findFragmentByTag(NFCReadFragment.TAG);
        assertEquals(tipoMarcacion, dialog.getArguments().getInt("tipoMarcacion"));
        // newIntent goes through onNewIntent, which passes the tag on only because the dialog is
        // showing.
        home.newIntent(FieldTag.discovered(code));
        return home;
    }

    private ActivityController<SubPuntosActivity> subPuntosScreen(int buttonId, int tipoMarcacion, String code) throws Exception {
        // The point lookup answers in the background, so nextStarted polls until SubPuntosActivity
        // has been started.
        Intent started = nextStarted(readAtHome(buttonId, tipoMarcacion, code).get());
        assertEquals(SubPuntosActivity.class.getName(), started.getComponent().getClassName());
        // Replaying the started intent carries the point's data into the new screen.
        return Robolectric.buildActivity(SubPuntosActivity.class, started).setup();
    }

    private SubPuntosActivity subPuntos(int buttonId, int tipoMarcacion, String code) throws Exception {
        return subPuntosScreen(buttonId, tipoMarcacion, code).get();
    }

    /** P01 with its third sub-point left unchecked: the sheet asks for its detail. */
    private View incidentSheet(SubPuntosActivity activity) throws Exception {
        // Taps toggle: positions 0 and 1 end checked, and 2, tapped twice, ends unchecked. That
        // leaves one pending sub-point, id 13, Luces perimetrales.
        ListView list = activity.findViewById(R.id.listSubPuntos);
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        tap(list, 2);
        // With a sub-point unchecked, buttonInc opens the incident sheet instead of registering.
        activity.findViewById(R.id.buttonInc).performClick();
        return sheet(activity).getView();
    }

    private static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    private static BottomSheetFragment sheet(SubPuntosActivity activity) throws Exception {
        // The sheet is committed asynchronously and is then the screen's only fragment.
        waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        return (BottomSheetFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void rondaWithEverySubPointCheckedIsRegistered() throws Exception {
        // P01 is Porton Principal with three sub-points; the register area appears only once all
        // three are checked.
        SubPuntosActivity activity = subPuntos(R.id.btnRonda, 1, "P01");
        assertEquals("Verifica Subpuntos de Porton Principal", ((TextView) activity.findViewById(R.id.editText)).getText().toString());
        ListView list = activity.findViewById(R.id.listSubPuntos);
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRegister).getVisibility());
        for (int i = 0; i < 3; i++) tap(list, i);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRegister).getVisibility());
        Button button = activity.findViewById(R.id.buttonInc);
        assertEquals("REGISTRAR RONDA", button.getText().toString());

        int before = posts("access_pdo.php");
        button.performClick();
        Map<String, String> mark = lastPost("access_pdo.php", before);
        // name joins the point code and the device id with a bar, and typePoint is the kind chosen
        // at HomeActivity.
        assertEquals("P01|" + DEVICE, mark.get("name"));
        assertEquals("1", mark.get("typePoint"));
        Intent next = nextStarted(activity);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // On success the screen returns to HomeActivity, and the reply toast names the point, the
        // place and the device.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Ronda registrada en P01*Porton Principal por " + DEVICE));
    }

    @Test
    public void incidentNeedsADetailPerUncheckedSubPointAndSendsItsPhoto() throws Exception {
        SubPuntosActivity activity = subPuntos(R.id.btnRonda, 1, "P01");
        View view = incidentSheet(activity);
        assertEquals("REGISTRAR INCIDENCIA", ((Button) activity.findViewById(R.id.buttonInc)).getText().toString());
        assertEquals("Registrando incidencia de Luces perimetrales", ((TextView) view.findViewById(R.id.titleIncidencia)).getText().toString());
        // lytAC, which holds the apertura and cierre fields, stays hidden for a ronda.
        assertEquals(View.GONE, view.findViewById(R.id.lytAC).getVisibility());

        int before = posts("access_pdo.php");
        // An empty detail is refused with a toast and a vibration, and nothing is posted.
        view.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Debe llenar una observacion para cada Subpunto", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        ((EditText) view.findViewById(R.id.textDetail)).setText("Foco quemado");
        // A photo makes the preview visible and travels Base64-encoded in the sub-point's entry.
        view.findViewById(R.id.button_cam).performClick();
        CameraApp.takePhoto(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageViewFoto).getVisibility());
        view.findViewById(R.id.btnRegistrar).performClick();
        Map<String, String> mark = lastPost("access_pdo.php", before);
        // Exactly one post arrives: the refused attempt sent nothing.
        assertEquals(before + 1, posts("access_pdo.php"));
        assertEquals("1", mark.get("typePoint"));
        // subPuntos is a JSON object keyed Count:1, Count:2 and so on, with one entry per pending
        // sub-point.
        JSONObject sub = new JSONObject(mark.get("subPuntos")).getJSONObject("Count:1");
        assertEquals(13, sub.getInt("spto_id"));
        assertEquals("Foco quemado", sub.getString("detail"));
        assertFalse(sub.getString("photo").isEmpty());
        // A ronda still sends the apertura and cierre fields, here as tipo_obs 1, horaminuto 0:0
        // and an empty textObs.
        assertEquals("1", mark.get("tipo_obs"));
        assertEquals("0:0", mark.get("horaminuto"));
        assertEquals("", mark.get("textObs"));
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void sheetKeepsItsDetailsWhenTheBackendFailsAndSendsThemOnRetry() throws Exception {
        SubPuntosActivity activity = subPuntos(R.id.btnRonda, 1, "P01");
        View view = incidentSheet(activity);
        ((EditText) view.findViewById(R.id.textDetail)).setText("Foco quemado");
        // In maintenance the backend refuses the mark. The screen stays, the sheet stays open with
        // its detail, and the retry sends the same text.
        backend.maintenance(true);
        view.findViewById(R.id.btnRegistrar).performClick();
        waitForProgressToEnd();
        assertEquals("No se pudo registrar ronda debido a su conexion de internet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(sheet(activity).isVisible());

        backend.maintenance(false);
        int before = posts("access_pdo.php");
        view.findViewById(R.id.btnRegistrar).performClick();
        JSONObject sub = new JSONObject(lastPost("access_pdo.php", before).get("subPuntos")).getJSONObject("Count:1");
        assertEquals("Foco quemado", sub.getString("detail"));
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void roundAndVisitThatTheBackendFailsStayForAnotherTry() throws Exception {
        // P02 has two sub-points; both are checked, so buttonInc registers the ronda without a
        // sheet.
        SubPuntosActivity round = subPuntos(R.id.btnRonda, 1, "P02");
        tap(round.findViewById(R.id.listSubPuntos), 0);
        tap(round.findViewById(R.id.listSubPuntos), 1);
        // Both screens are prepared before maintenance starts, so only their sends fail.
        RegisterVisitActivity visit = visitAfterReadingZ07();
        backend.maintenance(true);
        round.findViewById(R.id.buttonInc).performClick();
        waitForProgressToEnd();
        assertEquals("No se pudo obtener los punto de control debido a su conexion de internet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(round).getNextStartedActivity());

        ((EditText) visit.findViewById(R.id.obsRegVis)).setText("Tienda sin novedad");
        visit.findViewById(R.id.buttonRegistrarVisita).performClick();
        waitForProgressToEnd();
        assertEquals("No se pudo obtener los punto de control debido a su conexion de internet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(visit).getNextStartedActivity());
        // The observation typed on the visit survives the failed send.
        assertEquals("Tienda sin novedad", ((EditText) visit.findViewById(R.id.obsRegVis)).getText().toString());
    }

    @Test
    public void sheetIsShownAgainForTheSamePointWhenTheScreenIsRecreated() throws Exception {
        ActivityController<SubPuntosActivity> screen = subPuntosScreen(R.id.btnRonda, 1, "P01");
        incidentSheet(screen.get());
        // After recreate the sheet is restored for the same point and pending sub-point, and it
        // still sends under P01.
        screen.recreate();
        View view = sheet(screen.get()).getView();
        assertEquals("Registrando incidencia de Luces perimetrales", ((TextView) view.findViewById(R.id.titleIncidencia)).getText().toString());
        ((EditText) view.findViewById(R.id.textDetail)).setText("Foco quemado");
        int before = posts("access_pdo.php");
        view.findViewById(R.id.btnRegistrar).performClick();
        Map<String, String> mark = lastPost("access_pdo.php", before);
        assertEquals("P01|" + DEVICE, mark.get("name"));
        assertEquals(13, new JSONObject(mark.get("subPuntos")).getJSONObject("Count:1").getInt("spto_id"));
    }

    @Test
    public void eachUncheckedSubPointKeepsItsOwnDetail() throws Exception {
        SubPuntosActivity activity = subPuntos(R.id.btnRonda, 1, "P01");
        // Position 0 ends checked while 1 and 2 are each tapped twice, so sub-points 12 and 13 are
        // both pending and the spinner lists them in that order.
        ListView list = activity.findViewById(R.id.listSubPuntos);
        tap(list, 0);
        tap(list, 1);
        tap(list, 1);
        tap(list, 2);
        tap(list, 2);
        activity.findViewById(R.id.buttonInc).performClick();
        View view = sheet(activity).getView();
        Spinner pending = view.findViewById(R.id.UseItem);
        EditText detail = view.findViewById(R.id.textDetail);
        assertEquals(2, pending.getCount());
        detail.setText("Candado abierto");
        // Changing the selection swaps the detail field to that sub-point's own text, which is
        // empty so far; the swap runs on the main looper, hence the wait.
        pending.setSelection(1);
        waitFor(() -> detail.getText().length() == 0);
        assertEquals("Registrando incidencia de Luces perimetrales", ((TextView) view.findViewById(R.id.titleIncidencia)).getText().toString());
        int before = posts("access_pdo.php");
        view.findViewById(R.id.btnRegistrar).performClick();
        // The second sub-point still lacks a detail, so the send is refused.
        assertEquals("Debe llenar una observacion para cada Subpunto", ShadowToast.getTextOfLatestToast());
        detail.setText("Foco quemado");
        pending.setSelection(0);
        // Back on the first item, its own text returns.
        waitFor(() -> "Candado abierto".equals(detail.getText().toString()));

        view.findViewById(R.id.btnRegistrar).performClick();
        JSONObject subs = new JSONObject(lastPost("access_pdo.php", before).get("subPuntos"));
        // Entries follow spinner order: Count:1 is 12 with Candado abierto, and Count:2 is 13 with
        // Foco quemado.
        assertEquals(12, subs.getJSONObject("Count:1").getInt("spto_id"));
        assertEquals("Candado abierto", subs.getJSONObject("Count:1").getString("detail"));
        assertEquals(13, subs.getJSONObject("Count:2").getInt("spto_id"));
        assertEquals("Foco quemado", subs.getJSONObject("Count:2").getString("detail"));
    }

    @Test
    public void aperturaAndCierreAreRegisteredWithTheirType() throws Exception {
        // Apertura is kind 2 and cierre is kind 3; both use P02 with its two sub-points checked.
        int[][] kinds = {{R.id.btnApertura, 2}, {R.id.btnCierre, 3}};
        String[] labels = {"REGISTRAR APERTURA", "REGISTRAR CIERRE"};
        for (int k = 0; k < kinds.length; k++) {
            SubPuntosActivity activity = subPuntos(kinds[k][0], kinds[k][1], "P02");
            ListView list = activity.findViewById(R.id.listSubPuntos);
            tap(list, 0);
            tap(list, 1);
            Button button = activity.findViewById(R.id.buttonInc);
            assertEquals(labels[k], button.getText().toString());
            // Even with every sub-point checked, these kinds show the sheet first, with the kind's
            // label on its button.
            button.performClick();
            View view = sheet(activity).getView();
            // For these kinds the sheet hides the sub-point part and shows the observation, hour
            // and minute pickers.
            assertEquals(View.GONE, view.findViewById(R.id.lytSubpuntos).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.lytAC).getVisibility());
            assertEquals(labels[k], ((Button) view.findViewById(R.id.btnRegistrar)).getText().toString());
            ((Spinner) view.findViewById(R.id.listObserva)).setSelection(2);
            ((Spinner) view.findViewById(R.id.listHora)).setSelection(7);
            ((Spinner) view.findViewById(R.id.listMinuto)).setSelection(5);
            ((EditText) view.findViewById(R.id.textObservacion)).setText("Local asegurado");
            // An always-true condition idles the main looper once, so the selections are applied
            // before the send.
            waitFor(() -> true);

            int before = posts("access_pdo.php");
            // The pickers' values go in the same access_pdo.php form that a ronda uses.
            view.findViewById(R.id.btnRegistrar).performClick();
            Map<String, String> mark = lastPost("access_pdo.php", before);
            assertEquals("P02|" + DEVICE, mark.get("name"));
            assertEquals(String.valueOf(kinds[k][1]), mark.get("typePoint"));
            // Spinner positions 2, 7 and 5 arrive as tipo_obs 3, one above its position, and
            // horaminuto 7:5.
            assertEquals("3", mark.get("tipo_obs"));
            assertEquals("7:5", mark.get("horaminuto"));
            assertEquals("Local asegurado", mark.get("textObs"));
            // No sub-point is pending, so subPuntos is an empty object.
            assertEquals("{}", mark.get("subPuntos"));
            assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    /** MainActivity: the supervisor reads the tag of zonal point Z07, and its store's visit screen opens. */
    private RegisterVisitActivity visitAfterReadingZ07() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnVisitaZonal).performClick();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(NFCReadFragmentZonal.TAG) != null);
        // Z07 is a zonal point, so the dialog opens the visit screen with kind 4 as the
        // tipoMarcacion extra.
        main.newIntent(FieldTag.discovered("Z07"));
        Intent started = nextStarted(main.get());
        assertEquals(4, started.getIntExtra("tipoMarcacion", 0));
        return Robolectric.buildActivity(RegisterVisitActivity.class, started).setup().get();
    }

    @Test
    public void zonalVisitIsRegisteredForTheStore() throws Exception {
        RegisterVisitActivity visit = visitAfterReadingZ07();
        // Z07 belongs to Tienda Miraflores, which is shown in the heading.
        assertEquals("Registrando visita en la tienda Tienda Miraflores", ((TextView) visit.findViewById(R.id.editText)).getText().toString());

        int before = posts("access_visita_pdo.php");
        visit.findViewById(R.id.buttonRegistrarVisita).performClick();
        // Sending without an observation is refused.
        assertEquals("Debe ingresar una observacion.", ShadowToast.getTextOfLatestToast());

        visit.findViewById(R.id.buttonCamara).performClick();
        CameraApp.takePhoto(visit);
        ((EditText) visit.findViewById(R.id.obsRegVis)).setText("Tienda sin novedad");
        visit.findViewById(R.id.buttonRegistrarVisita).performClick();
        Map<String, String> form = lastPost("access_visita_pdo.php", before);
        assertEquals("Z07|" + DEVICE, form.get("name"));
        assertEquals("4", form.get("typePoint"));
        // Z07's point id 207 is sent as ptoId, beside typePoint 4 and the observation.
        assertEquals("207", form.get("ptoId"));
        assertEquals("Tienda sin novedad", form.get("obs"));
        assertFalse(form.get("photo").isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(visit).getComponent().getClassName());
        // The reply toast ends in a newline and mentions the photo.
        assertEquals("Visita registrada en Tienda Miraflores por " + DEVICE + ": Tienda sin novedad (con foto)\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointThatIsNotZonalShowsTheRepliesSnackbar() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnVisitaZonal).performClick();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(NFCReadFragmentZonal.TAG) != null);
        main.newIntent(FieldTag.discovered("P01"));
        // The snackbar is added to the view tree asynchronously, so its text view is awaited.
        waitFor(() -> main.get().findViewById(R.id.snackbar_text) != null);
        // A control point read for a zonal visit yields the server's message in a snackbar, and no
        // new screen opens.
        assertEquals("El punto P01 no es un punto de visita zonal.\n", ((TextView) main.get().findViewById(R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void replyThatArrivesAfterTheScreenWasRecreatedLeavesTheNewScreenReading() throws Exception {
        List<Runnable> requests = new ArrayList<>();
        // Each AsyncTask is queued instead of run, so the test releases a reply only after
        // recreate.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // P01 is a control point: HomeActivity's dialog finds its sub-points, the zonal one none.
        Object[][] screens = {{home, R.id.btnRonda, NFCReadFragment.TAG}, {main, R.id.btnVisitaZonal, NFCReadFragmentZonal.TAG}};
        for (Object[] screen : screens) {
            // The unchecked cast recovers the controller from the row; both hosts share
            // TagReaderActivity.
            ActivityController<? extends TagReaderActivity> reader = (ActivityController<? extends TagReaderActivity>) screen[0];
            reader.get().findViewById((int) screen[1]).performClick();
            waitFor(() -> reader.get().getSupportFragmentManager().findFragmentByTag((String) screen[2]) != null);
            reader.newIntent(FieldTag.discovered("P01"));
            reader.recreate();
            // The queued lookup for P01, started by the screen before it was recreated, runs only
            // now. Idling delivers its result, and the new screen must still have its dialog.
            requests.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag((String) screen[2]));
        }
    }

    @Test
    public void unknownPointShowsTheServersReply() throws Exception {
        HomeActivity home = readAtHome(R.id.btnRonda, 1, "X99").get();
        // For an unknown point the server's message is shown as a toast, and no screen opens.
        waitFor(() -> "El punto X99 no es un punto de control registrado.\n".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void tagWithoutMessageOrWithoutNetworkSendsNothing() throws Exception {
        int before = posts("get_subpuntos.php");
        // A null code gives a tag the dialog cannot read, and the dialog asks for another read.
        readAtHome(R.id.btnRonda, 1, null);
        waitFor(() -> "Error con lector NFC: Vuelva a leer el punto".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the lookup is never posted: a toast and a 1000 ms vibration
        // follow, and the dialog stays open for another read.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = readAtHome(R.id.btnRonda, 1, "P01").get();
        assertEquals("No se pudo validar punto de control debido a su conexion de internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The unchanged count proves get_subpuntos.php, the point lookup, was never called.
        assertEquals(before, posts("get_subpuntos.php"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(NFCReadFragment.TAG));
    }
}
