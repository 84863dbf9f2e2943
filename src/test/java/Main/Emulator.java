package Main;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.DataServer;

/** Starts the MIDlet as MicroEmulator does (in-process Headless) and drives its screens. */
public class Emulator {

    static {
        // RMS in files of a fresh folder: kept across the MIDlet's restarts in this JVM only
        try {
            // Set in the static block so it is in place before any MIDlet starts.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("CityGuideHome").toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static int freePort() throws IOException {
        // The socket closes on return, so the port is only free when chosen, not reserved.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    public static byte[] resource(String path) throws IOException {
        // A missing resource gives a null stream and so a NullPointerException.
        try (InputStream in = Emulator.class.getResourceAsStream(path)) { return in.readAllBytes(); }
    }

    /** The data server stand-in on a free port, with the test's traffic file. */
    public static DataServer server(int port) throws IOException {
        DataServer server = new DataServer(port, resource("/Map/spb/spb.rct"), "stubs/traffic.txt");
        server.start();
        return server;
    }

    public static File jad(int port) throws IOException {
        File jad = File.createTempFile("CityGuide", ".jad");
        jad.deleteOnExit();
        // DataURL points the MIDlet at the local server; each line ends in a newline.
        String text = "MIDlet-1: CityGuide, /Images/CityGuide.png, Main.CityGuideMIDlet\n"
                + "MIDlet-Name: CityGuide\nMIDlet-Vendor: MIT\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Jar-URL: CityGuide.jar\nMap: spb\nDataURL: http://localhost:" + port + "/cityguide\n";
        try (FileOutputStream out = new FileOutputStream(jad)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        return jad;
    }

    /**
     * The server of the latest start; each start replaces it without stopping the earlier one.
     */
    public static DataServer server;

    /** Starts the data server stand-in and the MIDlet. */
    public static CityGuideMIDlet start() throws IOException {
        int port = freePort();
        server = server(port);
        return start(jad(port));
    }

    /**
     * BlueCove's emulated air in this JVM: the MIDlet's threads share one emulated device,
     * each GPS receiver stand-in is a device of its own.
     */
    public static void bluetooth() throws Exception {
        // Order matters: the server comes first, then this thread's stack becomes the default for
        // threads started later, such as the MIDlet's.
        com.intel.bluetooth.EmulatorTestsHelper.startInProcessServer();
        com.intel.bluetooth.EmulatorTestsHelper.useThreadLocalEmulator();
        com.intel.bluetooth.BlueCoveImpl.setDefaultThreadBluetoothStackID(
                com.intel.bluetooth.BlueCoveImpl.getThreadBluetoothStackID());
    }

    public static void gpsReceiver() throws Exception {
        // Each call adds one more receiver device replaying stubs/drive.nmea.
        com.intel.bluetooth.EmulatorTestsHelper.runNewEmulatorStack(new gps.GPSReceiver("stubs/drive.nmea"));
    }

    /** Starts the data server stand-in and the MIDlet, and leaves its GPS search alone. */
    public static CityGuideMIDlet launch() throws IOException {
        int port = freePort();
        server = server(port);
        return launch(jad(port));
    }

    /** Starts the MIDlet from the JAD, answers the no-GPS message and waits for the map screen. */
    public static CityGuideMIDlet start(File jad) {
        CityGuideMIDlet midlet = launch(jad);
        // At start the MIDlet searches for a Bluetooth GPS; with none to be had it says so
        gpsSearchDone(midlet);
        waitFor("the map screen", () -> current() == midlet.mapDisplay);
        return midlet;
    }

    /** Starts the MIDlet from the JAD. */
    public static CityGuideMIDlet launch(File jad) {
        // Cleared first, so the wait below cannot see the MIDlet of a previous start.
        MIDletBridge.setCurrentMIDlet(null);
        // File RMS keeps records between starts; the system class loader lets the cast to
        // CityGuideMIDlet and the field reads work on the same classes.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main.CityGuideMIDlet",
                "--propertiesjad", jad.getAbsolutePath()});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof CityGuideMIDlet);
        return (CityGuideMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return access().getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 60 s, then fails naming the current screen and any alert
        // text.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ", on " + current()
                    + (current() instanceof Alert ? " " + ((Alert) current()).getString() : ""));
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public static void key(int keyCode) {
        keyHeld(keyCode, 50);
    }

