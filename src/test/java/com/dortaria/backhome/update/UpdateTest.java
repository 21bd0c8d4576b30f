package com.dortaria.backhome.update;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check on the home screen, and the update download. */
public class UpdateTest extends AppTestSupport {

    /** The showing dialog whose view has the given id, or null. */
    private static Dialog showing(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Points the external storage at the folder of the public directories, as on a device, and makes the
     * FileProvider read its roots again (it keeps them in a static cache, from an earlier test's folders).
     */
    public static File externalStorage() throws Exception {
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return storage;
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = new File(externalStorage(), Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // the system binds the app's own DownloadService
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
                service.onBind(bind));
        backend("POST", "/stub/version?version=v2.3.0");
        loginAs(PARENT);

        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("update dialog", () -> showing(R.id.tv_force_update) != null);
        Dialog update = showing(R.id.tv_force_update);
        assertEquals("发现新版本:v2.3.0", ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
        update.findViewById(R.id.tv_ok).performClick();
        // the stand-in device is on a mobile network: the cost warning first
        waitFor("cost warning", () -> showing(R.id.tv_positive_button) != null);
        showing(R.id.tv_positive_button).findViewById(R.id.tv_positive_button).performClick();

        Intent[] install = new Intent[1];
        waitFor("install", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(downloads, main.getString(R.string.download_file_name, "v2.3.0"));
        assertTrue(install[0].getData().toString(), install[0].getData().toString().endsWith(apk.getName()));
        assertTrue(apk.length() > 0);
        Dialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.pb_progress) != null) {
                progress = d;
            }
        }
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_progress)).getProgress());
        assertTrue(!progress.isShowing());
        // the download notification has its channel, and the service is let go
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getNotificationChannel("update") != null);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void onlyANewerVersionIsOffered() {
        loginAs(PARENT);
        String[] versions = {"2.2.0", "v2.2.0", "2.1.9", "2.3", "3"};
        boolean[] offered = {false, false, false, true, true};
        for (int i = 0; i < versions.length; i++) {
            backend("POST", "/stub/version?version=" + versions[i]);
            ShadowDialog.reset();
            MainActivity main = launch(MainActivity.class, new Intent());
            assertShows(main, "阳光幼儿园大一班");
            if (offered[i]) {
                waitFor("update dialog for " + versions[i], () -> showing(R.id.tv_force_update) != null);
            } else {
                assertNull(versions[i], showing(R.id.tv_force_update));
            }
            main.finish();
        }
    }
}
