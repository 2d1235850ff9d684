/*
 * Holds one saved trip: a bus line, a departure stop and a destination stop, each stop with its
 * order on the line. It also holds a row id and date that only the Cursor constructor sets and
 * that stay 0 otherwise. A trip is built from its parts or from a database row whose line and stop
 * columns hold JSON. It is written back as JSON through JsonUtil, and getHash keys it by line and
 * departure stop.
 */
package com.zalrotix.seoulbus.travel;

import android.database.Cursor;

import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

public class TravelData implements JSONSerializable
{

	private BusLine busLine;
	private BusStop departureBusStop;
	private int departureBusStopOrder;
	private BusStop destinationBusStop;
	private int destinationBusStopOrder;
	private long _id;
	private long date;

	public TravelData()
	{
	}

	public TravelData(BusLine lineInfo, BusStop departureBusStop, int departureBusStopOrder, BusStop destinationBusStop,
		int destinationBusStopOrder)
	{
		this.busLine = lineInfo;
		this.departureBusStop = departureBusStop;
		this.departureBusStopOrder = departureBusStopOrder;
		this.destinationBusStop = destinationBusStop;
		this.destinationBusStopOrder = destinationBusStopOrder;
	}

	/**
	 * The row columns must be in this order: 0 id, 1 line JSON, 2 departure stop JSON, 3 departure
	 * order, 4 destination stop JSON, 5 destination order, 6 date. A query with another column
	 * order would load the wrong fields.
	 */
	public TravelData(final Cursor cursor)
	{
		this._id = cursor.getLong(0);

		final String busStr = cursor.getString(1);
		// The anonymous TypeReference subclass keeps the generic target type at runtime so Jackson
		// knows what to build.
		this.busLine = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, busStr, new TypeReference<BusLine>()
		{
		
		});

		final String departureBusStopStr = cursor.getString(2);
		this.departureBusStop = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, departureBusStopStr, new TypeReference<BusStop>()
		{
		
		});

		this.departureBusStopOrder = cursor.getInt(3);

		final String destinationBusStopStr = cursor.getString(4);
		this.destinationBusStop = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, destinationBusStopStr, new TypeReference<BusStop>()
		{
		
		});

		this.destinationBusStopOrder = cursor.getInt(5);

		this.date = cursor.getLong(6);
	}

	@Override
	public String serialize()
	{
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}

	/**
	 * Returns "lineId/departureStopId", for example "100100/2000". The destination is left out, so
	 * trips that share a line and departure stop share a hash.
	 */
	public String getHash()
	{
		String hash = null;
		try
		{
			// If the line or departure stop is null, the exception is swallowed and null is
			// returned.
			hash = busLine.getId() + "/" + departureBusStop.getId();
		}
		catch (Exception ignore)
		{
		}
		return hash;
	}

	public BusLine getBusLine()
	{
		return busLine;
	}

	public void setBusLine(BusLine lineInfo)
	{
		this.busLine = lineInfo;
	}

	public BusStop getDepartureBusStop()
	{
		return departureBusStop;
	}

	public void setDepartureBusStop(BusStop departureBusStop)
	{
		this.departureBusStop = departureBusStop;
	}

	public int getDepartureBusStopOrder()
	{
		return departureBusStopOrder;
	}

	public void setDepartureBusStopOrder(int departureBusStopOrder)
	{
		this.departureBusStopOrder = departureBusStopOrder;
	}

	public BusStop getDestinationBusStop()
	{
		return destinationBusStop;
	}

	public void setDestinationBusStop(BusStop destinationBusStop)
	{
		this.destinationBusStop = destinationBusStop;
	}

	public int getDestinationBusStopOrder()
	{
		return destinationBusStopOrder;
	}

	public void setDestinationBusStopOrder(int destinationBusStopOrder)
	{
		this.destinationBusStopOrder = destinationBusStopOrder;
	}

	public long get_id()
	{
		return _id;
	}

	public long getDate()
	{
		return date;
	}
}
