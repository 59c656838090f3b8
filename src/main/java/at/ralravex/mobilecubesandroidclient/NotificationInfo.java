/*
 * Holds one notification (numeric ID, label, description, sender and a compact timestamp string)
 * and can be passed between Android components as a Parcelable. The timestamp string is the stored
 * form. Setting it also parses it once into a cached Date, and the display formatter reads that
 * Date to choose a short, relative rendering.
 */
package at.ralravex.mobilecubesandroidclient;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationInfo implements Parcelable
{
	private long myID;
	private String myLabel;
	private String myTimestampString;
	private Date myTimestamp;
	private String myDescription;
	private String myFrom;
    
	public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        public NotificationInfo createFromParcel(Parcel parcel) {
            return new NotificationInfo(parcel);
        }

        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };
    
	public NotificationInfo() {}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later field.
	 */
	public NotificationInfo(Parcel parcel) {
		this.putID(parcel.readLong());
		this.putLabel(parcel.readString());
		this.putDescription(parcel.readString());
		this.putFrom(parcel.readString());
		this.putTimestampString(parcel.readString());
    }

    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    	out.writeLong(myID);
    	out.writeString(myLabel);
    	out.writeString(myDescription);
    	out.writeString(myFrom);
    	out.writeString(myTimestampString);
    }
	
	public void putID(long v) { myID = v; }
	public long getID() { return myID; }
	public void putLabel(String v) { myLabel = v; }
	public String getLabel() { return myLabel; }
	public void putDescription(String v) { myDescription = v; }
	public String getDescription() { return myDescription; }
	public void putFrom(String v) { myFrom = v; }
	public String getFrom() { return myFrom; }

	/**
	 * Keeps myTimestamp in step with the string; a null or unparsable string leaves the cached
	 * Date null.
	 */
	public void putTimestampString(String v) { 
		myTimestampString = v; 
		myTimestamp = getTimestampAsDate();
	}
	public String getTimestampString() { return myTimestampString; }
	public Date getTimestamp() { return myTimestamp; }
	
	public Date getTimestampAsDate() {
		if (myTimestampString == null || myTimestampString == "")
			return null;

		// Expects 14 digits, year through second, read as UTC; a parse failure is printed and
		// yields null.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dt = null;
		try {
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			dt = fmt.parse(myTimestampString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}
	
	/**
	 * Dates after the coming midnight show the full date and time, dates on the current day show
	 * hours and minutes, and dates within the last seven days show weekday and time. Anything
	 * older shows month and day, and a missing date shows "---"; all output uses the device time
	 * zone.
	 */
	public String getFormatedTimeStampString() {
		Date dt = getTimestamp();
		if (dt == null)
			return "---";

		SimpleDateFormat fmt = null;
		if (inFuture(dt))
			fmt	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		else if (isToday(dt))
			fmt = new SimpleDateFormat("HH:mm");
		else if (inWeek(dt))
			fmt = new SimpleDateFormat("EEE HH:mm");
		else 
			fmt = new SimpleDateFormat("MMM dd");
		
		return fmt.format(dt);
	}

	private static boolean inFuture(Date dt) {
		Calendar tomorrowMidnight = Calendar.getInstance();
		tomorrowMidnight.add(Calendar.DAY_OF_MONTH, 1);
		tomorrowMidnight.set(Calendar.HOUR_OF_DAY,  0);
		tomorrowMidnight.set(Calendar.MINUTE,  0);
		tomorrowMidnight.set(Calendar.SECOND,  0);
		tomorrowMidnight.set(Calendar.MILLISECOND,  0);
		return (dt.after(tomorrowMidnight.getTime()));
	}
	
	/**
	 * Compares calendar days as yyyyMMdd strings in the device time zone, so the time of day plays
	 * no part.
	 */
	private static boolean isToday(Date dt) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		String s1 = fmt.format(dt);
		String s2 = fmt.format(Calendar.getInstance().getTime());
		return s1.equals(s2);
	}

	private static boolean inWeek(Date dt) {
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DATE, -7);
		return (dt.after(weekAgo.getTime()));
	}

}
