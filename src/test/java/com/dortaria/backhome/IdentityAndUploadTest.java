package com.dortaria.backhome;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.dortaria.backhome.myself.activity.IdentityAuthActivity;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File upload for every part, and the identity check that uses it. */
public class IdentityAndUploadTest extends AppTestSupport {

    private static File pictureOnStorage(String name) throws Exception {
        File storage = new File(com.dortaria.backhome.update.UpdateTest.externalStorage(), Environment.DIRECTORY_DCIM);
        assertTrue(storage.isDirectory() || storage.mkdirs());
        File picture = new File(storage, name);
        Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    @Test
    public void uploadedFileIsServedBackAtItsPath() throws Exception {
        loginAs(PARENT);
        File picture = pictureOnStorage("avatar.jpg");
        String path = UploadFileUtil.uploadAvatar(picture.getPath()).blockingFirst().getPath();
        assertTrue(path, path.contains("/files/avatar/") && path.endsWith(".jpg"));
        try (InputStream in = new URL(path).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void identityPhotoIsUploadedReadAndTheUserMarkedChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        pictureOnStorage("idcard.jpg");
        loginAs("13800000005");
        assertFalse(UserUtil.isUserChecked());
        IdentityAuthActivity auth = launch(IdentityAuthActivity.class, new Intent());

        auth.findViewById(R.id.rl_upload_z).performClick();
        Intent pick = nextStarted(auth);
        ActivityController<MultiImageSelectorActivity> picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup();
        GridView grid = find(picker.get().getWindow().getDecorView(), GridView.class);
        // the first cell is the camera, the second the picture on the storage
        waitFor("pictures listed", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        assertTrue(picker.get().isFinishing());
        shadowOf(auth).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

        EditText number = auth.findViewById(R.id.et_id_card_no);
        EditText name = auth.findViewById(R.id.et_name);
        waitFor("form filled from the photo", () -> "440305198811204565".equals(number.getText().toString()));
        assertEquals("赵敏", name.getText().toString());

        auth.findViewById(R.id.btn_submit).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
        assertTrue(UserUtil.isUserChecked());
        assertTrue(backend("POST", "/api/v1/auth/login?phone=13800000005&password=" + PASSWORD)
                .getAsJsonObject("data").get("isCheck").getAsBoolean());
    }

    @Test
    public void identityFormRefusesMissingOrWrongFields() {
        loginAs("13800000005");
        IdentityAuthActivity auth = launch(IdentityAuthActivity.class, new Intent());
        EditText number = auth.findViewById(R.id.et_id_card_no);
        EditText name = auth.findViewById(R.id.et_name);
        View submit = auth.findViewById(R.id.btn_submit);

        submit.performClick();
        waitForToast(auth.getString(R.string.auth_input_id_number_hint));
        number.setText("12345");
        submit.performClick();
        waitForToast(auth.getString(R.string.auth_input_id_number_error));
        number.setText("440305198811204565");
        submit.performClick();
        waitForToast(auth.getString(R.string.auth_input_name_hint));
        // an old 15-digit number passes the form, the server wants the 18-digit one
        number.setText("440305881120456");
        name.setText("赵敏");
        submit.performClick();
        waitForToast("身份证号码不正确");
        assertFalse(UserUtil.isUserChecked());
        assertEquals(null, shadowOf(auth).getNextStartedActivity());
    }
}
