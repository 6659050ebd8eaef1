/*
 * Exercises the photo screens with native graphics, so bitmaps keep real pixels for checks. Before
 * each test a camera activity is registered for image-capture intents and the GPS provider is
 * turned on. standAt then sets the last known GPS fix. A photo is taken by shoot, which writes a
 * white JPEG to the file the app named, and then develop, which returns RESULT_OK. Pictures are
 * read back from DataBase by ids, and getPictures(0, 0, 0) lists the photos outside any
 * supervision.
 */
package bo.gob.agetic.seguimiento;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends ScreenTestBase {
    DataBase db;
    LocationManager locationManager;

    @Before
    public void cameraAndGps() {
        db = new DataBase(runner.app);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camara";
        camera.activityInfo.name = "Camara";
        // Without an activity resolving MediaStore.ACTION_IMAGE_CAPTURE, the capture intent would
        // have no camera to go to.
        shadowOf(runner.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        locationManager = (LocationManager) runner.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    void standAt(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Taps a button of a row, which the user must be able to see. */
    static void tapButton(RecyclerView rv, int position, int id) {
        View button = row(rv, position).findViewById(id);
        // performClick works on hidden views too, so visibility is checked first to test only what
        // a user can reach.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /** Opens the supervised project and takes a photo inside its area. */
    MainActivity supervisionPhotoTaken() throws Exception {
        MainActivity main = signInAndDownload();
        // The position is set before the project opens; these coordinates lie inside the first
        // project's area.
        standAt(-16.5705, -68.1602);
        tapRow((RecyclerView) main.findViewById(R.id.rv), 0);
        main.findViewById(R.id.photo_button).performClick();
        develop(main, shoot(main));
        return main;
    }

    @Test
    public void supervisionPhotoIsStampedAndKeptOnlyInsideTheArea() throws Exception {
        MainActivity main = supervisionPhotoTaken();

        List<Picture> pictures = db.getPictures(101, 201, 0);
        // The project already had one picture, so the new one is second.
        assertEquals(2, pictures.size());
        Picture photo = pictures.get(1);
        assertEquals("ACTIVO", photo.status);
        assertTrue(photo.location, photo.location.contains("-16.5705"));
        assertEquals(100, photo.icon.getWidth());
        // The photo is plain white, so a dark pixel in the upper part shows something was drawn
        // over it, while the lower pixel stays white.
        assertTrue(Color.red(photo.icon.getPixel(50, 30)) < 100);
        assertTrue(Color.red(photo.icon.getPixel(50, 60)) > 240);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.rvPictures)).getAdapter().getItemCount());

        main.findViewById(R.id.photo_button).performClick();
        ShadowActivity.IntentForResult shot = shoot(main);
        // Moved between shooting and the result, so the position checked is the one when the photo
        // comes back; it lies outside the area, so the count stays 2.
        standAt(-16.6000, -68.1602);
        develop(main, shot);
        assertEquals(2, db.getPictures(101, 201, 0).size());
    }

    @Test
    public void listButtonsUploadAPhotoAndDownloadOneKeptOnTheServer() throws Exception {
        MainActivity main = supervisionPhotoTaken();
        RecyclerView rv = main.findViewById(R.id.rvPictures);

        tapButton(rv, 1, R.id.btnUpload);
        assertEquals(RespuestaEnum.enviado, runner.runStartedService());
        // Uploading turns the photo's status to SUBIDO.
        assertEquals("SUBIDO", db.getPictures(101, 201, 0).get(1).status);

        tapButton(rv, 0, R.id.btnDownload);
        assertEquals(RespuestaEnum.descargado, runner.runStartedService());
        Picture downloaded = db.getPictures(101, 201, 0).get(0);
        assertEquals("SUBIDO", downloaded.status);
        // The downloaded picture's icon is the one the server sends, 8 pixels wide.
        assertEquals(8, downloaded.icon.getWidth());
    }

    @Test
    public void loosePhotoShowsInTheProjectGalleryAndCopyMovesItIntoTheSupervision() throws Exception {
        MainActivity main = signInAndDownload();
        standAt(-16.5705, -68.1602);
        // Built on its own, apart from the signed-in MainActivity.
        ActivityController<PicturesActivity> gallery = Robolectric.buildActivity(PicturesActivity.class).setup();
        gallery.get().findViewById(R.id.photo_button).performClick();
        ShadowActivity.IntentForResult shot = shoot(gallery.get());
        // The system recreates the screen while the camera app is in front.
        gallery.recreate();
        develop(gallery.get(), shot);
        String code = db.getPictures(0, 0, 0).get(0).code;

        tapRow((RecyclerView) main.findViewById(R.id.rv), 0);
        main.findViewById(R.id.gallery_button).performClick();
        RecyclerView rvGallery = main.findViewById(R.id.rvGallery);
        tapButton(rvGallery, 0, R.id.btnAdd);

        // Copying moves the photo: it leaves the loose list and becomes the supervision's second
        // picture with the same code.
        assertEquals(0, db.getPictures(0, 0, 0).size());
        assertEquals(code, db.getPictures(101, 201, 0).get(1).code);
    }

    @Test
    public void trashSendsASupervisionPhotoToTheGalleryAndDeletesALooseOne() throws Exception {
        MainActivity main = supervisionPhotoTaken();
        RecyclerView rv = main.findViewById(R.id.rvPictures);

        tapButton(rv, 1, R.id.btnTrash);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_aceptar).performClick();
        List<Picture> loose = db.getPictures(0, 0, 0);
        // Trashing a supervision photo moves it to the loose photos rather than deleting it.
        assertEquals(1, loose.size());

        main.findViewById(R.id.gallery_button).performClick();
        RecyclerView rvGallery = main.findViewById(R.id.rvGallery);
        tapButton(rvGallery, 0, R.id.btnTrash);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_aceptar).performClick();
        // In the gallery, trashing a loose photo keeps its record by code but removes its icon.
        assertNull(db.getPicture(loose.get(0).code).icon);
    }

    @Test
    public void shareStartsAChooserWithThePhoto() throws Exception {
        // No sign-in is needed to take and share a loose photo.
        standAt(-16.5705, -68.1602);
        PicturesActivity gallery = Robolectric.buildActivity(PicturesActivity.class).setup().get();
        gallery.findViewById(R.id.photo_button).performClick();
        develop(gallery, shoot(gallery));
        RecyclerView rv = gallery.findViewById(R.id.rvPictures);

        tapButton(rv, 0, R.id.btnShare);
        Intent chooser = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared address ends with the photo's code and .jpg.
        assertTrue(stream.toString(), stream.toString().endsWith(db.getPictures(0, 0, 0).get(0).code + ".jpg"));
    }
}
