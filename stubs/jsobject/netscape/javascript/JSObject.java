/*
 * Stand-in of the browser Java Plug-in's netscape.javascript.JSObject, patched into the JDK's
 * jdk.jsobject module: JDK 17 keeps the abstract members but lost the static getWindow(Applet).
 * The page stand-in (stubs/java/standin/Page.java) hands it the window of the page that holds
 * the applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {

    /** Window of the page that holds each applet. */
    private static final Map<Applet, JSObject> windows = new WeakHashMap<>();

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    /**
     * @return the JavaScript window of the page that holds the applet
     * @throws JSException when no page holds it
     */
    public static JSObject getWindow(Applet applet) throws JSException {
        synchronized (windows) {
            JSObject window = windows.get(applet);
            if (window == null) {
                throw new JSException("No page window for this applet");
            }
            return window;
        }
    }

    /** Called by the page stand-in: the page that holds the applet and its window. */
    public static void setWindow(Applet applet, JSObject window) {
        synchronized (windows) {
            windows.put(applet, window);
        }
    }
}
