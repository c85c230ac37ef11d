package app.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

// Puts MicroEmulator's J2SE device in place, as org.microemu.app.Headless does,
// so that Image and Graphics work in a test JVM without starting the game's MIDlet.
// An empty MIDlet is made current because Image.createImage(String) reads resources
// through the current MIDlet's class (without one it looks in java.base on Java 17).
public final class Host {
    private static boolean ready;

    public static synchronized void init() {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            // no keys in tests (J2SEInputMethod would start a non-daemon timer thread)
            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Host.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (IOException e) {
            throw new IllegalStateException("no MicroEmulator device: " + e);
        }
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        ready = true;
    }
}
