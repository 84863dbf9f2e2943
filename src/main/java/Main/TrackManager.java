/*
 * Records GPS positions into an in-memory list, keeping at most one per recording period, and from
 * a Timer thread packs the whole list into one binary request, queues it through the MIDlet's data
 * request and empties the list. AddTrackPoint and SendTrack are synchronized on this instance, so
 * no point is added while the list is being serialized and cleared. Sending starts only after
 * Initialize and stops with Uninitialize. Positions are stored as degrees times 1E7 and rescaled
 * to the wire format only when sent.
 */
package Main;

import Interfaces.IDataHandler;
import Interfaces.IDataRequest;

import Structs.GPSRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Запись GPS трека и его периодическая отправка на сервер
public class TrackManager implements IDataHandler
{
	private CityGuideMIDlet myMidlet;

	private int recordingRate = Settings.GPS_POS_RECORDING_RATE;
	private int sendingRate = Settings.GPS_RECORDS_SENDING_RATE;

	private Vector trackPoints = new Vector();
	/**
	 * Starting at 0 lets the first AddTrackPoint call record, because the current time minus 0
	 * exceeds a normal rate.
	 */
	private long timeLastRecord = 0;

	private Timer timerTrackSend = null;

	public TrackManager(CityGuideMIDlet myMidletParam)
	{
		myMidlet = myMidletParam;
	}

	public void Initialize()
	{
		timerTrackSend = new Timer();
		// The first send happens one sending period after this call, then once every period, on
		// the Timer's own thread.
		timerTrackSend.schedule(new TimerTaskTrackSend(this), sendingRate, sendingRate);
	}

	public void Uninitialize()
	{
		if (timerTrackSend != null)
			timerTrackSend.cancel();
		// A null timer tells SetRateParams that sending is stopped, and it makes a second
		// Uninitialize do nothing.
		timerTrackSend = null;
	}

	public void SetRateParams(int recordingRateParam, int sendingRateParam)
	{
		recordingRate = recordingRateParam;
		sendingRate = sendingRateParam;

		// Перезапуск отправки с новым периодом
		if (timerTrackSend != null)
		{
			// A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is built with
			// the new period.
			Uninitialize();
			Initialize();
		}
	}

	// Не более одной точки за период записи
	public synchronized void AddTrackPoint(double lat, double lon, short course, short speed)
	{
		long time = System.currentTimeMillis();
		// With a rate of 5000 ms and the last record at 10000, a call at 14000 gives 4000 < 5000
		// and is dropped, while a call at 15000 is kept.
		if (time - timeLastRecord < recordingRate)
			return;
		timeLastRecord = time;

		GPSRecord record = new GPSRecord();
		record.timeRecord = time;
		// Example: 59.9441 degrees becomes 599441000. The cast truncates toward zero, and an int
		// holds up to about 214.7 degrees at this scale.
		record.lat = (int)(lat * 1E07);
		record.lon = (int)(lon * 1E07);
		record.course = course;
		record.speed = speed;
		trackPoints.addElement(record);
	}

	// Отправка записанных точек: координаты в градусах * 2^30 / 90
	private synchronized void SendTrack()
	{
		int count = trackPoints.size();
		// With no points, nothing is queued for this period.
		if (count == 0)
			return;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			// Command: track sending.
			dos.writeInt(IDataRequest.CGJS_REQ_TYPE_GPS_TRACK_SENDING);
			dos.writeInt(1);
			dos.writeInt(Settings.uniqueDeviceCode);
			dos.writeInt(myMidlet.mapManager.mapID);
			dos.writeInt(myMidlet.mapManager.mapEdition);

			// The header is six ints, 24 bytes, and each point adds 4 + 4 + 2 + 2 + 8 = 20 bytes.
			dos.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				GPSRecord record = (GPSRecord)trackPoints.elementAt(i);
				// 2^30 units span 90 degrees. Example: 599441000 gives 59.9441 / 90 * 1073741824,
				// about 715.16 million.
				dos.writeInt((int)((record.lat / 1E07 / 90.0) * 1.073741824E09));
				dos.writeInt((int)((record.lon / 1E07 / 90.0) * 1.073741824E09));
				dos.writeShort(record.course);
				dos.writeShort(record.speed);
				dos.writeLong(record.timeRecord);
			}

			dos.close();
			baos.close();
		}
		catch (Exception e)
		{
			// Returning here skips the queue and the clearing, so the points stay and go out with
			// the next period's attempt.
			return;
		}

		// This object is the handler. incomingData ignores the reply, so only the upload matters.
		myMidlet.dataRequest.addInQueue(false, true, null, IDataRequest.CGJS_REQ_TYPE_GPS_TRACK_SENDING,
				baos.toByteArray(), this, 0);
		myMidlet.dataRequest.processQueue();

		// Отправленные точки забываем
		trackPoints.removeAllElements();
	}

	//---------- Interface functions. ----------
	public void incomingData(boolean bFromCache, int numCommand, String strText, byte [] byteData, int offsMessage, int cookie)
	{
	}

	public boolean isCookieStillValid(int numCommand, int cookie)
	{
		// Returning true lets a reply always count as wanted, whatever its cookie.
		return true;
	}

	/**
	 * A static task that holds its owner explicitly. run executes on the Timer thread and takes
	 * the owner's lock through SendTrack.
	 */
	private static class TimerTaskTrackSend extends TimerTask
	{
		private final TrackManager owner;

		private TimerTaskTrackSend(TrackManager owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			owner.SendTrack();
		}
	}
}
