/*
 * Checks that TempFilesHelper keeps photos in the photo_report folder under the app's external
 * Pictures directory, and that compressImage scales and turns a large photo taken with an EXIF
 * turn and saves it as a JPEG. It also checks that a small photo keeps its size, that a file that
 * is not a picture keeps its bytes, and that a newly made helper finds the folder empty.
 */
package app.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TempFilesHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TempFilesHelper helper = new TempFilesHelper(true, context);

    /** Writes a camera-like JPEG of the given size into the file, with an EXIF orientation if not null. */
    private static void writeJpeg(File file, int width, int height, String orientation) throws IOException {
        // A plain blue bitmap is enough here, because the tests check only the size, the type and
        // the EXIF tag.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF tag is written after compressing, because the JPEG produced by Bitmap.compress
        // carries no orientation of its own.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile fills in only the size and MIME type and returns no
        // bitmap, so large files are cheap to check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void pictureTakenIsScaledTurnedAndSavedAsJpegInReportFolder() throws IOException {
        File photo = helper.getTempFile(0);
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report"),
                photo.getParentFile());
        writeJpeg(photo, 2048, 1536, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));

        helper.compressImage(context.getContentResolver(), 0);

        BitmapFactory.Options result = bounds(helper.getTempFile(0));
        assertEquals("image/jpeg", result.outMimeType);
        // 2048 by 1536 turned 90 degrees becomes 1536 by 2048, and halving each side gives 768 by
        // 1024.
        assertEquals(768, result.outWidth);
        assertEquals(1024, result.outHeight);
        // The pixels are already turned, so no orientation tag remains to turn them a second time.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, new ExifInterface(photo.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void smallPictureKeepsItsSizeNonPictureStaysAndPreparedFolderIsEmpty() throws IOException {
        File small = helper.getTempFile(0);
        writeJpeg(small, 640, 480, null);
        File text = helper.getTempFile(1);
        Files.write(text.toPath(), "no picture".getBytes());

        helper.compressImage(context.getContentResolver(), 0);
        helper.compressImage(context.getContentResolver(), 1);

        assertEquals(640, bounds(small).outWidth);
        assertEquals(480, bounds(small).outHeight);
        // A file that cannot be decoded as a picture is left byte for byte as it was.
        assertArrayEquals("no picture".getBytes(), Files.readAllBytes(text.toPath()));
        // Making a new helper with true empties the folder, so the two files written in this test
        // are gone.
        assertEquals(0, new TempFilesHelper(true, context).getTempFile(0).getParentFile().list().length);
    }
}