    public static void keyHeld(int keyCode, long ms) {
        access().keyPressed(keyCode);
        sleep(ms);
        access().keyReleased(keyCode);
        // Pause after release for the event thread to handle the key.
        sleep(100);
    }

    public static void tap(int x, int y) {
        access().pointerPressed(x, y);
        sleep(50);
        access().pointerReleased(x, y);
        sleep(100);
    }

    /** Waits for the end of a Bluetooth GPS search and answers its message, if any, with OK. */
    public static void gpsSearchDone(CityGuideMIDlet midlet) {
        // threadSearch must be set, as it is after start(); a null thread fails the wait below.
        Thread search = (Thread) field(field(midlet.gpsManager, "btProvider"), "threadSearch");
        waitFor("the GPS search", () -> !search.isAlive());
        // Gives the alert time to appear after the search ends.
        sleep(300);
        // Only an alert mentioning GPS is answered; other screens are left as they are.
        if (current() instanceof Alert && ((Alert) current()).getString().contains("GPS")) command("OK");
    }

    /** Runs the command of the current screen whose label starts with the given text. */
    public static void command(String label) {
        // A screen that was asked for is shown by the event thread, a little later
        waitFor("the command " + label, () -> current() != null && hasCommand(current(), label));
        Displayable screen = current();
        for (Object c : commands(screen)) {
            // Prefix match, and the first in the screen's command order wins, so a label like "7."
            // must not also prefix another command.
            if (((Command) c).getLabel().startsWith(label)) {
                access().commandAction((Command) c, screen);
                sleep(100);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    public static boolean hasCommand(Displayable screen, String label) {
        for (Object c : commands(screen)) if (((Command) c).getLabel().startsWith(label)) return true;
        return false;
    }

    private static Vector<?> commands(Displayable screen) {
        try {
            // getCommands is not public, so it is reached by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a message box that says the given text. */
    public static void message(String text) {
        waitFor("the message " + text, () -> current() instanceof Alert && ((Alert) current()).getString().contains(text));
    }

    public static Structs.MapPoint position(CityGuideMIDlet midlet) {
        Structs.MapPoint point = new Structs.MapPoint();
        midlet.mapPointer.GetPosition(point);
        return point;
    }

    public static Structs.GeoPoint geoPosition(CityGuideMIDlet midlet) {
        Structs.GeoPoint geo = new Structs.GeoPoint();
        midlet.mapManager.GetCurrMapLayer().ConvertMapToGeo(position(midlet), geo);
        return geo;
    }

    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the owner's own class, not inherited fields.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the map screen into an image and returns its pixels (0xRRGGBB), row by row. */
    public static int[] paint(CityGuideMIDlet midlet) {
        MapDisplay map = midlet.mapDisplay;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(map.getWidth(), map.getHeight());
        map.paint(image.getGraphics());
        int[] pixels = new int[map.getWidth() * map.getHeight()];
        image.getRGB(pixels, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        // Alpha is dropped so pixels compare with 0xRRGGBB colours.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    public static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels) if (p == rgb) n++;
        return n;
    }

    /** Puts the cross on a place given in degrees. */
    public static void goTo(CityGuideMIDlet midlet, double lat, double lon) {
        Structs.GeoPoint geo = new Structs.GeoPoint();
        geo.lat = lat;
        geo.lon = lon;
        Structs.MapPoint point = new Structs.MapPoint();
        midlet.mapManager.GetCurrMapLayer().ConvertGeoToMap(geo, point, false);
        midlet.mapPointer.SetPosition(point.x, point.y);
    }

    public static void assertNear(String what, double expected, double actual, double tolerance) {
        // The tolerance is inclusive.
        assertTrue(what + ": expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }
}
