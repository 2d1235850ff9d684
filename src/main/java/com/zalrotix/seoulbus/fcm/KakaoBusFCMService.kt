/*
 * Handles Firebase push messages for scheduled bus alarms and refreshes the stored user when the
 * messaging token changes. A message is used only when the user is logged in and its HHmm "time"
 * field is within 10 minutes of the current clock time, measured around midnight. For type "s", it
 * loads the stop and bus, requests arrival data, and then either posts a notification or starts a
 * popup or main activity with serialized extras. Every failure along that chain posts a failure
 * notification under the same notification id that a success would use.
 */
package com.zalrotix.seoulbus.fcm

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.alarm.sche.SchePopupActivity
import com.zalrotix.seoulbus.application.GlobalApplication
import com.zalrotix.seoulbus.common.StopBusLoader
import com.zalrotix.seoulbus.common.UserSession
import com.zalrotix.seoulbus.http.task.UserInfoRequest
import com.zalrotix.seoulbus.main.MainActivity
import com.zalrotix.seoulbus.model.api.Sche
import com.zalrotix.seoulbus.model.api.User
import com.zalrotix.seoulbus.model.domain.Bus
import com.zalrotix.seoulbus.model.domain.BusArrival
import com.zalrotix.seoulbus.model.domain.BusStop
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival
import com.zalrotix.seoulbus.model.domain.VehicleArrival
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import util.ArrivalChecker
import util.ArrivalUtils
import util.JsonUtil
import util.NotificationHelper
import util.ResourceUtils
import request.ArrivalRequest
import callback.ArrivalCallback
import arrival.ArrivalListUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

class KakaoBusFCMService : FirebaseMessagingService() {
    /**
     * Builds a one-line status from a vehicle arrival: a time part, then either a turning-point
     * message or the stops left and, optionally, the seats left. For example, arrivalTime 125
     * gives "2 minutes 5 seconds" inside the arrives-in text, and any value of 0 or less gives the
     * arriving-soon text instead.
     */
    private fun describeArrival(arrival: VehicleArrival): String {
        val status = StringBuilder()
        val arrivalTime = arrival.arrivalTime
        val stopCount = arrival.busStopCount
        val remainSeat = arrival.remainSeat
        if (arrivalTime <= 0) {
            status.append(ResourceUtils.getString(R.string.state_short_msg_arriving_soon))
        } else {
            val timeMsg = StringBuilder()
            // Minutes appear only from 60 seconds upward, so 45 yields just the seconds part,
            // while the seconds part is always written, even when it is 0.
            if (arrivalTime / 60 > 0) {
                timeMsg.append(ResourceUtils.getQuantityString(R.plurals.minutes, arrivalTime / 60, arrivalTime / 60))
                timeMsg.append(" ")
            }
            timeMsg.append(ResourceUtils.getQuantityString(R.plurals.seconds, arrivalTime % 60, arrivalTime % 60))
            status.append(ResourceUtils.getFormattedString(R.string.sche_noti_arrives_in, timeMsg.toString()))
        }
        status.append(", ")
        if (ArrivalUtils.isAtTurningPoint(arrival)) {
            val msg = ResourceUtils.getString(R.string.state_msg_waiting_at_turning_point)
            // Lowercased with a fixed locale because it follows a comma in the middle of the
            // sentence.
            status.append(msg.lowercase(Locale.US))
        } else {
            status.append(stopCount)
            status.append(ResourceUtils.getString(R.string.stops_left))
            // A negative remainSeat leaves the seat count out, while 0 is still shown.
            if (remainSeat > -1) {
                status.append(", ")
                status.append(ResourceUtils.getQuantityString(R.plurals.seat, remainSeat, remainSeat))
            }
        }
        return status.toString()
    }

