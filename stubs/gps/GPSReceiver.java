// Stand-in for a Bluetooth GPS receiver (a device): a JVM on BlueCove's emulator stack
// (-Dbluecove.stack=emulator, with com.intel.bluetooth.emu.EmuServer running) that offers a
// serial port service (UUID 0x1101, name "GPS") and, once connected, sends the $GPRMC and
// $GPGGA sentences of an NMEA file, CR LF ended, one fix (one $GPRMC) a second, over and over.
// Usage: java -Dbluecove.stack=emulator gps.GPSReceiver <file.nmea>
package gps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GPSReceiver implements Runnable {

    private final List<String> sentences = new ArrayList<>();

    public GPSReceiver(String nmeaFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(nmeaFile)))
            if (line.startsWith("$GPRMC") || line.startsWith("$GPGGA")) sentences.add(line.trim());
    }

    /** Serves one client after another until interrupted. */
    public void run() {
        try {
            StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
            System.out.println("GPS receiver stand-in " + LocalDevice.getLocalDevice().getFriendlyName());
            while (!Thread.currentThread().isInterrupted()) {
                StreamConnection connection = service.acceptAndOpen();
                System.out.println("GPS receiver connected");
                try (OutputStream out = connection.openOutputStream()) {
                    for (int i = 0; ; i = (i + 1) % sentences.size()) {
                        String s = sentences.get(i);
                        if (s.startsWith("$GPRMC") && i > 0) Thread.sleep(1000);
                        out.write((s + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (IOException e) {
                    System.out.println("GPS receiver disconnected");
                }
                connection.close();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            System.out.println("GPS receiver stand-in failed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        new GPSReceiver(args[0]).run();
    }
}
