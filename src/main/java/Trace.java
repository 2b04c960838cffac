/**
 * Static debug helpers and switches. assertTrue prints a message to standard output when its
 * condition is false and a message is given, and trace prints prefixed lines only while
 * traceEnabled is set. countActor keeps a running total in activeActorCount and traces each
 * increment. The remaining public statics are plain flags and a timestamp with fixed defaults.
 */
public class Trace {

    public static void assertTrue(boolean b, String s) {
        try {
            if (!b && s != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void trace(String aMsg) {
        if (traceEnabled) {
            System.out.print("Trace > ");
            System.out.println(aMsg);
        }
    }

    public static int activeActorCount = 0;

    public static void countActor() {
        activeActorCount++;
        if (traceEnabled) {
            trace(" ++ _active_actors_count " + activeActorCount);
        }
    }

    public static void register(GameActor aAct) {
    }
    public static boolean enabled = true;
    public static boolean verbose = false;
    public static boolean traceEnabled = true;
    public static boolean warnings = false;
    public static boolean debugDraw = false;
    public static boolean attributeMarkers = false;
    public static boolean attributeGrid = false;
    public static boolean unlockAll = false;
    public static boolean strictMode = false;
    public static long lastTick = 0L;
    public static boolean fastLoad = false;
    public static boolean logKeys = false;
    public static boolean logLoadErrors = false;
}
