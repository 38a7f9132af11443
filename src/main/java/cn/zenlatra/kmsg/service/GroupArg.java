/*
 * Carries up to three parallel lists across a Parcel: integer ids, one integer parameter per id,
 * and one long time per id. Ids are set by a constructor, and setCounts and setTimes accept a list
 * only when its length matches the id list, so index i in each list refers to the same entry.
 * writeToParcel emits each list as a length followed by its elements, ids then params then times,
 * and the private Parcel constructor reads them back in that order. Getters return either the live
 * Vector or a fresh primitive copy.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class GroupArg implements Parcelable
{

	public static final Parcelable.Creator<GroupArg> CREATOR = new Parcelable.Creator<GroupArg>()
	{

		@Override
		public GroupArg createFromParcel(Parcel source)
		{
			return new GroupArg(source);
		}

		@Override
		public GroupArg[] newArray(int size)
		{
			return new GroupArg[size];
		}

	};

	/**
	 * Returns null both when no times were set and when the list is empty, never a zero-length
	 * array; for example, times {5, 7} yield new long[]{5, 7}.
	 */
	public long[] getTimeArray()
	{
		long[] retArr = null;
		if (timeArray != null)
		{
			int size = timeArray.size();
			if (size != 0)
			{
				retArr = new long[size];
				for (int i = 0; i < size; i++)
				{
					Long value = timeArray.get(i);
					retArr[i] = value.longValue();
				}
			}
		}
		return retArr;
	}

	private Vector<Long> timeArray;

	private Vector<Integer> idArray;

	private Vector<Integer> paramArray;

	public Vector<Long> getTimeVector()
	{
		return timeArray;
	}

	public Vector<Integer> getIdVector()
	{
		return idArray;
	}

	public Vector<Integer> getParamVector()
	{
		return paramArray;
	}

	public int[] getIdArray()
	{
		int[] retArr = null;
		if (idArray != null)
		{
			int size = idArray.size();
			if (size != 0)
			{
				retArr = new int[size];
				for (int i = 0; i < size; i++)
				{
					Integer value = idArray.get(i);
					retArr[i] = value.intValue();
				}
			}
		}
		return retArr;
	}

	public int[] getParamArray()
	{
		int[] retArr = null;
		if (paramArray != null)
		{
			int size = paramArray.size();
			if (size != 0)
			{
				retArr = new int[size];
				for (int i = 0; i < size; i++)
				{
					Integer value = paramArray.get(i);
					retArr[i] = value.intValue();
				}
			}
		}
		return retArr;
	}

	public int getArgCount()
	{
		// Counts ids only; the parameter and time lists are not consulted.
		return idArray == null ? 0 : idArray.size();
	}

	/**
	 * A count of zero or less leaves that Vector null, so an empty list written by writeToParcel
	 * comes back as null rather than empty.
	 */
	private GroupArg(Parcel in)
	{
		int count = in.readInt();
		if (count > 0)
		{
			idArray = new Vector<Integer>();
			for (int i = 0; i < count; i++)
			{
				int v = in.readInt();
				idArray.add(Integer.valueOf(v));
			}
		}

		{
			count = in.readInt();
			if (count > 0)
			{
				paramArray = new Vector<Integer>();
				for (int i = 0; i < count; i++)
				{
					int v = in.readInt();
					paramArray.add(Integer.valueOf(v));
				}
			}

		}
		count = in.readInt();
		if (count > 0)
		{
			timeArray = new Vector<Long>();
			for (int i = 0; i < count; i++)
			{
				long v = in.readLong();
				timeArray.add(Long.valueOf(v));
			}
		}

	}

	/**
	 * Keeps the caller's Vector itself, so later changes the caller makes to it show up here; a
	 * null argument leaves the ids null.
	 */
	public GroupArg(Vector<Integer> ids)
	{

		if (ids != null)
		{
			idArray = ids;
		}
	}

	/**
	 * An empty array is treated like null: the ids stay null and getArgCount reports 0.
	 */
	public GroupArg(int[] ids)
	{

		if (ids != null)
		{
			int size = ids.length;
			if (size != 0)
			{
				idArray = new Vector<Integer>();
				for (int i = 0; i < size; i++)
				{
					Integer value = ids[i];
					idArray.add(value);
				}
			}
		}
	}

	/**
	 * The array is ignored unless it is non-empty and exactly as long as the id list; for example,
	 * 3 ids with counts {1, 2} leave the parameters unchanged.
	 */
	public void setCounts(int[] counts)
	{

		if (counts != null && counts.length != 0 && idArray.size() == counts.length)
		{
			int size = counts.length;
			paramArray = new Vector<Integer>();
			for (int i = 0; i < size; i++)
			{
				Integer value = counts[i];
				paramArray.add(value);
			}
		}
	}

	public void setCounts(Vector<Integer> counts)
	{

		// Unlike the array overload, an empty Vector is accepted when the id Vector is also empty.
		if (counts != null && idArray.size() == counts.size())
		{
			paramArray = counts;
		}
	}

	public void setTimes(Vector<Long> times)
	{

		if (times != null && idArray.size() == times.size())
		{
			timeArray = times;
		}
	}

	public void setTimes(long[] times)
	{

		if (times != null && idArray.size() == times.length)
		{
			timeArray = new Vector<Long>();
			for (int i = 0; i < times.length; i++)
			{
				Long value = times[i];
				timeArray.add(value);
			}

		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1)
	{
		if (idArray != null)
		{
			int count = idArray.size();
			// Each list is written as its size followed by its elements; a null list is written as
			// a single 0, so the reader still finds three counts.
			dest.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				Integer k = idArray.get(i);
				dest.writeInt(k.intValue());
			}

		}
		else
		{
			dest.writeInt(0);
		}
		if (paramArray != null)
		{
			int count = paramArray.size();
			dest.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				Integer k = paramArray.get(i);
				dest.writeInt(k.intValue());
			}

		}
		else
		{
			dest.writeInt(0);
		}
		if (timeArray != null)
		{
			int count = timeArray.size();
			dest.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				Long k = timeArray.get(i);
				dest.writeLong(k.longValue());
			}
		}
		else
		{
			dest.writeInt(0);
		}

	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
