/*
 * Converts between bitmaps, their PNG bytes and Base64 text; for the two byte conversions, null in
 * gives null out.
 */
package bo.gob.agetic.seguimiento.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageHelper {

    public static byte[] BitmapToByte(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap ByteToBitmap(byte[] bytes) {
        if (bytes == null) return null;
        // decodeByteArray yields null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap Base64ToBitmap(String base64) {
        return ByteToBitmap(Base64.decode(base64, Base64.DEFAULT));
    }
}
