import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real CMIDlet once in MicroEmulator, as its Headless launcher does (RMS in memory),
 * and runs each test class inside the MIDlet's class loader, so that a test sees the running
 * game's classes and its resources load as on the phone.
 */
public class Emulator extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public Emulator(Class<?> testClass) throws InitializationError {
        // JUnit runs the copy of the test class from the MIDlet's loader, not the class it was
        // handed.
        super(load(testClass));
    }

    static synchronized ClassLoader start() throws Exception {
        // Only the first runner starts the emulator. Every later test class shares the same
        // running game and its state.
        if (loader == null) {
            // Headless keeps its Common in a private field, which is borrowed here so the launch
            // matches the Headless one.
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            // With --rms memory the record stores live in memory, so no stored data outlives the
            // run.
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "CMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            common.initMIDlet(true);
            // Tests loaded through this loader see the same static fields as the running game.
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            URL tests = Emulator.class.getProtectionDomain().getCodeSource().getLocation();
            // Adds the test classes' location, so this loader can load them as well.
            loader.addURL(tests);
            // JUnit's annotations must stay the runner's own classes.
            for (String name : new String[] {"Test", "Before", "After", "BeforeClass", "AfterClass", "runner.RunWith"}) {
                // Otherwise the MIDlet loader would load its own copies, and JUnit would not
                // recognise the annotations on the test classes.
                loader.disableClassPreporcessing("org.junit." + name);
            }
        }
        return loader;
    }

    private static Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            return start().loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
