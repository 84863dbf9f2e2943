// Stand-in for the CityGuide data server (which can't be had): a plain HTTP server on
// localhost, on the port that the JAD's DataURL names. It speaks the MIDlet's protocol:
// a POST body of big-endian ints (command, 1, device code, map ID, map edition, then the
// command's fields); a reply of 8 header bytes (command, 0) and the payload.
//   9  app params: traffic period, track recording period, track sending period, device code
//   6  map tile: a plain PNG of the layer's tile size showing the layer and tile numbers
//      (a stand-in for the map renderer)
//   8  traffic jams: the records of the text file given at start and the track points received
//   10 route: finish, a corner point, start (a stand-in for the router)
//   7  track: keeps the points for 8 and prints a line for each
// Usage: java server.DataServer <CityGuide.jad> [traffic.txt]  (the map header is read
// from /Map/<Map>/<Map>.rct on the classpath)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class DataServer {

    public static final double UNITS = 1073741824.0 / 90.0; // ints per degree

    public static final int TRAFFIC_RATE = 60000, TRACK_RECORDING_RATE = 2000, TRACK_SENDING_RATE = 10000;

    private final HttpServer http;
    private final Map<Integer, int[]> tileSizes = new HashMap<>(); // layer -> {width, height}
    /** Traffic records: {lat, lon, direction, speed} (lat, lon in protocol ints). */
    public final List<int[]> trafficRecords = new ArrayList<>();
    private final Map<Integer, Integer> deviceCodes = new HashMap<>();
    private int nextDeviceCode = 1001;
    /** How many requests of each command were answered. */
    public final Map<Integer, Integer> requests = new HashMap<>();

    public DataServer(int port, byte[] header, String trafficFile) throws IOException {
        readTileSizes(header);
        if (trafficFile != null) {
            for (String line : Files.readAllLines(Paths.get(trafficFile))) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 4 || f[0].startsWith("#")) continue;
                trafficRecords.add(new int[] {(int) (Double.parseDouble(f[0]) * UNITS),
                        (int) (Double.parseDouble(f[1]) * UNITS), Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // The layers' tile sizes, from the map header (the format of MapManager.LoadMapHeader)
    private void readTileSizes(byte[] header) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
        in.skipBytes(16);
        in.skipBytes(in.readUnsignedShort() + 5 + 12 + 4);
        int layers = in.readInt();
        for (int i = 0; i < layers; i++) {
            in.skipBytes(4 + 32 + 16);
            int w = in.readInt(), h = in.readInt();
            tileSizes.put(i, new int[] {w, h});
            in.skipBytes(8 * in.readInt());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int command = in.readInt();
        in.readInt();
        int deviceCode = in.readInt();
        in.readInt();
        in.readInt();
        out.writeInt(command);
        out.writeInt(0);
        synchronized (this) {
            switch (command) {
                case 9: appParams(deviceCode, out); break;
                case 6: tile(in, out); break;
                case 8: trafficJams(out); break;
                case 10: route(in, out); break;
                case 7: track(in); break;
                default: break;
            }
            requests.merge(command, 1, Integer::sum);
        }
        byte[] reply = bytes.toByteArray();
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private void appParams(int deviceCode, DataOutputStream out) throws IOException {
        Integer code = deviceCodes.get(deviceCode);
        if (code == null) deviceCodes.put(deviceCode, code = nextDeviceCode++);
        out.writeInt(TRAFFIC_RATE);
        out.writeInt(TRACK_RECORDING_RATE);
        out.writeInt(TRACK_SENDING_RATE);
        out.writeInt(code);
    }

    private void tile(DataInputStream in, DataOutputStream out) throws IOException {
        int layer = in.readInt();
        in.readInt();
        in.readInt();
        int x = in.readInt(), y = in.readInt();
        int[] size = tileSizes.getOrDefault(layer, new int[] {256, 256});
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0E8D8 - 0x101000 * layer));
        g.fillRect(0, 0, size[0], size[1]);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, size[0] - 1, size[1] - 1);
        g.setColor(Color.DARK_GRAY);
        g.drawString("L" + layer + " x" + x + " y" + y, 8, 16);
        g.dispose();
        ImageIO.write(img, "png", out);
    }

    private void trafficJams(DataOutputStream out) throws IOException {
        out.writeInt(0x65768798);
        out.writeByte(1);
        out.writeInt(trafficRecords.size());
        for (int[] r : trafficRecords) {
            out.writeInt(r[0]);
            out.writeInt(r[1]);
            out.writeShort(r[2]);
            out.writeByte(Math.min(r[3], 127));
        }
    }

    // A plain path through the corner at the start's latitude and the finish's longitude,
    // sent from the finish to the start, the order in which ShortWayManager reads it
    private void route(DataInputStream in, DataOutputStream out) throws IOException {
        int startLat = in.readInt(), startLon = in.readInt();
        int finishLat = in.readInt(), finishLon = in.readInt();
        out.writeInt(0xf576b398);
        out.writeByte(1);
        out.writeInt(3);
        out.writeInt(finishLat);
        out.writeInt(finishLon);
        out.writeInt(startLat);
        out.writeInt(finishLon);
        out.writeInt(startLat);
        out.writeInt(startLon);
    }

    // Points as TrackManager sends them: count, then lat, lon, course, speed, time
    private void track(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int lat = in.readInt(), lon = in.readInt();
            short course = in.readShort(), speed = in.readShort();
            long time = in.readLong();
            trafficRecords.add(new int[] {lat, lon, course, speed});
            System.out.printf("track point %.6f %.6f course %d speed %d time %tT%n",
                    lat / UNITS, lon / UNITS, course, speed, time);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties jad = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            jad.load(r);
        }
        String map = jad.getProperty("Map");
        int port = new URL(jad.getProperty("DataURL")).getPort();
        byte[] header;
        try (InputStream h = DataServer.class.getResourceAsStream("/Map/" + map + "/" + map + ".rct")) {
            header = h.readAllBytes();
        }
        new DataServer(port, header, args.length > 1 ? args[1] : null).start();
        System.out.println("data server stand-in on port " + port);
    }
}
