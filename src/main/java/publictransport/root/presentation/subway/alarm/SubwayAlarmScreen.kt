/*
 * Describes a navigation screen for a subway alarm that can be saved in a Parcel, plus a nested
 * State holding the alarm UI's dialogs, train items and event sink. writeToParcel and
 * ParcelCreator.createFromParcel must handle the fields in the same order. The nullable pathId and
 * searchType are each preceded by an int flag: 0 means absent, 1 means a value follows.
 */
package publictransport.root.presentation.subway.alarm

import android.os.Parcel
import android.os.Parcelable
import ek.UiState
import iv.SearchType
import iv.SubwayAlarmType
import kw.AlarmProperties
import kw.AlarmUiState
import publictransport.root.presentation.navigation.decorator.VerticalAnimationScreen
import rl.EventSink
import tp.AsyncTrainItems

data class SubwayAlarmScreen(
    val pathId: Long?,
    val alarmType: SubwayAlarmType,
    val searchType: SearchType?,
    val selectedDepartureTime: String? = null,
    val selectedViaStationId: String?,
) : VerticalAnimationScreen {

    /**
     * The no-argument form yields a NORMAL alarm with every other field null.
     */
    constructor() : this(null, SubwayAlarmType.NORMAL, null, null, null)

    data class State(
        val alarmUiState: AlarmUiState,
        val alarmProperties: AlarmProperties,
        val trainItemsAsync: AsyncTrainItems,
        val isTrainsDialogVisible: Boolean,
        val isChangeAlarmDialogVisible: Boolean,
        val isSegmentOperationEndDialogVisible: Boolean,
        val isMissedTrainDialogVisible: Boolean,
        val isMissedLastTrainDialogVisible: Boolean,
        val isFastExitDialogVisible: Boolean,
        val fastExitDialogStationName: String?,
        val eventSink: EventSink,
    ) : UiState

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<SubwayAlarmScreen> = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<SubwayAlarmScreen> {
        override fun createFromParcel(parcel: Parcel): SubwayAlarmScreen {
            // A 0 flag means no long was written, so nothing more is read for pathId.
            val pathId = if (parcel.readInt() == 0) null else parcel.readLong()
            // alarmType is written without a flag; an unknown name makes valueOf throw.
            val alarmType = SubwayAlarmType.valueOf(parcel.readString()!!)
            val searchType = if (parcel.readInt() == 0) null else SearchType.valueOf(parcel.readString()!!)
            // These strings need no flag because Parcel.readString returns null for a null written
            // by writeString.
            val departureTime = parcel.readString()
            val viaStationId = parcel.readString()

            return SubwayAlarmScreen(
                pathId = pathId,
                alarmType = alarmType,
                searchType = searchType,
                selectedDepartureTime = departureTime,
                selectedViaStationId = viaStationId,
            )
        }

        override fun newArray(size: Int): Array<SubwayAlarmScreen?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // For example, pathId = 5 writes 1 and then 5, while null writes only 0.
        when (pathId) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeLong(pathId)
            }
        }
        dest.writeString(alarmType.name)
        when (searchType) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeString(searchType.name)
            }
        }
        dest.writeString(selectedDepartureTime)
        dest.writeString(selectedViaStationId)
    }

    /**
     * 0 signals that no file descriptors are carried.
     */
    override fun describeContents(): Int {
        return 0
    }
}
