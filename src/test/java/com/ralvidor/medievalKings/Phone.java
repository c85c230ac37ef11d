package com.ralvidor.medievalKings;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.ui.MenuScreen;

/** Starts the MIDlet once in MicroEmulator's Headless host, as the README does, and presses its keys. */
public final class Phone {
    /**
     * The negative codes the canvas takes for arrows, fire and soft keys. Digits are passed as
     * their char codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MedievalKingsApp app;

    /**
     * Synchronized and kept static so the MIDlet starts once per JVM. Later calls return the same
     * app, even after Exit.
     */
    public static synchronized MedievalKingsApp start() {
        if (app == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "MedievalKings.jad",
                    MedievalKingsApp.class.getName() });
            // Headless.main returns before the MIDlet is current.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MedievalKingsApp);
            app = (MedievalKingsApp) MIDletBridge.getCurrentMIDlet();
            waitFor(() -> app.screen != null && app.screen.peek() != null && app.screen.peek() == MedievalKingsApp.getMainMenu(app));
        }
        return app;
    }

    /** Presses each key on the phone's canvas, as the host does */
    static void press(int... keys) {
        for (int key : keys) {
            ((app.ui.GameScreen) Display.getDisplay(app).getCurrent()).keyPressed(key);
        }
    }

    /** Selects the item of the current menu that starts with text */
    static void choose(String text) {
        MenuScreen menu = (MenuScreen) app.currentScreen();
        Vector items = menu.peek();
        // Index 0 is the title. A text that no item starts with runs off the end of the vector and
        // throws.
        int index = 1;
        while (!((String) items.elementAt(index)).startsWith(text)) {
            index++;
        }
        // The selection is moved with key presses, so the menu's own key handling runs.
        while (menu.selectedIndex < index) {
            press(DOWN);
        }
        while (menu.selectedIndex > index) {
            press(UP);
        }
        press(FIRE);
    }

    /** A private field of the board canvas: its state (9 a notification, 1 the board), messageShown */
    static Object field(BoardCanvas ui, String name) {
        try {
            // Only fields declared on BoardCanvas itself are found, not those of a superclass.
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(ui);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
