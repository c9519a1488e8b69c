/*
 * Downloads one file over HTTP on a background thread into an app folder, writing to a .tmp file
 * and renaming it once the stream ends. Creating the task wipes that folder. The listener must be
 * set before execute, because progress, success and failure go to it without a null check, through
 * onProgressUpdate and onPostExecute on the UI thread. A cancel flag set from outside is checked
 * on each read and makes the task stop with no failure callback.
 */
package robot.kidsblock.fdx.upgrade;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.FileUtils;

public class FileDownloadTask extends AsyncTask<String, Integer, File> {
    private final static String TAG = FileDownloadTask.class.getSimpleName();
    private DownLoadingListener mProgressListener;
    private String downloadpath = null;
    /**
     * Set through setCanceled; read during the read loop in doInBackground and again in
     * onPostExecute to decide whether to report failure.
     */
    private boolean isCancelled = false;


    FileDownloadTask(Activity act) {
        // Clears the upgrade folder at once, so files from earlier downloads, including any .tmp
        // file, are gone before this task runs.
        downloadpath = FileUtils.getFilePath(act, "upgrade");
        removeHistoryUpdateFile();
    }

    public void setProgressListener(DownLoadingListener listener) {
        this.mProgressListener = listener;
    }

    public void setCanceled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    @Override
    protected File doInBackground(String... params) {
        // Only the first argument is used; its last path segment becomes the saved file name.
        String httpUrl = params[0];
        //创建文件保存的路径
        File path = new File(downloadpath);

        if (!path.exists()) {
            path.mkdirs();
        }

        String fileName = getFileNameFromUrl(httpUrl);
        Logger.d(TAG, "down http url=" + httpUrl);
        File outputFile = new File(downloadpath, fileName);
        //创建临时文件
        String tmpFileName = fileName + ".tmp";
        File tmpFile = new File(downloadpath, tmpFileName);
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream is = null;
        try {
            URL url = new URL(httpUrl);//创建连接
            connection = (HttpURLConnection) url.openConnection();
            //从临时文件已有的长度继续下载
            connection.setRequestProperty("RANGE", "bytes="
                    + tmpFile.length() + "-");

            // The Range header asks for bytes from the .tmp file's current length; since the
            // constructor emptied the folder, that length is normally 0 and the whole file is
            // requested.
            connection.connect();
            // -1 when the server sends no length, which turns off the periodic progress reports
            // below.
            int fileLength = connection.getContentLength();
            // 下载文件
            is = connection.getInputStream();

            int input = 0;
            int totalDownloaded = 0;
            int packNum = 0;
            byte[] tmpBuff = new byte[1024];
            // Opened in append mode so new bytes follow any already in the .tmp file, matching the
            // Range start.
            outputStream = new FileOutputStream(tmpFile, true);
            int percent = 0;
            while ((input = is.read(tmpBuff)) != -1) {
                if (!isCancelled) {
                    totalDownloaded += input;
                    packNum++;
                    // Reports once every 300 reads of at most 1024 bytes each. Example: 153600 of
                    // 1024000 bytes gives 0.15, formatted as "0.15", so 15 is published.
                    if (packNum == 300 && fileLength > 0) {
                        // Locale.US fixes '.' as the decimal separator so Double.valueOf can parse
                        // the text; under a locale using ',' it would throw and the task would
                        // return null.
                        String valueDown = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
                                .format((float) totalDownloaded / (float) fileLength);
                        percent = (int) (Double.valueOf(valueDown) * 100);
                        Logger.d(TAG, "totalDownloaded=" + totalDownloaded + ", fileLength=" + fileLength);
                        Logger.d(TAG, "percent=" + percent);
                        publishProgress(percent);
                        packNum = 0;
                    }
                    outputStream.write(tmpBuff, 0, input);
                } else {
                    // 取消了下载
                    outputStream.close();
                    if (is != null) {
                        is.close();
                    }
                    // Returning null while the flag is set means onPostExecute sends no callback
                    // at all.
                    return null;
                }
            }
            outputStream.close();
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            // Any network or file error ends in null, which onPostExecute reports as downloadFail
            // unless cancelled; the .tmp file is left in the folder.
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        Logger.d(TAG, "download file success!!!");
        // The rename result is not checked here; the exists test in onPostExecute decides whether
        // success or failure is reported.
        tmpFile.renameTo(outputFile);
        return outputFile;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (result != null && result.exists() && result.isFile()) {
            // Forces 100 because periodic reports only come every 300 reads and the cast truncates
            // the percentage.
            mProgressListener.onProgress(100);
            mProgressListener.downloadSuccess(result);
        } else {
            if (!isCancelled) {
                mProgressListener.downloadFail();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        super.onProgressUpdate(progresses);
        int progress = progresses[0];
        mProgressListener.onProgress(progress);
    }

    /**
     * 从路径中获取文件名称
     *
     * @param pathandname 文件路径
     * @return
     */
    private String getFileNameFromUrl(String pathandname) {
        String fileName = null;
        if (pathandname != null) {
            String str[] = pathandname.split("/");
            String fName = str[str.length - 1];
            if (fName.trim().length() != 0) {
                fileName = fName;
            }
        }
        return fileName;
    }

    /**
     * 功能:删除已存在的升级文件
     */
    private void removeHistoryUpdateFile() {
        File file = new File(downloadpath);
        if (file.exists() && file.isDirectory()) {
            deleteAll(file);
            Logger.d(TAG, "remove history update file success!!!");
        }
    }

    /**
     * 删除文件夹中的文件
     */
    private void deleteAll(File f) {
        // Files, and directories that are empty or whose listing is null, are deleted directly;
        // otherwise the children are removed first, since a non-empty directory can't be deleted,
        // and then the directory itself.
        if (f.isFile() || f.list() == null || f.list().length == 0) {
            f.delete();
        } else {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i]);
                files[i].delete();
            }

            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Every callback is invoked on the UI thread, from onProgressUpdate and onPostExecute.
     */
    public interface DownLoadingListener {
        void onProgress(int progress);

        void downloadSuccess(File file);

        void downloadFail();

    }
}