    /**
     * Builds the arrival text from the first vehicle arrival only and posts it as a notification
     * that opens the alarm deep link. A null status, a null or empty list, or a first entry
     * without arrival info all give the no-information text, and maintenance takes priority over
     * the list contents.
     */
    private fun showArrivalNotification(
        arrivalStatus: BusArrival?,
        lineName: String,
        lineId: String,
        stopName: String,
        stopId: String,
        order: Int
    ) {
        var arrivalStatusText = StringBuilder()
        if (arrivalStatus != null) {
            val arrivalList = arrivalStatus.vehicleArrivals
            if (arrivalList != null) {
                if (ArrivalChecker.isUnderMaintenance(arrivalStatus)) {
                    arrivalStatusText.append(ResourceUtils.getString(R.string.cp_under_maintenance_no_city))
                } else {
                    if (arrivalList.size > 0 && ArrivalUtils.hasArrivalInfo(arrivalList[0], true)) {
                        arrivalStatusText.append(describeArrival(arrivalList[0]))
                    } else {
                        arrivalStatusText.append(ResourceUtils.getString(R.string.state_msg_no_information))
                    }
                }
            } else {
                arrivalStatusText.append(ResourceUtils.getString(R.string.state_msg_no_information))
            }
        } else {
            arrivalStatusText.append(ResourceUtils.getString(R.string.state_msg_no_information))
        }
        val scheme = getString(R.string.kakaobus_scheme)
        val host = getString(R.string.kakaobus_host_alarm)
        var uri = String.format("%s://%s", scheme, host)
        val uriBuilder = Uri.parse(uri)
            .buildUpon()
            .appendQueryParameter("stopid", stopId)
            .appendQueryParameter("lineid", lineId)
            .appendQueryParameter("order", order.toString())
        uri = uriBuilder.build().toString()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val title = "$stopName - $lineName"
        val content = arrivalStatusText.toString()
        // The id depends only on stop, line and order, so a later alarm for the same trio replaces
        // the earlier notification; for example, "100-200-1-".hashCode() is shared by the success
        // and failure paths.
        val notificationId = (stopId + "-" + lineId + "-" + order + "-").hashCode()
        // Each call uses a new request code from System.nanoTime, so pending intents from separate
        // notifications are kept distinct instead of being merged into one.
        NotificationHelper.show(
            NotificationHelper.createBuilder(
                "4_GeNeRaL",
                title, content,
                null,
                PendingIntent.getActivity(
                    this,
                    System.nanoTime().hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            ),
            notificationId
        )
    }

    /**
     * Posts the fixed failure text with the same deep link and notification id as
     * showArrivalNotification, so it takes the place of any arrival notification for that stop,
     * line and order.
     */
    private fun showArrivalFailure(
        stopName: String,
        stopId: String,
        lineName: String,
        lineId: String,
        order: Int
    ) {
        val scheme = getString(R.string.kakaobus_scheme)
        val host = getString(R.string.kakaobus_host_alarm)
        var uri = String.format("%s://%s", scheme, host)
        val uriBuilder = Uri.parse(uri)
            .buildUpon()
            .appendQueryParameter("stopid", stopId)
            .appendQueryParameter("lineid", lineId)
            .appendQueryParameter("order", order.toString())
        uri = uriBuilder.build().toString()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val title = "$stopName - $lineName"
        val content = getString(R.string.arrival_info_fail)
        val notificationId = (stopId + "-" + lineId + "-" + order + "-").hashCode()
        NotificationHelper.show(
            NotificationHelper.createBuilder(
                "4_GeNeRaL",
                title, content,
                null,
                PendingIntent.getActivity(
                    this,
                    System.nanoTime().hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            ),
            notificationId
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Nothing is processed, not even the delay at the end, when no user is logged in.
        if (!UserSession.instance.isLoggedIn()) return
        val data = message.data
        val id = data["id"]
        val type = data["type"]
        val busId = data["line_id"]
        val busName = data["line_name"]
        val busStopId = data["stop_id"]
        val busStopName = data["stop_name"]
        // Missing order or time default to "0"; a non-numeric value makes toInt or toShort throw
        // here, outside any try block.
        val order = (data["order"] ?: "0").toInt()
        val time = (data["time"] ?: "0").toShort()
        val now = Calendar.getInstance().time // 시간
        val df = SimpleDateFormat("HHmm", Locale.getDefault())
        val timeString = df.format(now)
        // The current clock is read as HHmm digits, so 09:05 becomes the string "0905" and then
        // the number 905.
        val timeNow = timeString.toShort()
        // HHmm 값을 분 단위로 바꿔 10분 이내인지 확인
        val scheduledMinutes = time / 100 * 60 + time % 100
        // 905 becomes 9*60+5 = 545 minutes from midnight; the distance goes round midnight.
        val nowMinutes = timeNow / 100 * 60 + timeNow % 100
        // For example, a schedule of 2355 (1435 minutes) and a clock of 0003 (3 minutes) differ by
        // 1432, and 1440 - 1432 = 8 passes the 10-minute check.
        if (minOf(abs(nowMinutes - scheduledMinutes), 1440 - abs(nowMinutes - scheduledMinutes)) <= 10) {
            val sche = Sche()
            sche.busId = busId
            sche.busName = busName
            sche.busStopId = busStopId
            sche.busStopName = busStopName
            sche.order = order
            sche.time = time
            sche.id = id
            // Type, line id and stop id must all be non-empty, and only type "s" has a handler, so
            // any other type is dropped after the Sche object is built.
            if (!type.isNullOrEmpty() && (!busId.isNullOrEmpty() && !busStopId.isNullOrEmpty())) {
                if (type == "s") {
                    // 팝업
                    StopBusLoader.load(busStopId, busId, object : StopBusLoader.BusLookupListener {
                        // Both the stop and the bus must resolve; if either is null, the same
                        // failure path as a lookup failure is taken.
                        override fun onLoaded(busStop: BusStop?, bus: Bus?) {
                            if (busStop != null && bus != null) {
                                ArrivalRequest(busStopId, busId, order, object : ArrivalCallback() {
                                    override fun onResponse(respBody: String) {
                                        try {
                                            val listType = object : TypeReference<List<BusVehicleArrival>>() {}
                                            val arrivalList = JsonUtil.fromJson<List<BusVehicleArrival>>(
                                                JsonUtil.JsonMode.COMMON, respBody, listType)
                                            // The entry matching the alarm's order is taken first,
                                            // and the list is handed to recycle only after that
                                            // lookup.
                                            val arrival = ArrivalListUtils.findArrival(arrivalList, order)
                                            ArrivalListUtils.recycle(arrivalList)
                                            // On Android 10 and later, without the
                                            // draw-over-other-apps permission, the result goes to
                                            // a notification instead of starting an activity.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                                !Settings.canDrawOverlays(applicationContext)
                                            ) {
                                                showArrivalNotification(
                                                    arrival,
                                                    busName!!,
                                                    busId,
                                                    busStopName!!,
                                                    busStopId,
                                                    order
                                                )
                                            } else {
                                                // When MainActivity is already active, the popup
                                                // activity is started directly; otherwise
                                                // MainActivity is started, carrying the SCHE_POPUP
                                                // start-destination code under "ESUS".
                                                val intent =
                                                    if (MainActivity.isMainActive()) Intent(
                                                        GlobalApplication.getInstance(),
                                                        SchePopupActivity::class.java
                                                    ) else Intent(
                                                        GlobalApplication.getInstance(),
                                                        MainActivity::class.java
                                                    )
                                                // The activity is started from the application
                                                // context rather than from an activity, and Android
                                                // requires FLAG_ACTIVITY_NEW_TASK for such a start.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.putExtra(
                                                    "ESUS",
                                                    MainActivity.StartDestination.SCHE_POPUP.code
                                                )
                                                intent.putExtra("EB", bus.serialize())
                                                intent.putExtra("EBS", busStop.serialize())
                                                intent.putExtra("EO", order)
                                                // A null matching arrival throws here, and the catch
                                                // below turns that into a failure notification.
                                                intent.putExtra("ESBA", arrival!!.serialize())
                                                intent.putExtra("EST", time)
                                                intent.putExtra("ES", sche.serialize())
                                                GlobalApplication.getInstance().startActivity(intent)
                                            }
                                        } catch (ex: Exception) {
                                            // Any exception thrown during parsing, lookup or the
                                            // activity launch ends up as the failure notification.
                                            showArrivalFailure(
                                                busStopName!!,
                                                busStopId,
                                                busName!!,
                                                busId,
                                                order
                                            )
                                        }
                                    }
                                }).execute()
                            } else {
                                onFailed()
                            }
                        }

                        override fun onFailed() {
                            showArrivalFailure(busStopName!!, busStopId, busName!!, busId, order)
                        }
                    })
                }
            }
        }
        // This 2-second block runs on the calling thread for every message that passes the login
        // check, whether or not the time window matched.
        try {
            Thread.sleep(2000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * The new token is not used directly; when a non-empty user key is stored, the user info is
     * requested again and saved by UserInfoCallback.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val userKey = UserSession.instance.getUserKey()
        if (null != userKey && "" != userKey) {
            UserInfoRequest(UserInfoCallback()).execute()
        }
    }

    /**
     * Stores the parsed user in the session; a body that fails to parse is swallowed and leaves
     * the session unchanged.
     */
    private class UserInfoCallback : ArrivalCallback() {
        override fun onResponse(respBody: String) {
            var user: User? = null
            try {
                user = JsonUtil.fromJson(respBody, User::class.java)
            } catch (ex: Exception) {
                // ignore
            }
            if (null != user) {
                UserSession.instance.setUser(user)
            }
        }
    }

    companion object
}
