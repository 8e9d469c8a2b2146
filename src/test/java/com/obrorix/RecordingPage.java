package com.obrorix;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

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

    /** The first call starting with prefix, waiting for it up to 5 s. */
    String await(String prefix) {
        waitFor(() -> count(prefix) > 0, "no call " + prefix + " in " + calls);
        synchronized (calls) {
            return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
        }
    }

    String log() {
        return applet.logBuffer.toString();
    }

    static void waitFor(BooleanSupplier condition, String message) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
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
