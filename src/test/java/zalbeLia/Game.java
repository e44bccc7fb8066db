package zalbeLia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, through the host's MIDlet class loader as a phone
 * would, and reaches into the classes that loader made by reflection.
 */
class Game {

    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static ClassLoader loader;

    /** Starts the game on an empty record store. */
    static void start() throws Exception {
        System.setOut(copy(System.out));
        System.setErr(copy(System.err));
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        launch();
    }

    /** Starts the game again, as the host does when it is chosen a second time. */
    static void launch() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "file", "--appclasspath",
                "target/classes", "zalbeLia.cMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zalbeLia.cMIDlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> num("state") == 14);
        // The frame that opens the menu goes on to place the cursor and clear the keys
        Thread.sleep(200);
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int k = 0; files != null && k < files.length; k++) {
            delete(files[k]);
        }
        file.delete();
    }

    /** The game ended: the host runs its launcher again. */
    static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader);
    }

    // Everything printed also goes to the log
    static PrintStream copy(PrintStream stream) {
        return new PrintStream(stream) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                synchronized (log) {
                    log.write(b, off, len);
                }
            }
        };
    }

    static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    /** Fails on what the game prints when it breaks. */
    static void assertCleanLog() {
        String text = log();
        assertTrue(text, !text.contains("Fatal") && !text.contains("Exception") && !text.contains("err\n"));
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName("zalbeLia." + name, true, loader);
    }

    // A static field of SkateCanvas, or a path through one such as "gameState.score"
    static Object get(String path) throws Exception {
        Object target = null;
        Class<?> type = type("SkateCanvas");
        Object value = null;
        for (String name : path.split("\\.")) {
            // a number picks an element of an array
            value = name.matches("\\d+") ? Array.get(target, Integer.parseInt(name)) : field(type, name).get(target);
            target = value;
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    static long num(String path) throws Exception {
        return number(get(path));
    }

    // A number or a boolean (1 or 0) as a long
    static long number(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue();
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? null : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (name.matches("\\d+")) {
            Array.set(target, Integer.parseInt(name), as(target.getClass().getComponentType(), value));
            return;
        }
        Field f = field(target == null ? type("SkateCanvas") : target.getClass(), name);
        f.set(target, as(f.getType(), value));
    }

    static Object as(Class<?> t, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A method of the canvas, static or not
    static Object call(String name, Object... args) throws Exception {
        return invoke(field(type("cMIDlet"), "canvas").get(null), name, args);
    }

    // Device key codes, as the device descriptor gives them
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, BACK = 21, MENU = 22;

    /** A press the main loop sees for a few frames, then its release. */
    static void press(int code) throws Exception {
        hold(code, 250);
        Thread.sleep(150);
    }

    // Held for longer than a frame, so that the release never cancels the press
    static void hold(int code, long ms) throws Exception {
        call("keyPressed", code);
        Thread.sleep(ms);
        call("keyReleased", code);
        Thread.sleep(100);
    }

    /**
     * Rides until the run is over: jumps each object as it comes near and makes two tricks, with
     * the keys given, in every jump.
     */
    static void ride(long ms, int first, int second) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num("state") == 1 && num("msgPhase") == -2 && System.currentTimeMillis() < end) {
            int ahead = ahead();
            if (num("gameState.trickState") < 0 && (ahead > 25 && ahead < 60 || ahead > 220)) {
                // the jump lasts 1.4 s: a trick at once, a second one once the first is over
                hold(DOWN, 100);
                hold(first, 100);
                Thread.sleep(350);
                hold(second, 100);
            }
            Thread.sleep(20);
        }
    }

    // How far the next object still to be judged lies ahead of the skater
    static int ahead() throws Exception {
        int next = (int) num("gameState.railCounter");
        short[][] items = (short[][]) get("items");
        return next < num("itemCount") ? items[next][0] - (int) num("gameState.position") : 999;
    }

    static void toMenu() throws Exception {
        set("state", 14);
        waitFor(() -> num("state") == 14);
    }

    /** From anywhere to a free tour ride on the given level, through the menus. */
    static void freeRide(int level) throws Exception {
        set("ratings." + (level - 1) + ".0", 1);
        toMenu();
        set("menuIndex", 2);
        press(SELECT);
        for (int k = 1; k < level; k++) {
            press(RIGHT);
        }
        press(MENU);
        press(MENU);
        waitFor(() -> num("state") == 1 && num("msgPhase") == -2);
    }

    // A field or package-private method of an object of the game's, such as a GameState
    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void put(Object target, String name, Object value) throws Exception {
        Field f = field(target.getClass(), name);
        f.set(target, as(f.getType(), value));
    }

    // A class stands for its static methods
    static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; state " + num("state"));
            }
            Thread.sleep(20);
        }
    }
}
