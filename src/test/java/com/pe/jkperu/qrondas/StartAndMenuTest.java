/*
 * Starts the app from its launcher intent and checks that MainActivity requests the four
 * permissions in PERMISOS, labels its five buttons and builds a five-item options menu. It then
 * opens eight screens, each with the extras it needs. On every screen it clicks each of the five
 * menu items. The test checks that the item for the current screen starts nothing and that every
 * other item starts its target activity.
 */
package com.pe.jkperu.qrondas;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import com.pe.jkperu.qrondas.entity.RequestVisitZonal;
import com.pe.jkperu.qrondas.entity.SubPunto;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndMenuTest extends AppTestBase {

    /**
     * The order matters: assertArrayEquals compares these position by position with the
     * permissions the activity requested.
     */
    private static final String[] PERMISOS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    @Test
    public void launcherOpensWithItsControlsMenuAndPermissionRequest() {
        // The permissions are denied before launch so that MainActivity has to request them.
        shadowOf(app).denyPermissions(PERMISOS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertArrayEquals(PERMISOS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Five slots, one per id in ids, in the same order as the expected labels.
        String[] controls = new String[5];
        int[] ids = {R.id.btnVisitaZonal, R.id.btnIncidentes, R.id.btnMme, R.id.btnSst, R.id.btnZincro};
        for (int i = 0; i < ids.length; i++) controls[i] = ((Button) main.findViewById(ids[i])).getText().toString();
        assertEquals(Arrays.asList("VISITA ZONAL", "INCIDENCIAS", "MENSAJE MULTIMEDIA", "PLAN AZUL", "SINCRONIZAR FOTOS"), Arrays.asList(controls));
        // The PopupMenu only supplies an empty Menu to fill. Its anchor, the decor view, has no
        // effect on the count.
        Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(5, menu.size());
    }

    @Test
    public void everyMenuOpensTheOtherScreens() throws Exception {
        // items and targets are parallel arrays: items[i] should start targets[i]. For example,
        // action_patrol starts HomeActivity and action_home starts MainActivity.
        int[] items = {R.id.action_home, R.id.action_patrol, R.id.action_message, R.id.action_schedule, R.id.action_events};
        Class<?>[] targets = {MainActivity.class, HomeActivity.class, MessagesActivity.class, SchedulesActivity.class, EventsActivity.class};
        ArrayList<SubPunto> subPuntos = new ArrayList<>(Arrays.asList(new SubPunto(11, "Puerta de ingreso", "P01*Porton Principal", false)));
        ArrayList<RequestVisitZonal> tiendas = new ArrayList<>(Arrays.asList(new RequestVisitZonal("Z07*Ingreso Tienda", "Tienda Miraflores", "3", "Z07", "45", "207")));
        // SubPuntosActivity and RegisterVisitActivity are built with listaSubPuntos, punto and
        // tipoMarcacion extras. They receive a SubPunto list with tipoMarcacion 1 and a
        // RequestVisitZonal list with tipoMarcacion 4.
        Intent[] screens = {
                new Intent(app, MainActivity.class), new Intent(app, HomeActivity.class), new Intent(app, MessagesActivity.class),
                new Intent(app, SchedulesActivity.class), new Intent(app, EventsActivity.class), new Intent(app, SstActivity.class),
                new Intent(app, SubPuntosActivity.class).putExtra("listaSubPuntos", subPuntos).putExtra("punto", "P01").putExtra("tipoMarcacion", 1),
                new Intent(app, RegisterVisitActivity.class).putExtra("listaSubPuntos", tiendas).putExtra("punto", "Z07").putExtra("tipoMarcacion", 4)};
        for (Intent screen : screens) {
            // The class is read back from the intent's component so that the same intent, with its
            // extras, builds the activity.
            Class<? extends Activity> type = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, screen).setup().get();
            for (int i = 0; i < items.length; i++) {
                shadowOf(activity).clickMenuItem(items[i]);
                // SstActivity, SubPuntosActivity and RegisterVisitActivity are not in targets, so
                // on those screens all five items must start an activity.
                if (targets[i] == type) {
                    waitFor(() -> true);
                    // The screen's simple name is the assertion message, so a failure names the
                    // screen that started something.
                    assertNull(type.getSimpleName(), shadowOf(activity).getNextStartedActivity());
                } else {
                    assertEquals(type.getSimpleName(), targets[i].getName(), nextStarted(activity).getComponent().getClassName());
                }
            }
        }
    }
}
