/*
 * Feeds GPSSymbol messages directly and checks the state each one returns: before a fix, standing,
 * moving, lost, inside and outside the trace frame, and after stop.
 */
package Main;

import static org.junit.Assert.*;

import org.junit.Test;

public class GPSSymbolTest {

    @Test
    public void statesFollowTheReceiverAndTheMovement() {
        // Built with null, so only the states are checked and nothing is drawn.
        GPSSymbol symbol = new GPSSymbol(null);
        assertEquals(GPSSymbol.GPS_POINT_OPENED, symbol.PutGPSMessage((byte) -2, true, 0, 0, 0, 0));
        assertEquals(GPSSymbol.GPS_POINT_STARTED, symbol.PutGPSMessage((byte) -1, true, 0, 0, 0, 0));
        assertEquals(GPSSymbol.GPS_POINT_NOT_VALID, symbol.PutGPSMessage((byte) 0, true, 0, 0, 0, 0));

        assertEquals(GPSSymbol.GPS_POINT_IN_TRACE_FRAME, symbol.PutGPSMessage((byte) 1, false, 30.2425, 59.9441, 90, 20));
        // The same coordinates with course and speed changed by one still give NOT_CHANGED.
        assertEquals("the same fix", GPSSymbol.GPS_POINT_NOT_CHANGED,
                symbol.PutGPSMessage((byte) 1, false, 30.2425, 59.9441, 91, 21));
        assertEquals("standing, the course turned a little", GPSSymbol.GPS_POINT_NOT_CHANGED,
                symbol.PutGPSMessage((byte) 1, false, 30.2425, 59.9441, 92, 0));
        assertEquals("moved", GPSSymbol.GPS_POINT_IN_TRACE_FRAME,
                symbol.PutGPSMessage((byte) 1, false, 30.2430, 59.9441, 92, 20));
        // Quality 0 after a valid fix gives LOST, where at the start it gave NOT_VALID.
        assertEquals("lost after a valid fix", GPSSymbol.GPS_POINT_LOST, symbol.PutGPSMessage((byte) 0, true, 0, 0, 0, 0));

        // The frame spans longitudes 30.20 to 30.25, so 30.26 lies outside it and 30.24 inside.
        symbol.PutTraceFrame(30.20, 59.96, 30.25, 59.93);
        assertEquals(GPSSymbol.GPS_POINT_OUT_TRACE_FRAME, symbol.PutGPSMessage((byte) 1, false, 30.26, 59.9441, 92, 20));
        assertEquals(GPSSymbol.GPS_POINT_IN_TRACE_FRAME, symbol.PutGPSMessage((byte) 1, false, 30.24, 59.9441, 92, 20));

        // After stop, quality 0 gives NOT_VALID again instead of LOST.
        assertEquals(GPSSymbol.GPS_POINT_NOT_INIT, symbol.StopGPSMessages());
        assertEquals(GPSSymbol.GPS_POINT_NOT_VALID, symbol.PutGPSMessage((byte) 0, true, 0, 0, 0, 0));
    }
}
