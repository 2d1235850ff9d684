package util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.application.GlobalApplication

/**
 * Posts the app's notifications on its channels: the get-on and get-off alarms ring on their own
 * channels, ongoing alarm updates go on a silent one, and everything else on a general one.
 */
object NotificationHelper {
    private const val CHANNEL_GET_ON = "1_GeToN"
    private const val CHANNEL_GET_OFF = "2_GeTOfF"
    private const val CHANNEL_SILENT = "3_GeToNOfFOnGoInG"
    private const val CHANNEL_GENERAL = "4_GeNeRaL"

    private val app get() = GlobalApplication.getInstance()

    /** Creates the channels, or renames them in the current language when they exist. */
    fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(listOf(
            NotificationChannel(CHANNEL_GET_ON, app.getString(R.string.notification_channel_get_on), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_GET_OFF, app.getString(R.string.notification_channel_get_off), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_SILENT, app.getString(R.string.notification_channel_ongoing), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_GENERAL, app.getString(R.string.notification_channel_general), NotificationManager.IMPORTANCE_DEFAULT)))
    }

    /** Before Android 8 there are no channels, so the silent channel's notifications are posted silent. */
    fun createBuilder(channelId: String, title: String?, text: String?, ticker: String?,
                      contentIntent: PendingIntent?): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(app, channelId)
            .setSmallIcon(R.drawable.stat_notify_bus)
            .setContentTitle(title)
            .setContentText(text)
            .setTicker(ticker)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
        return if (channelId == CHANNEL_SILENT) builder.setSilent(true) else builder.setDefaults(NotificationCompat.DEFAULT_ALL)
    }

    fun show(builder: NotificationCompat.Builder, id: Int) {
        try {
            NotificationManagerCompat.from(app).notify(id, builder.build())
        } catch (e: SecurityException) {
            Logger.warn(e)
        }
    }

    fun cancel(id: Int) {
        NotificationManagerCompat.from(app).cancel(id)
    }

    /** Whether the app may post notifications; when not and prompt, tells so and opens the app's settings. */
    fun ensureEnabled(prompt: Boolean): Boolean {
        if (NotificationManagerCompat.from(app).areNotificationsEnabled()) return true
        if (prompt) onPermissionDenied(null)
        return false
    }

    /** Tells that alarms need notifications and opens the settings of the channel, or of the app when null. */
    fun onPermissionDenied(channelId: String?) {
        ToastUtils.show(R.string.notification_permission_required)
        if (channelId != null) app.openChannelNotificationSettings(channelId) else app.openAppNotificationSettings()
    }
}
