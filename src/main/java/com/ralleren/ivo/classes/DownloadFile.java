/*
 * Downloads an APK on a background thread and offers it for install. The first execute parameter
 * is the URL, and the file is saved as ivo.apk in the public Downloads directory. onPreExecute
 * marks DetectorActivity as updating and registers the notification channel. doInBackground
 * streams the file, publishes whole-percent progress and clears the updating flag. onPostExecute
 * then speaks a message and posts a notification whose tap opens the package installer. apkFile
 * carries the download result between the steps. Failures are logged through the app utils under
 * "DownloadApp".
 */
package com.ralleren.ivo.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity;
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier;

import ralleren.ivo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile extends AsyncTask<String, Integer, String>
{
    private static final String TAG = "DownloadFilesTask";
    /**
     * Set in doInBackground and read in onPostExecute. It stays null if the background step fails
     * before choosing the file.
     */
    private File apkFile;
    NotificationCompat.Builder builder;
    /**
     * The same channel ID is used to register the channel and to post the completion notification.
     */
    private final String CHANNEL_ID = "IVO";

    private final Context context;

    public DownloadFile(Context context)
    {
        this.context = context;
    }

    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "IVO Downloaded";
            String description = "App downloaded. please click to install!";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
            super.onPreExecute();
            // Raised before any work. doInBackground lowers it on both success and IOException,
            // and the catch blocks here and in onPostExecute lower it as well.
            DetectorActivity.detectorActivity.setIvoAppUpdating(true);

            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_file_download_24)
                    .setContentTitle("IVO Download")
                    .setContentText("Downloading in progress")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Much longer text that cannot fit one line..."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            createNotificationChannel();
        }
        catch (Exception e)
        {
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
            String messageToShow = "[Exception in DownloadFile:onPreExecute] \n[" +
                    e.getLocalizedMessage() + "]";

            MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", messageToShow + "\n");
        }
    }

    @Override
    protected String doInBackground(String... params)
    {
        // Callers must pass the URL as the first parameter; any further parameters are ignored.
        String downloadUrl = params[0];
        String fileName = "ivo.apk";

        try
        {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdir creates only the last directory level and its result is not checked.
            if (!downloadsDirectory.exists() || !downloadsDirectory.isDirectory())
                downloadsDirectory.mkdir();

            apkFile = new File(downloadsDirectory, fileName);
            // Removing an earlier ivo.apk matters because onPostExecute treats the file's
            // existence as success. A stale copy would otherwise trigger the install prompt even
            // when this download never writes a byte.
            if (apkFile.exists())
                apkFile.delete();

            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int lengthOfFile = connection.getContentLength();
            // Integer division drops the remainder: 2,500,999 bytes is logged as 2500 Kbytes.
            Log.d(TAG, "Length of file: " + lengthOfFile / 1000 + "Kbytes");

            // The body is read through url.openStream(), wrapped in a buffer, rather than through
            // the connection object above.
            InputStream inputStream = new BufferedInputStream(url.openStream());
            FileOutputStream outputStream = new FileOutputStream(apkFile);

            // Calculate the progress and publish it
            byte[] buffer = new byte[1024];
            // Kept as long so that total * 100 cannot overflow. With an int, any file past about
            // 21.4 MB (Integer.MAX_VALUE / 100) would wrap.
            long total = 0;
            // Starting at -1 guarantees that the first chunk publishes, even at 0%.
            int progressPercentage = -1;
            int count;

            while ((count = inputStream.read(buffer)) != -1)
            {
                total += count;
                // Example: lengthOfFile 2,000,000 and total 30,720 give 3,072,000 / 2,000,000 = 1.
                // Publishing happens only when this whole percentage changes, so the UI gets at
                // most about 101 updates however many 1 KB chunks arrive.
                int progress = (int) ((total * 100) / lengthOfFile);

                if (progressPercentage != progress)
                {
                    publishProgress(progress);
                    progressPercentage = progress;
                }

                outputStream.write(buffer, 0, count);
            }

            inputStream.close();
            outputStream.flush();
            outputStream.close();
            connection.disconnect();
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
        }
        catch (IOException e)
        {
            // A download cut short leaves no partial file to announce
            apkFile.delete();
            DetectorActivity.detectorActivity.setIvoAppUpdating(false);
            String messageToShow = "Failed To Download\n[" +
                    e.getLocalizedMessage() + "]";
            MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", messageToShow + "\n");
        }
        // The result is always null; onPostExecute decides success by checking apkFile, not this
        // value.
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // After an IOException the file has been deleted, so no notification or speech follows a
        // failed download.
        if(apkFile != null && apkFile.exists())
        {
            try
            {
                // This Recognition has empty fields and confidence 1.0. Nothing in it comes from a
                // detection; it only fills the parameter of selectMessageFromVerbalList.
                SimilarityClassifier.Recognition recognition = new SimilarityClassifier.Recognition("","","",1.0f,new RectF());
                String message = MyApplication.getInstance().getUtils().selectMessageFromVerbalList(
                        "AppUpdateDownloaded",MyApplication.getInstance().getUtils().getAppLanguage(),"",recognition);
                DetectorActivity.detectorActivity.messageToSpeak("", message, MyApplication.getInstance().getUtils().getAppLanguage());

                Uri fileUri;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    fileUri = FileProvider.getUriForFile(context,"ralleren.ivo.apta.provider",apkFile);
                else
                    fileUri = Uri.fromFile(apkFile);

                Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                // The package-archive MIME type routes the intent to the system installer.
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // NEW_TASK is needed because the activity starts from a notification, outside any
                // task. The grant flags let the installer open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31 on.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_download_done_24)
                        .setContentTitle("IVO Downloaded")
                        .setContentText("App downloaded. please click to install!")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                // A fixed ID means a later completed download replaces this notification instead
                // of adding a second one.
                int notificationId = 1000;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notificationId, builder.build());
                MyApplication.getInstance().getUtils().setLatestAppDownloaded(true);

                MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", message);
            }
            catch (Exception e)
            {
                // Lowers the updating flag again if the announcement or notification fails.
                DetectorActivity.detectorActivity.setIvoAppUpdating(false);
                String messageToShow = "[Exception in DownloadFile:onPostExecute] \n[" +
                        e.getLocalizedMessage() + "]";

                MyApplication.getInstance().getUtils().writeLogFile("DownloadApp", messageToShow + "\n");
            }
        }
    }
}
