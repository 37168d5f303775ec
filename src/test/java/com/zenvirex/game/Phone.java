package com.zenvirex.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real MIDlet in MicroEmulator (headless, in the test's JVM, memory record
 * store, the JAD's properties) and presses keys on the shown canvas while its own loop runs.
 */
public final class Phone {
    public static final int KEY_NUM1 = 49;

    private static game midlet;

    private Phone() {
    }

    public static synchronized game start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                "src/main/jad/game.jad", "com.zenvirex.game.game"});
            midlet = (game) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Answers the intro's sound question (是 = -6, 否 = -7) and waits for the title menu. */
    public static GameState toTitle(int softKey) throws Exception {
        start();
        waitFor(() -> current() instanceof unnamed.IntroCanvas);
        press(softKey);
        GameState state = midlet.gameState;
        waitFor(() -> state.gameVars[4] == 16 && state.gameVars[7] == 10);
        return state;
    }

    public static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The phone's input to the shown screen. */
    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key on the shown screen through the phone, held for two frames. */
    public static void press(int keyCode) throws Exception {
        // Taken once: a key that ends the MIDlet leaves it no display for the release.
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /**
     * The text of a record in the game's record store, read between two frames: a frame is
     * synchronized on the canvas, and the game ends itself when its store is closed under it.
     */
    public static String record(int id) throws Exception {
        synchronized (midlet.gameState) {
            RecordStore store = store();
            String value = new String(store.getRecord(id));
            store.closeRecordStore();
            return value;
        }
    }

    /** Starts the service stand-in on the JAD's Service-URL port and waits until it listens. */
    public static Process startStub() throws Exception {
        int port = new URL(start().getAppProperty("Service-URL")).getPort();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ServiceStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new AssertionError("stand-in did not start: " + line);
        }
        return process;
    }

    /** Opens the game's record store, the one store it keeps, without naming it. */
    public static RecordStore store() throws Exception {
        return RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    }

    /** A private field of the game's canvas, read by reflection. */
    public static Object field(String name) {
        return field(midlet.gameState, name);
    }

    /** A private field of an object, read by reflection. */
    public static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to ten seconds for the condition, failing the test when it never holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        waitFor(condition, 10);
    }

    /** Waits up to the given seconds for the condition, failing the test when it never holds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }
}
