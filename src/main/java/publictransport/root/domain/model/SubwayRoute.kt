/*
 * Holds one subway route result: two alternative paths, one by shortest time and one by fewest
 * transfers, plus the station request that produced them, so the whole result can be passed
 * through an Android Parcel. Each nested type writes its fields in a fixed order, and its CREATOR
 * reads them back in exactly that order. The outer writeToParcel hands off to Path and Request,
 * and Path hands off to Exit and SubwayRoutePath. Any field added or reordered must therefore
 * change the write method and the matching read method together. Enums travel as their names, and
 * each list of parcelables travels as a count followed by its elements.
 */
package publictransport.root.domain.model

import android.os.Parcel
import android.os.Parcelable
import types.OperationType

data class SubwayRoute(
    val pathId: Long,
    val dayType: String,
    val region: SubwayMapRegion,
    val regionName: String,
    val shortestTime: Path,
    val minTransfers: Path,
    val request: Request
) : Parcelable {
    data class Path(
        val departureTime: String?,
        val estimatedArrivalTime: String?,
        val estimatedTime: Int,
        val exits: List<Exit>,
        val fare: Int,
        val operationType: OperationType,
        val paths: List<SubwayRoutePath>,
        val transferCount: Int
    ) : Parcelable {
        /**
         * A transferCount of zero or below gives false.
         */
        val hasTransfer get() = transferCount > 0

        companion object CREATOR : Parcelable.Creator<Path> {
            override fun createFromParcel(parcel: Parcel): Path {
                val departureTime = parcel.readString()
                val estimatedArrivalTime = parcel.readString()
                val estimatedTime = parcel.readInt()

                val exitCount = parcel.readInt()
                // Reads exactly exitCount Exit records in place. This works only because
                // writeToParcel writes the size before the elements; for two exits the stream
                // holds the int 2 followed by two Exit blocks.
                val exits = List(exitCount) { Exit.createFromParcel(parcel) }

                val fare = parcel.readInt()
                // The enum is restored from the name written by writeToParcel. valueOf throws if
                // that name is no longer a constant, and the !! throws if the string was null.
                val operationType = OperationType.valueOf(parcel.readString()!!)

                val pathsCount = parcel.readInt()
                val paths = List(pathsCount) { SubwayRoutePath.createFromParcel(parcel) }

                val transferCount = parcel.readInt()
                return Path(
                    departureTime = departureTime,
                    estimatedArrivalTime = estimatedArrivalTime,
                    estimatedTime = estimatedTime,
                    exits = exits,
                    fare = fare,
                    operationType = operationType,
                    paths = paths,
                    transferCount = transferCount
                )
            }

            override fun newArray(size: Int): Array<Path?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Each write here pairs with a read in createFromParcel. The nullable time strings are
         * written as they are, so a null time comes back as null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(departureTime)
            parcel.writeString(estimatedArrivalTime)
            parcel.writeInt(estimatedTime)

            parcel.writeInt(exits.size)
            exits.forEach { it.writeToParcel(parcel, flags) }

            parcel.writeInt(fare)
            parcel.writeString(operationType.name)

            parcel.writeInt(paths.size)
            paths.forEach { it.writeToParcel(parcel, flags) }

            parcel.writeInt(transferCount)
        }
    }

    data class Exit(
        val directions: List<String>,
        val doorNumber: String,
        val name: String
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Exit> {
            override fun createFromParcel(parcel: Parcel): Exit {
                // The !! holds as long as the list written here is non-null, which the non-null
                // directions property guarantees.
                val directions = parcel.createStringArrayList()!!
                val doorNumber = parcel.readString()!!
                val name = parcel.readString()!!
                return Exit(directions, doorNumber, name)
            }

            override fun newArray(size: Int): Array<Exit?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(directions)
            parcel.writeString(doorNumber)
            parcel.writeString(name)
        }
    }

    data class Request(
        val arrivalStationId: String,
        val departureStationId: String,
        val wayPointStationIds: List<String>?
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Request> {
            override fun createFromParcel(parcel: Parcel): Request {
                val arrivalStationId = parcel.readString()!!
                val departureStationId = parcel.readString()!!
                // No !! here, because wayPointStationIds may be null. Parcel writes a null list as
                // a marker that createStringArrayList turns back into null, so a null list and an
                // empty list stay distinct.
                val wayPointStationIds = parcel.createStringArrayList()
                return Request(arrivalStationId, departureStationId, wayPointStationIds)
            }

            override fun newArray(size: Int): Array<Request?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(arrivalStationId)
            parcel.writeString(departureStationId)
            parcel.writeStringList(wayPointStationIds)
        }
    }

    companion object CREATOR : Parcelable.Creator<SubwayRoute> {
        override fun createFromParcel(parcel: Parcel): SubwayRoute {
            val pathId = parcel.readLong()
            val dayType = parcel.readString()!!
            // The region is stored by its enum name. An unknown name makes valueOf throw rather
            // than fall back to a default.
            val region = SubwayMapRegion.valueOf(parcel.readString()!!)
            val regionName = parcel.readString()!!

            // shortestTime must be read before minTransfers, matching the write order. Both Path
            // blocks share one layout, so swapping either side would quietly exchange the two
            // paths instead of failing.
            val shortestTime = Path.createFromParcel(parcel)
            val minTransfers = Path.createFromParcel(parcel)

            val request = Request.createFromParcel(parcel)

            return SubwayRoute(
                pathId = pathId,
                dayType = dayType,
                region = region,
                regionName = regionName,
                shortestTime = shortestTime,
                minTransfers = minTransfers,
                request = request
            )
        }

        override fun newArray(size: Int): Array<SubwayRoute?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Layout: a long, three strings, two Path blocks, then the Request. flags is passed unchanged
     * to each nested writer.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(pathId)
        parcel.writeString(dayType)
        parcel.writeString(region.name)
        parcel.writeString(regionName)
        shortestTime.writeToParcel(parcel, flags)
        minTransfers.writeToParcel(parcel, flags)
        request.writeToParcel(parcel, flags)
    }
}
