/*
 * Builds PicturesActivity through its lifecycle as declared in the manifest, and checks that the
 * photo button exists and that the photo list has its adapter.
 */
package bo.gob.agetic.seguimiento;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PicturesActivityTest {
    @Test
    public void opensFromManifest() {
        PicturesActivity activity = Robolectric.buildActivity(PicturesActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.photo_button));
        RecyclerView rv = activity.findViewById(R.id.rvPictures);
        assertNotNull(rv.getAdapter());
    }
}
