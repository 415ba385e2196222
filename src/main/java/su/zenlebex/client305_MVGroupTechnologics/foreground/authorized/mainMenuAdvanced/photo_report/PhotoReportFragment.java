package su.zenlebex.client305_MVGroupTechnologics.foreground.authorized.mainMenuAdvanced.photo_report;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import app.photo.TempFilesHelper;
import app.ui.Logger;
import su.zenlebex.client305_MVGroupTechnologics.R;

/**
 * The photo report the dispatcher asks for: each photo is taken with the camera into the next of
 * TempFilesHelper's files (the folder is emptied when the screen opens), compressed there and
 * shown below the others.
 */
public class PhotoReportFragment extends Fragment {
    /** The FileProvider of the manifest, through which the camera writes the file. */
    private static final String AUTHORITY = "su.zenlebex.client305_MVGroupTechnologics.fileprovider";
    private TempFilesHelper tempFiles;
    private int taken;
    private LinearLayout photos;
    private final ActivityResultLauncher<Uri> camera =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tempFiles = new TempFilesHelper(true, requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_report, container, false);
        photos = view.findViewById(R.id.photoReportPhotos);
        view.findViewById(R.id.photoReportTakeButton).setOnClickListener(v -> takePhoto());
        for (int i = 0; i < taken; i++) {
            showPhoto(i);
        }
        return view;
    }

    private void takePhoto() {
        try {
            // A cancelled photo leaves its slot to the next one.
            File file = tempFiles.createTempFile(taken, ".jpg");
            camera.launch(FileProvider.getUriForFile(requireContext(), AUTHORITY, file));
        } catch (IOException e) {
            Logger.log(TempFilesHelper.logTag, "Ошибка создания файла: " + e.getLocalizedMessage());
        }
    }

    private void onPictureTaken(Boolean saved) {
        if (!saved) {
            return;
        }
        tempFiles.compressImage(requireContext().getContentResolver(), taken);
        showPhoto(taken++);
    }

    private void showPhoto(int index) {
        ImageView image = new ImageView(requireContext());
        image.setAdjustViewBounds(true);
        image.setImageBitmap(BitmapFactory.decodeFile(((File) tempFiles.tempFiles.get(index)).getPath()));
        photos.addView(image);
    }
}
