/*
 * Drives the item screens of the second downloaded project through Robolectric. Each test signs in
 * and downloads, opens the project's list of items and checks photo slots, adding, deleting and
 * sending entries, the form's measures and the rows of the list. Entries are typed into the dialog
 * fragment tagged "TEXT" and then read back from DataBase, whose Data5 holds the entry's JSON.
 */
package bo.gob.agetic.seguimiento;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.fragments.ProjectSingleFragmentCPItemsDetail;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComputosTest extends ScreenTestBase {

    /** Opens the FDI project's items screen, then the detail of the item at the position. */
    MainActivity openItem(int position) throws Exception {
        // Project row 1 is the second project, whose items list is then tapped at the position.
        MainActivity main = signInAndDownload();
        tapRow((RecyclerView) main.findViewById(R.id.rv), 1);
        tapRow((RecyclerView) main.findViewById(R.id.rvItems), position);
        return main;
    }

    /** Taps add on the item detail, types each (field id, text) pair into the form and returns it unsaved. */
    View fillNewComputo(MainActivity main, Object... fieldsAndTexts) {
        main.findViewById(R.id.btn_add_progress).performClick();
        idle();
        // The click posts the dialog's transaction; idle runs it so the fragment tagged "TEXT"
        // exists here.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TEXT");
        View form = dialog.getView();
        // Arguments come in pairs, a view id and then its text, so their count must be even.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((TextView) form.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        return form;
    }

    @Test
    public void fdiProjectOpensItsItemsWithFourPhotoSlotsEach() throws Exception {
        MainActivity main = signInAndDownload();
        RecyclerView projects = main.findViewById(R.id.rv);
        assertEquals(2, projects.getAdapter().getItemCount());
        tapRow(projects, 1);

        RecyclerView items = main.findViewById(R.id.rvItems);
        // Six items; row 1's column4 shows the downloaded value, and items 401 and 404 each come
        // with four photo slots.
        assertEquals(6, items.getAdapter().getItemCount());
        View item = row(items, 1);
        assertEquals("Replanteo y trazado", ((TextView) item.findViewById(R.id.project_name)).getText().toString());
        assertEquals("1125.0", ((TextView) item.findViewById(R.id.column4)).getText().toString());
        DataBase db = new DataBase(runner.app);
        assertEquals(4, db.getPictures(102, 202, 401).size());
        assertEquals(4, db.getPictures(102, 202, 404).size());
    }

    @Test
    public void galleryPickAndCameraFillItemPhotoSlots() throws Exception {
        MainActivity main = openItem(1);
        main.findViewById(R.id.btn_pictures).performClick();
        RecyclerView slots = main.findViewById(R.id.rvGallery);
        row(slots, 1).findViewById(R.id.project_icon).performClick();
        // The alert's first item picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowActivity.IntentForResult pick;
        // Other activities started for a result are skipped until the gallery pick is found.
        do {
            pick = shadowOf(main).getNextStartedActivityForResult();
        } while (!Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()));
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        idle();

        RecyclerView rows = main.findViewById(R.id.rvItems);
        // Filling a slot adds no row to the entries list.
        assertEquals(1, rows.getAdapter().getItemCount());
        Picture slot = new DataBase(runner.app).getPictures(102, 202, 401).get(1);
        assertTrue(slot.code, slot.code.startsWith("foto2_401"));
        assertEquals("ACTIVO", slot.status);
        // No position is set in this test, so the slot gets the zero point.
        assertEquals("{\"type\":\"Point\",\"coordinates\":[0,0]}", slot.location);

        row(slots, 3).findViewById(R.id.project_icon).performClick();
        // The alert's second item uses the camera; slot 3's code starts with "plano_" instead of
        // the form slot 1 got.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        develop(main, shoot(main));
        Picture plano = new DataBase(runner.app).getPictures(102, 202, 401).get(3);
        assertTrue(plano.code, plano.code.startsWith("plano_"));
        assertEquals("ACTIVO", plano.status);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void computoIsAddedWithItsUnitsFormulaDeletedAndSent() throws Exception {
        MainActivity main = openItem(1);
        fillNewComputo(main, R.id.description, "Acera norte", R.id.cantidad, "2", R.id.largo, "3", R.id.alto, "1.5")
                .findViewById(R.id.btn_guardar).performClick();
        idle();

        DataBase db = new DataBase(runner.app);
        List<Data> computos = db.getComputosMetricos(202, 401);
        assertEquals(2, computos.size());
        JSONObject nuevo = new JSONObject(computos.get(1).Data5);
        // 2 × 3 × 1.5 gives the partial quantity 9.0, and largo × alto, 3 × 1.5, gives the area
        // 4.5; the new entry comes second after the downloaded one.
        assertEquals("9.0", nuevo.getString("cantidad_parcial"));
        assertEquals("4.5", nuevo.getString("area"));

        RecyclerView rows = main.findViewById(R.id.rvItems);
        row(rows, 0).findViewById(R.id.btn_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_aceptar).performClick();
        // Removal only marks the entry ELIMINADO, so entry 601 can still be read from the
        // database.
        assertEquals("ELIMINADO", db.getComputoMetrico(601, "").Data6);

        main.findViewById(R.id.btn_upload).performClick();
        assertEquals(RespuestaEnum.enviadoCP, runner.runStartedService());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_project_content) instanceof ProjectSingleFragmentCPItemsDetail);
        // After sending, the screen stays on the item detail and the first entry's Data1 is at
        // least 1000.
        assertTrue(Integer.parseInt(db.getComputosMetricos(202, 401).get(0).Data1) >= 1000);
    }

    @Test
    public void m3ItemFormShowsItsDimensionsAndComputesTheVolumeTimesCantidad() throws Exception {
        MainActivity main = openItem(2);
        // This item measures in three dimensions, so largo, ancho and alto are all shown.
        View form = fillNewComputo(main, R.id.cantidad, "3", R.id.largo, "2", R.id.ancho, "1.5", R.id.alto, "0.8");
        for (int layout : new int[] {R.id.largoLayout, R.id.anchoLayout, R.id.altoLayout}) {
            assertEquals(View.VISIBLE, form.findViewById(layout).getVisibility());
        }
        form.findViewById(R.id.btn_guardar).performClick();
        idle();

        JSONObject nuevo = new JSONObject(new DataBase(runner.app).getComputosMetricos(202, 402).get(0).Data5);
        // The expected text is String.valueOf of the double product 2 × 1.5 × 0.8 × 3.0, so the
        // saved value must match it digit for digit, rounding included.
        assertEquals(String.valueOf(2 * 1.5 * 0.8 * 3.0), nuevo.getString("cantidad_parcial"));
    }

    @Test
    public void formKeepsAnEntryWithABlankMeasureUnsavedAndBackClosesIt() throws Exception {
        MainActivity main = openItem(1);
        // No alto is typed, so saving stores nothing and the form stays open.
        fillNewComputo(main, R.id.description, "Sin alto", R.id.cantidad, "2", R.id.largo, "3")
                .findViewById(R.id.btn_guardar).performClick();
        idle();
        assertEquals(1, new DataBase(runner.app).getComputosMetricos(202, 401).size());
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TEXT");
        assertNotNull(form);

        // Cancelling the dialog, as Back does, removes its fragment once the looper runs.
        form.getDialog().cancel();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TEXT"));
    }

    @Test
    public void aReusedRowOfAnEntryWithoutMeasuresShowsNoTotal() throws Exception {
        MainActivity main = signInAndDownload();
        // Added straight to the database before the items list opens, so it shows as row 1 after
        // the downloaded entry.
        new DataBase(runner.app).newComputoMetrico(202, 401, 0, "sin-medidas", "ACTUALIZADO",
                "{\"descripcion\":\"Sin medidas\",\"cantidad\":\"2\",\"fid_item\":401,\"fid_supervision\":202}");
        tapRow((RecyclerView) main.findViewById(R.id.rv), 1);
        tapRow((RecyclerView) main.findViewById(R.id.rvItems), 1);
        RecyclerView rows = main.findViewById(R.id.rvItems);
        RecyclerView.ViewHolder holder = rows.getChildViewHolder(row(rows, 0));
        TextView total = holder.itemView.findViewById(R.id.column6);
        // Row 0, the downloaded entry, shows a total.
        assertTrue(total.getText().length() > 0);

        // Binding the same holder to the entry without measures must clear the total left from row
        // 0.
        rows.getAdapter().onBindViewHolder(holder, 1);
        assertEquals("", total.getText().toString());
    }
}
