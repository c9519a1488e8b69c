/*
 * Decides whether to offer an upgrade, then runs the download and install for it. checkUpgrade
 * reads the UpgradeEntity held by RobotApplication and compares its versionCode with the installed
 * one. If it is newer, showDialog wires UpdateDialog's buttons to a FileDownloadTask. The task's
 * listener drives the progress text, checks the MD5 of the downloaded file, and either opens the
 * package installer or shows a toast.
 */
package robot.kidsblock.fdx.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;

/**
 * Compares the upgrade info that the splash screen read with the app's version. A newer one
 * shows UpdateDialog; confirm downloads the APK, checks its MD5 and hands it to the installer.
 * fromUser says whether to tell the user when there is nothing newer.
 */
public class UpgradeUtil {
    private static final String TAG = "UpgradeUtil";

    private final Activity mActivity;
    private final boolean fromUser;

    public UpgradeUtil(Activity activity, boolean fromUser) {
        this.mActivity = activity;
        this.fromUser = fromUser;
    }

    public void checkUpgrade() {
        UpgradeEntity entity = ((RobotApplication) mActivity.getApplication()).getUpgradeEntity();
        // An entity that was never loaded is treated the same as one that is not newer. The user
        // hears about it only when fromUser is set.
        if (entity == null || !isNewer(entity)) {
            if (fromUser) {
                Toast.makeText(mActivity, R.string.upgrade_latest, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        showDialog(entity);
    }

    private boolean isNewer(UpgradeEntity entity) {
        if (entity.getVersionCode() == null) {
            return false;
        }
        try {
            int current = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            // Example: an entity versionCode of "12 " trims to 12, which beats an installed 11, so
            // the result is true. Equal codes give false. Text that is not a number throws inside
            // the try and also gives false.
            return Integer.parseInt(entity.getVersionCode().trim()) > current;
        } catch (Exception e) {
            Logger.d(TAG, "no usable version: " + e);
            return false;
        }
    }

    private void showDialog(final UpgradeEntity entity) {
        final UpdateDialog dialog = new UpdateDialog(mActivity, R.style.FullDialogTheme);
        final FileDownloadTask task = new FileDownloadTask(mActivity);
        dialog.show();
        dialog.setVersion(entity.getVersionName());
        dialog.setUpgradeDesc(entity.getChangeLog());
        task.setProgressListener(new FileDownloadTask.DownLoadingListener() {
            @Override
            public void onProgress(int progress) {
                dialog.setRateText(progress);
            }

            @Override
            public void downloadSuccess(File file) {
                dialog.dismiss();
                // The comparison ignores case, so an upper-case digest in the XML still matches. A
                // missing md5 becomes the text "null", which never equals a hex digest.
                if (md5(file).equalsIgnoreCase(String.valueOf(entity.getMd5()).trim())) {
                    install(file);
                } else {
                    Toast.makeText(mActivity, R.string.upgrade_md5_fail, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void downloadFail() {
                dialog.dismiss();
                Toast.makeText(mActivity, R.string.upgrade_fail, Toast.LENGTH_LONG).show();
            }
        });
        dialog.setBtnListener(new UpdateDialog.BtnListener() {
            @Override
            public void okClick() {
                // The download starts only on confirm, using the uri from the XML.
                task.execute(entity.getUri());
            }

            @Override
            public void cancelClick() {
                task.setCanceled(true);
            }
        });
    }

    private void install(File apk) {
        // The authority must match the FileProvider entry in the manifest, and the APK must lie in
        // a folder that provider shares.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content uri. NEW_TASK starts the installer in
        // its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    /**
     * Reads the file in 8 KB chunks, so a large APK is never held in memory whole. Any failure
     * returns "".
     */
    static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // For a Byte argument, %02x prints the unsigned value in two lower-case digits:
                // 0x0a gives "0a" and -1 gives "ff", so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
