import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite (target/game.jad) in MicroEmulator headless, the way the README
 * starts it, and reaches the game's classes through the emulator's MIDlet class loader.
 */
final class Emu {
    static final File RMS = new File(System.getProperty("user.home"), ".microemulator");
    private final ClassLoader loader;

    private Emu(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the suite; with fresh set, the record stores of earlier runs are deleted first. */
    static Emu start(boolean fresh) throws Exception {
        if (fresh) {
            delete(RMS);
        }
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "target/game.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        Emu emu = new Emu(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        emu.waitFor(() -> emu.get("App", "app") != null, 20000);
        // the first screens load fonts and images; a cold JVM on a busy machine is slow at it
        emu.waitFor(() -> emu.screen() >= 0, 60000);
        return emu;
    }

    /** Starts with no saved profile and goes to the main menu: English, then continue. */
    static Emu startAtMainMenu() throws Exception {
        Emu emu = start(true);
        emu.waitScreen(0);
        emu.pick(0);
        emu.waitScreen(1);
        emu.pick(2);
        emu.waitScreen(2);
        return emu;
    }

    /** With a player name, goes from the main menu to the ranking menu of the first mode. */
    void toRanking(String name) throws InterruptedException {
        set("SyncClient", "newName", name);
        set("App", "noSaveData", false);
        pick(3);
        waitScreen(14);
        pick(1);
        waitScreen(21);
    }

    /** Saves and quits the game as its exit row does. */
    void stop() throws Exception {
        call("App", "quitApp");
        Thread.sleep(300);
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    Object get(String cls, String name) {
        return get(type(cls), null, name);
    }

    /** A field of a game object. */
    Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    private Object get(Class<?> c, Object target, String name) {
        try {
            return field(c, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    void set(String cls, String name, Object value) {
        set(type(cls), null, name, value);
    }

    void set(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    private void set(Class<?> c, Object target, String name, Object value) {
        try {
            field(c, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Calls a static method of a game class; argument types are matched by count and value. */
    Object call(String cls, String name, Object... args) {
        return call(type(cls), null, name, args);
    }

    Object call(Object target, String name, Object... args) {
        return call(target.getClass(), target, name, args);
    }

    private Object call(Class<?> c, Object target, String name, Object... args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    Object canvas() {
        return get("GameCanvas", "instance");
    }

    /** Presses and releases a key as the phone delivers it, one frame apart. */
    void key(int code) throws InterruptedException {
        call(canvas(), "keyPressed", code);
        Thread.sleep(80);
        call(canvas(), "keyReleased", code);
        Thread.sleep(150);
    }

    void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    /** Touches the screen at x, y and lifts. */
    void touch(int x, int y) throws InterruptedException {
        call(canvas(), "pointerPressed", x, y);
        Thread.sleep(60);
        call(canvas(), "pointerReleased", x, y);
        Thread.sleep(150);
    }

    /**
     * Taps the row of item id on the current menu, paging down to it first: a tap on another row
     * selects it, a tap on the selected row acts on it; twice taps until it acts.
     */
    void pick(int id, boolean twice) throws InterruptedException {
        int y = rowY(id);
        for (int page = 0; y < 0 && page < 8; page++) {
            touch(120, 300);
            Thread.sleep(300);
            y = rowY(id);
        }
        if (y < 0) {
            throw new IllegalStateException("no row " + id + " on menus[" + screen() + "]");
        }
        if (twice && !Integer.valueOf(id).equals(get("MenuController", "selected"))) {
            touch(60, y);
        }
        touch(60, y);
        Thread.sleep(700);
    }

    void pick(int id) throws InterruptedException {
        pick(id, true);
    }

    /** Taps the right half of the row of item id, as the right arrow of an option row. */
    void right(int id) throws InterruptedException {
        if (!Integer.valueOf(id).equals(get("MenuController", "selected"))) {
            touch(200, rowY(id));
        }
        touch(200, rowY(id));
        Thread.sleep(700);
    }

    /** The y of the row centre of item id on the current menu, or -1 when it is not shown. */
    int rowY(int id) {
        java.util.Vector<?> current = (java.util.Vector<?>) get("MenuController", "current");
        int[] header = (int[]) current.elementAt(0);
        java.util.Vector<?> items = (java.util.Vector<?>) current.elementAt(1);
        int row = 0;
        for (Object item : items) {
            int[] info = (int[]) ((java.util.Vector<?>) item).elementAt(0);
            if (info[0] == 2 && (info[2] & 1) != 0) {
                if (info[1] == id) {
                    return header[2] + row * 40;
                }
                row++;
            }
        }
        return -1;
    }

    String text(int id) {
        return (String) call("ResourceTable", "getString", id);
    }

    /** The menus[] index of the current menu screen, or -1. */
    int screen() {
        Object current = get("MenuController", "current");
        Object[] menus = (Object[]) get("MenuScreen", "menus");
        for (int i = 0; menus != null && i < menus.length; i++) {
            if (menus[i] != null && menus[i] == current) {
                return i;
            }
        }
        return -1;
    }

    boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until menus[n] is current; fails after 15 s, saying where the game is instead. */
    boolean waitScreen(int n) throws InterruptedException {
        if (!waitFor(() -> screen() == n, 15000)) {
            throw new AssertionError("menus[" + n + "] not reached; on menus[" + screen() + "], screen state "
                    + get("GameCanvas", "screenState") + ", task running " + get("GameCanvas", "taskRunning"));
        }
        return true;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
