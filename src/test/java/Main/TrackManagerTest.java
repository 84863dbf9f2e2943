/*
 * Checks TrackManager's point recording rate and its sending timer without a MIDlet.
 */
package Main;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.Vector;

import org.junit.Test;

public class TrackManagerTest {

    @Test
    public void atMostOnePointARecordingPeriod() {
        TrackManager track = new TrackManager(null);
        Vector<?> points = (Vector<?>) Emulator.field(track, "trackPoints");
        // Two points within one recording period keep only the first; after GPS_POS_RECORDING_RATE
        // plus 100 ms the next one is taken.
        track.AddTrackPoint(59.9441, 30.2425, (short) 90, (short) 40);
        track.AddTrackPoint(59.9442, 30.2426, (short) 90, (short) 40);
        assertEquals(1, points.size());
        Emulator.sleep(Settings.GPS_POS_RECORDING_RATE + 100);
        track.AddTrackPoint(59.9443, 30.2427, (short) 90, (short) 40);
        assertEquals(2, points.size());

        // A recording rate of 0 lets the next point in at once.
        track.SetRateParams(0, 5000);
        track.AddTrackPoint(59.9444, 30.2428, (short) 0, (short) 0);
        assertEquals(3, points.size());
        // Latitude is kept as an int of degrees times 10^7, so 59.9444 becomes 599444000.
        assertEquals(599444000, ((Structs.GPSRecord) points.elementAt(2)).lat);
        assertNull("no sending before Initialize", Emulator.field(track, "timerTrackSend"));

        track.Initialize();
        Timer timer = (Timer) Emulator.field(track, "timerTrackSend");
        // Changing the rates after Initialize replaces the sending Timer with a new one.
        track.SetRateParams(1000, 20000);
        assertNotSame("sending restarts with the new period", timer, Emulator.field(track, "timerTrackSend"));
        track.Uninitialize();
    }
}
