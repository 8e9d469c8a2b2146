/*
 * Stand-in of the web page and the browser's Java Plug-in: a window that holds the applet, gives
 * it the page parameters (name=value arguments) and prints each JavaScript call the applet makes
 * to the page on standard output. Closing the window stops and destroys the applet.
 */
package standin;

import com.obrorix.CardReaderApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Hosts CardReaderApplet copies in one window and serves as their applet stub, applet context and
 * JavaScript page window, printing JavaScript calls, document requests and status text instead of
 * acting on them.
 */
public class Page extends JSObject implements AppletStub, AppletContext {

    private final Map<String, String> parameters;
    private final List<Applet> applets = new ArrayList<>();
    private final JFrame frame = new JFrame("Card reader page");

    public Page(Map<String, String> parameters) {
        this.parameters = parameters;
        frame.setLayout(new GridLayout(0, 1));
        frame.setSize(600, 420);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    /** Puts one more copy of the applet on the page: init() then start(). */
    public CardReaderApplet load() throws Exception {
        CardReaderApplet applet = new CardReaderApplet();
        applet.setStub(this);
        JSObject.setWindow(applet, this);
        applets.add(applet);
        SwingUtilities.invokeAndWait(() -> {
            frame.add(applet);
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
        frame.validate();
        return applet;
    }

    /** Closes the page: stop() then destroy() on each applet. */
    public void close() {
        for (Applet applet : applets) {
            applet.stop();
            applet.destroy();
        }
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        new Page(parameters).load();
    }

    // the page's JavaScript window

    @Override
    public Object call(String methodName, Object... args) {
        System.out.println("js: " + methodName + Arrays.deepToString(args));
        return null;
    }

    @Override
    public Object eval(String s) {
        System.out.println("js: " + s);
        return null;
    }

    @Override
    public Object getMember(String name) {
        // Every member and slot read gives null and every write is dropped in this stub, unlike a
        // browser page, where they read and change JavaScript values.
        return null;
    }

    @Override
    public void setMember(String name, Object value) {
    }

    @Override
    public void removeMember(String name) {
    }

    @Override
    public Object getSlot(int index) {
        return null;
    }

    @Override
    public void setSlot(int index, Object value) {
    }

    // the plug-in's applet stub and context

    @Override
    public boolean isActive() {
        // True already during init() and still during stop(), unlike Applet.isActive, which turns
        // true just before start() and false just before stop().
        return frame.isDisplayable();
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        for (Applet applet : applets) {
            if (name.equals(applet.getName())) {
                return applet;
            }
        }
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(new ArrayList<>(applets));
    }

    @Override
    public void showDocument(URL url) {
        System.out.println("page: show " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("page: show " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("page: status " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
