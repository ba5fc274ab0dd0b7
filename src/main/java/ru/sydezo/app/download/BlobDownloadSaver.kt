/*
 * Decodes a base64 payload, writes it as a file in the shared Downloads folder, then tells the
 * user with a toast and, after a successful write, a notification that opens the file. Before
 * Android 10 the file is written straight into the public directory; from Android 10 on it goes
 * through a MediaStore Downloads row. Either way a content URI results, and the viewer intent is
 * granted read access to it.
 */
package ru.sydezo.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import ru.sydezo.app.R
import java.io.File
import java.io.IOException

/**
 * Saves a decoded blob download to the public Downloads and tells the user. Runs on a worker
 * thread; the toast is shown on the main thread.
 */
class BlobDownloadSaver(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun save(filename: String, mimeType: String, base64Data: String) {
        // IOException from writing and IllegalArgumentException from decoding both become a null
        // uri, which selects the failure toast and skips the notification.
        val uri = try {
            write(filename, mimeType, Base64.decode(base64Data, Base64.DEFAULT))
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            // Not base64.
            null
        }
        mainHandler.post {
            val text = if (uri != null) R.string.download_saved else R.string.download_failed
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
        if (uri != null) notifySaved(uri, filename, mimeType)
    }

    private fun write(filename: String, mimeType: String, bytes: ByteArray): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloads.apply { mkdirs() }, filename)
            file.writeBytes(bytes)
            // The authority packageName + ".fileprovider" names the app's FileProvider, which
            // turns the file path into a shareable content URI.
            return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // A refused insert becomes an IOException, so save reports a failure.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Downloads refused $filename")
        try {
            val output = resolver.openOutputStream(uri) ?: throw IOException("No stream for $uri")
            output.use { it.write(bytes) }
        } catch (e: IOException) {
            // Removes the half-made row so that a failed write leaves no empty entry in Downloads,
            // then passes the error on to save.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri
    }

    private fun notifySaved(uri: Uri, filename: String, mimeType: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a second one, so this runs
        // before every notification.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.download_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val open = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The filename's hash serves as both the PendingIntent request code and the notification
        // ID, so saving a file of the same name again replaces the earlier notification.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.download_finished))
            .setContentText(filename)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, filename.hashCode(), open, PendingIntent.FLAG_IMMUTABLE),
            )
            .build()
        try {
            NotificationManagerCompat.from(context).notify(filename.hashCode(), notification)
        } catch (_: SecurityException) {
            // Notification permission not granted; the toast has told the user.
        }
    }

    private companion object {
        const val CHANNEL_ID = "downloads"
    }
}
