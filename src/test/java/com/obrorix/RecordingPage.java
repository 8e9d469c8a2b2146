package com.obrorix;

import static org.junit.jupiter.api.Assertions.fail;

import com.obrorix.diagnostics.CardUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.Page;

/**
 * The page stand-in with a window that also records the JavaScript calls, on a fresh machine: no
 * readers, no saved preferences.
 */
public class RecordingPage extends Page {

    final Map<String, String> parameters;
    final List<String> calls = new ArrayList<>();
    CardReaderApplet applet;

    RecordingPage(String... parameters) throws Exception {
        this(new HashMap<>());
        for (String parameter : parameters) {
            String[] pair = parameter.split("=", 2);
            this.parameters.put(pair[0], pair[1]);
        }
    }

    private RecordingPage(Map<String, String> parameters) throws Exception {
        super(parameters);
        this.parameters = parameters;
        TestReaders.unplugAll();
        Preferences.userNodeForPackage(CardReaderCore.class).clear();
        CardReaderApplet.maxLogLength = 250 << 4;
    }

    RecordingPage open() throws Exception {
        applet = load();
        return this;
    }

    @Override
    public Object call(String methodName, Object... args) {
        synchronized (calls) {
            calls.add(methodName + Arrays.asList(args));
        }
        return super.call(methodName, args);
    }

    @Override
    public Object eval(String s) {
        synchronized (calls) {
            calls.add(s);
        }
        return super.eval(s);
    }

    int count(String prefix) {
        synchronized (calls) {
            return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
        }
    }

    /** The first call starting with prefix, waiting for it up to 6.5 s. */
    String await(String prefix) {
        waitFor(() -> count(prefix) > 0, "no call " + prefix + " in " + calls);
        synchronized (calls) {
            return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
        }
    }

    /**
     * Waits until the thread of the reader of that name waits for a card: its release check comes
     * after the last card removed, as the newest entry is first in the log.
     */
    void awaitReader(String readerName) {
        waitFor(() -> {
            String log = log();
            int released = log.indexOf("(T" + readerName + ")   FINE: OK card released !");
            int removed = log.indexOf("Card removed");
            return released >= 0 && (removed < 0 || released < removed);
        }, "reader " + readerName + " not waiting");
    }

    String log() {
        return applet.logBuffer.toString();
    }

    /** Runs as if on the named operating system; null for this one. */
    public static void os(String name) throws Exception {
        Field osName = CardUtils.class.getDeclaredField("osName");
        osName.setAccessible(true);
        osName.set(null, name == null ? System.getProperty("os.name") : name);
    }

    /** The components of a type in a container, in its tree. */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The showing dialog whose title or text holds the words, waiting for it. */
    static JDialog dialog(String words) {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && (words.equals(((JDialog) w).getTitle())
                        || find((JDialog) w, JOptionPane.class).stream().anyMatch(p -> words.equals(p.getMessage())))) {
                    found[0] = (JDialog) w;
                }
            }
            return found[0] != null;
        }, "no dialog " + words);
        return found[0];
    }

    /** Clicks the button of that text in the container, on the event thread. */
    static void click(Container container, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get().doClick());
    }

    static void waitFor(BooleanSupplier condition, String message) {
        for (int i = 0; i < 130 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                break;
            }
        }
        if (!condition.getAsBoolean()) {
            fail(message);
        }
    }
}
