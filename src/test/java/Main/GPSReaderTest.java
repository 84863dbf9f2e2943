/*
 * Drives GPSReader over a plain TCP socket standing in for a receiver. It checks how RMC and GGA
 * sentences are paired into reports, what happens at end of stream, and how a failed connection is
 * reported.
 */
package Main;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import Communications.GPSReader;
import Interfaces.IGPSMessageListener;

public class GPSReaderTest {

    /** Keeps what the reader reports, a line each. */
    static class Listener implements IGPSMessageListener {
        /**
         * Filled on the reader's thread and read by the test. Each listener method locks the
         * instance while adding.
         */
        final List<String> got = new ArrayList<>();

        public synchronized void notifyGPSMessage(byte quality, boolean warning, double lon, double lat,
                                                  float course, float speed, String time) {
            // Locale.ROOT keeps a dot as the decimal mark, so the expected strings hold on any
            // default locale.
            got.add(String.format(java.util.Locale.ROOT, "%d %b %.5f %.5f %.1f %.2f", quality, warning, lon, lat, course, speed));
        }

        public synchronized void stopGPSMessages() { got.add("stop"); }

        public synchronized void incorrectSource() { got.add("incorrect"); }

        public synchronized void connectionFailed() { got.add("failed"); }
    }

    @Test
    public void sentencesArePairedAndParsed() throws Exception {
        Emulator.start();
        Listener listener = new Listener();
        GPSReader reader = new GPSReader(listener);
        try (ServerSocket receiver = new ServerSocket(0)) {
            reader.connectGPS(GPSReader.BT_CONNECTION, "socket://localhost:" + receiver.getLocalPort());
            try (Socket s = receiver.accept()) {
                OutputStream out = s.getOutputStream();
                // The leading blank line and the GSV sentence sit between real fixes. Each RMC
                // must be joined to the GGA that follows it.
                out.write(("\r\n"
                        + "$GPRMC,120000.00,A,5956.6460,N,03014.5500,E,10.0,90.0,101226,,,A*5B\r\n"
                        + "$GPGSV,3,1,12,01,40,083,46*70\r\n"
                        + "$GPGGA,120000.00,5956.6460,N,03014.5500,E,1,08,0.9,10.0,M,0.0,M,,*6D\r\n"
                        + "$GPGGA,120001.00,5956.7000,N,03014.6000,E,0,00,0.9,10.0,M,0.0,M,,*6D\r\n"
                        + "$GPRMC,120001.00,V,5956.7000,N,03014.6000,E,0.0,45.5,101226,,,A*5B\r\n"
                        + "$GPRMC,120002.00,A,5957.0000,N,03015.0000,E,1.0,1.0,101226,,,A*5B\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Emulator.waitFor("the fixes", () -> listener.got.size() >= 4);
                // Before any fix, the reports carry qualities -2 and -1 with warning set and zero
                // values.
                assertEquals("-2 true 0.00000 0.00000 0.0 0.00", listener.got.get(0));
                assertEquals("-1 true 0.00000 0.00000 0.0 0.00", listener.got.get(1));
                // 5956.6460 N is 59 + 56.6460 / 60 = 59.94410, 03014.5500 E is 30 + 14.55 / 60 =
                // 30.24250, and 10.0 knots * 1.852 = 18.52.
                assertEquals("a $GPRMC with the next $GPGGA", "1 false 30.24250 59.94410 90.0 18.52", listener.got.get(2));
                // 59 + 56.7 / 60 = 59.94500 and 30 + 14.6 / 60 = 30.24333. Quality 0 comes from
                // the GGA, and the speed reads 0.00.
                assertEquals("quality 0, then a void $GPRMC", "0 true 30.24333 59.94500 45.5 0.00", listener.got.get(3));
                Emulator.sleep(1000);
                // The last RMC has no GGA after it, so after a second there is still no fifth
                // report.
                assertEquals("a $GPRMC alone waits for its $GPGGA", 4, listener.got.size());
            }
            // Closing the accepted socket ends the reader's stream.
            Emulator.waitFor("the receiver's end of stream to disconnect", () -> listener.got.contains("stop"));
            java.util.Timer watchdog = (java.util.Timer) Emulator.field(reader, "workingTimer");
            // Timer.schedule throws IllegalStateException once a Timer is cancelled, which proves
            // the watchdog stopped.
            assertThrows("the watchdog stops with the connection", IllegalStateException.class,
                    () -> watchdog.schedule(new java.util.TimerTask() { public void run() { } }, 0));
        }

        listener.got.clear();
        // A free port has no listener, so the connection fails and both "failed" and "incorrect"
        // are expected.
        reader.connectGPS(GPSReader.BT_CONNECTION, "socket://localhost:" + Emulator.freePort());
        Emulator.waitFor("the failure", () -> listener.got.contains("failed"));
        assertTrue(listener.got.contains("incorrect"));
    }
}
