package app.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.Logger;

/**
 * Вспомогательные методы для работы с временными файлами
 * Используется при фото-отчете
 */

public class TempFilesHelper {
    static public String logTag = "TempFilesHelper";
    // Служебная директория, куда складываются временные фотки
    private File photoDir;
    public List tempFiles;

    /**
     * With prepare true, files left in photo_report by earlier runs are deleted. The tempFiles
     * list always starts empty either way.
     */
    public TempFilesHelper(boolean prepare, Context context) {
        this.tempFiles = new ArrayList();
        this.photoDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report");
        if (prepare) {
            this.prepareDirectory();
        }
    }

    // Вычисляем коэффициент, который будем использовать для уменьшения фотки до max допустимого размера
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns only a power of two, and 1 when the image already fits. For example, with
        // 4000x3000 and a request of 1024x1024, the loop moves 1 to 2 to 4 and returns 4, which
        // decodes at 1000x750.
        if (height > reqHeight || width > reqWidth) {
            while ((height / inSampleSize) > reqHeight
                    || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Считываем угол ориентации файла
    private static int readExifRotation(Uri fileUri) throws IOException {
        ExifInterface exif = new ExifInterface(fileUri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    // Сжимаем
    public void compressImage(ContentResolver cr, int itemNum) {
        Bitmap decoded = null;
        Bitmap rotated = null;
        FileOutputStream out = null;
        try {
            // Файл
            File file = this.getTempFile(itemNum);
            // Поворот фотки
            int rotation = TempFilesHelper.readExifRotation(Uri.fromFile(file));
            // Получили размеры
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode fills outWidth/outHeight without allocating pixels.
            // calculateInSampleSize needs these values first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Сжали фотку и прочитали
            options.inSampleSize = TempFilesHelper.calculateInSampleSize(options, 1024, 1024);
            // RGB_565 uses half the memory of ARGB_8888 and has no alpha, which JPEG output does
            // not need.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            // If decoding fails, decoded is null and getWidth throws. The exception is logged and the
            // file is left as it was, because the output stream is not opened yet.
            decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Повернули
            Matrix matrix = new Matrix();
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), matrix, false);
            // Записали
            out = new FileOutputStream(file);
            // compress writes no EXIF. That is why the rotation is applied to the pixels above.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception ex) {
            Logger.log(logTag, "Ошибка сжатия изображения: " + ex.getLocalizedMessage());
        } finally {
            if (decoded != null) {
                decoded.recycle();
            }
            if (rotated != null) {
                rotated.recycle();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.log(logTag, "Ошибка закрытия файла: " + ex.getLocalizedMessage());
            }
        }
    }

    // Создаем и помещаем в коллекцию временный файл
    public File createTempFile(int itemNum, String extension) throws IOException {
        File result = File.createTempFile("photo_sender_" + Integer.toString(itemNum), extension, this.photoDir);
        // Only the unique name is kept. The empty file is removed so that whoever writes the photo
        // creates it.
        result.delete();
        // tempFiles is indexed by itemNum. add(itemNum, ...) throws IndexOutOfBoundsException when
        // itemNum > size, so new slots must be created in order 0, 1, 2 and so on.
        if (itemNum < this.tempFiles.size()) {
            this.tempFiles.set(itemNum, result);
        } else {
            this.tempFiles.add(itemNum, result);
        }
        return result;
    }

    // Получаем, если уже создан в коллекции, или создаем
    public File getTempFile(int itemNum) throws IOException {
        File result;
        // Returns the cached File even if nothing exists on disk at that path yet.
        if (this.tempFiles.size() > itemNum) {
            result = (File) this.tempFiles.get(itemNum);
        } else {
            result = createTempFile(itemNum, ".jpg");
        }
        return result;
    }

    // Подготовить служебную директорию и очистить её
    public void prepareDirectory() {
        if (!photoDir.exists()) {
            photoDir.mkdir();
        } else {
            try {
                // list() returns null on an I/O error. The resulting exception is caught and
                // logged. Deletion is not recursive.
                String[] children = photoDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(photoDir, children[i]).delete();
                }
            } catch (Exception ex) {
                Logger.log(logTag, "Ошибка очистки временной директории: " + ex.getLocalizedMessage());
            }

        }

    }
}
