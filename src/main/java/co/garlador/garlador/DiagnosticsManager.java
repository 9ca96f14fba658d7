package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The DiagnosticsManager collects diagnostics and other debug output of the SDK.
 *
 * {@link #debug(String)} and {@link #debugFormat(String, Object...)} only log when
 * {@link #setDebugEnabled(boolean)} is set to true, {@link #warn(String, Object...)} and
 * {@link #logFormat(String, Object...)} always log to logcat.
 *
 * It also records instrumented actions as {@link InstrumentationEvent}s, together with the
 * attributes that are put on them while they are in progress.
 */
class DiagnosticsManager {
    /**
     * Process-wide singleton. The static helpers all forward to it, so every thread shares these
     * buffers and rates.
     */
    static final DiagnosticsManager instance = new DiagnosticsManager();
    // Fixed-size buffers for the different types of debug output.
    private final RingBuffer<String> logBuffer = new RingBuffer<>(50);
    private final RingBuffer<String> callTraceBuffer = new RingBuffer<>(50);
    private final RingBuffer<InstrumentationEvent> actionBuffer = new RingBuffer<>(50);

    // Debug data collected before a submitter is attached is kept here until it can be submitted.
    private final Object pendingLock = new Object();
    /**
     * Holds only the latest unsent report. A newer report replaces an earlier one that is still
     * waiting for a submitter.
     */
    private Map<String, Object> pendingDebugData;

    // Used to pass diagnostic data along.
    private volatile DebugDataSink submitter;

    // The instrumented actions currently in progress on each thread. Used to try to identify stack overflows
    private final ThreadLocal<Stack<InstrumentationEvent>> actionStack = new ActionStackLocal(this);

    /**
     * A rate of 0 disables sampling for that tier, and it stays 0 until loadRates or a setter
     * runs. A rate of n records about one in n actions.
     */
    private volatile int instrumentationRate = 0;
    private volatile int highFreqRate = 0;
    private volatile int lowFreqRate = 0;
    private String cpuFlags = null;
    private boolean cpuFlagsLoaded = false;


    private static final Random random = new Random();
    private static volatile boolean debugEnabled = false;

    private static String packageName;
    private static String installerPackage;

    /**
     * Loads the stored instrumentation rates and records the package and installer names.
     *
     * @param context
     */
    public static void initialize(Context context) {
        // Failures are reported, not thrown. If loadRates throws, packageName and installerPackage
        // stay null, so diagnostics then leave out "package" and send a null "installer".
        try {
            instance.loadRates(context);

            packageName = context.getPackageName();

            PackageManager pm = context.getPackageManager();
            installerPackage = pm.getInstallerPackageName(packageName);
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        }
    }

    private void loadRates(final Context context) {
        SharedPreferences prefs = PreferenceStore.getInstance(context).getPreferences();

        instrumentationRate = prefs.getInt("Debugger.instrumentationRate", 0);
        highFreqRate = prefs.getInt("Debugger.hfInstrumentationRate", 0);
        lowFreqRate = prefs.getInt("Debugger.lfInstrumentationRate", 0);

    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        // Sync the changes to the native side.
        JNI.getImplementation().setDebugEnabled(enabled);
    }

    /**
     * Unlike debug, this logs whether or not debug mode is on, and it also keeps the line in the
     * log buffer.
     */
    public static void warn(String text, Object... args) {
        instance.recordWarning(text, args);
    }

    /**
     * Logs a warning and keeps it in the log trace
     * @param text
     * @param args
     */
    void recordWarning(String text, Object... args) {
        String line = format(text, args);

        try {
            Log.w("Garlador", line);
        } catch (RuntimeException e) {
            // Unit test hooked log probably
            System.out.println(line);
        }
        synchronized (logBuffer) {
            logBuffer.add(withTimestamp(line));
        }
    }

    public static void logFormat(String format, Object... args) {
        instance.logFormatted(format, args);
    }

    /**
     * Logs a formatted message directly as a warning level message in logcat.
     *
     * @param format
     * @param args
     */
    void logFormatted(String format, Object... args) {
        // Unlike recordWarning, the line is not kept in the log buffer, and a throwing Log is not
        // caught here.
        String line = format(format, args);
        Log.w("Garlador", line);
    }

    static void setSubmitter(DebugDataSink submitter) {
        instance.attachSubmitter(submitter);
    }

    /**
     * Sets up a function that can be used to submit diagnostic data to the service
     * @param submitter
     */
    void attachSubmitter(DebugDataSink submitter) {
        // Initialize the submitter for resubmission
        this.submitter = submitter;

        // If debug data was stored before, submit it here
        synchronized (pendingLock) {
            if (pendingDebugData != null) {
                submitter.submit(pendingDebugData);
                pendingDebugData = null;
            }
        }
    }

    static void setInstrumentationRate(int rate) {
        instance.saveInstrumentationRate(rate);
    }

    void saveInstrumentationRate(int rate) {
        try {
            // Preferences are written only when the value changes. The in-memory rate is updated
            // even if the write fails, so it can differ from what is stored until the next
            // successful save.
            if (instrumentationRate != rate) {
                PreferenceStore.getInstance().getPreferences().edit().putInt("Debugger.instrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        }

        // Always update the local rate
        instrumentationRate = rate;
    }

    static void setHighFreqRate(int rate) {
        instance.saveHighFreqRate(rate);
    }

    private void saveHighFreqRate(int rate) {
        try {
            if (highFreqRate != rate) {
                PreferenceStore.getInstance().getPreferences().edit().putInt("Debugger.hfInstrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        }

        // Always update the local rate
        highFreqRate = rate;
    }

    static void setLowFreqRate(int rate) {
        instance.saveLowFreqRate(rate);
    }

    private void saveLowFreqRate(int rate) {
        try {
            if (lowFreqRate != rate) {
                PreferenceStore.getInstance().getPreferences().edit().putInt("Debugger.lfInstrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        }

        // Always update the local rate
        lowFreqRate = rate;
    }

    /**
     * Logs a debug statement to logcat, if debug mode is set to true
     * @param text Text to print to logcat
     */
    public static void debug(String text) {
        instance.recordDebug(text);
    }

    void recordDebug(String text) {
        if (!debugEnabled) {
            return;
        }

        // %.4096s cuts the text to at most 4096 characters. A null text prints as "null".
        final String txt = String.format("Thread %s: %.4096s", currentThreadName(), text);
        logDebug("Garlador", txt);
        synchronized (logBuffer) {
            logBuffer.add(withTimestamp(txt));
        }
    }

    public static void debugFormat(String format, Object... args) {
        instance.recordDebugFormatted(format, args);
    }

    void recordDebugFormatted(String format, Object... args) {
        if (!debugEnabled) {
            return;
        }

        recordDebug(format(format, args));
    }

    private static String format(String s, Object... args) {
        // Formatting runs only when arguments are given, so a plain message containing a literal
        // '%' passes through unchanged. A bad pattern is reported and the raw pattern string is
        // returned instead.
        if (args != null && args.length > 0) {
            try {
                return String.format(s, args);
            } catch (IllegalFormatException e) {
                DiagnosticsManager.reportThrowable(e);
            }
        }
        return s;
    }

    /**
     * Called only when debug mode is on. The call-trace entry uses a raw millisecond prefix,
     * unlike the seconds.millis form in the log buffer.
     */
    void recordAction(InstrumentationEvent action) {
        StringBuilder text = new StringBuilder(75);
        text.append("Thread ").append(action.threadName).append(": ");
        action.appendTo(text);
        logDebug("GarladorCanonical", text.toString());

        prependTimestamp(text);
        String txt = text.toString();

        synchronized (callTraceBuffer) {
            callTraceBuffer.add(txt);
        }
    }

    private static void logDebug(String tag, String msg) {
        try {
            Log.d(tag, msg);
        } catch (RuntimeException e) {
            // Probably unit tested
            System.out.println(msg);
        }
    }

    /**
     * Output is the throwable's toString, then "\t at frame" lines, then a "Caused by:" section
     * for each cause in the chain.
     */
    static String stackTraceToString(Throwable e) {
        StringBuilder out = new StringBuilder(e.toString() + "\n");

        for (StackTraceElement elem: e.getStackTrace()) {
            out.append("\t at ");
            out.append(elem.toString());
            out.append("\n");
        }

        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();

            out.append("Caused by: ");
            out.append(cause.toString());
            out.append("\n");

            for (StackTraceElement elem: cause.getStackTrace()) {
                out.append("\t at ");
                out.append(elem.toString());
                out.append("\n");
            }
        }

        return out.toString();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    static void reportException(String context, Exception e) {
        // The wrapper keeps the original stack trace and cause, but the original exception itself
        // is not in the chain. For example, context "upload" with an IOException "timeout" becomes
        // "upload: java.io.IOException: timeout".
        Exception exc = new Exception(
                format("%s: %s: %s",
                        context, e.getClass().getName(), e.getMessage()),
                e.getCause()
        );

        exc.setStackTrace(e.getStackTrace());
        reportThrowable(exc);
    }

    static void reportThrowable(Throwable t) {
        instance.handleUncaught(t, Thread.currentThread());
    }

    /**
     * See reportThrowable
     * @param t
     * @param thread
     */
    static void reportUncaught(Throwable t, Thread thread) {
        instance.handleUncaught(t, thread);
    }

    void handleUncaught(Throwable t, Thread thread) {
        // The error class and message are also attached to the innermost action of the current
        // thread, not of the failing thread.
        warn("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(t));
        recordErrorDetails(t);

        Map<String, Object> toSubmit = new HashMap<>();
        toSubmit.put("text", "Uncaught RuntimeException");
        Map<String, Object> data = buildDiagnostics();
        data.put("stacktrace", stackTraceToString(t));
        data.put("thread", thread.getName());
        toSubmit.put("data", data);
        // Checked under the lock that attachSubmitter drains under, so a submitter attached at the
        // same moment either gets this map directly or finds it stored.
        synchronized (pendingLock) {
            if (submitter == null) {
                // Submitter hasn't been configured yet, keep the data until one is attached
                debug("Not configured for connectivity yet, storing debug data for later");
                // The submitter may be attached later; attachSubmitter then sends this map.
                pendingDebugData = toSubmit;
            } else {
                submitter.submit(toSubmit);
            }
        }

        // Wrapped exceptions are re-thrown.
        if (t instanceof WrappedException) {
            // A WrappedException goes back to the caller after it has been recorded and submitted.
            // Every other throwable is swallowed here.
            throw (WrappedException)t;
        }
    }

    static void submitThrowable(Throwable t) {
        instance.recordErrorDetails(t);
    }

    /**
     * Stick some error info on the current action on top of the stack (if applicable)
     * @param t
     */
    void recordErrorDetails(Throwable t) {
        // Store the error class and message as action properties
        this.putActionAttribute("error", t.getClass().getName());
        this.putActionAttribute("errorMessage", t.getMessage());
    }

    static void submitDebugData(String text) {
        instance.submitDebugText(text);
    }

    void submitDebugText(String text) {
        if (submitter == null) {
            // Unlike crash reports, free-form debug text is dropped rather than queued when no
            // submitter is attached.
            DiagnosticsManager.warn("Not submitting debug data since the SDK hasn't been configured " +
                    "yet, make sure you call Garlador.start() before calling submitDebugData");
            return;
        }
        Map<String, Object> toSubmit = new HashMap<>();
        toSubmit.put("text", text);
        toSubmit.put("data", buildDiagnostics());
        submitter.submit(toSubmit);
    }

    /**
     * Drain queued up actions so that they can be submitted to the service.
     *
     * @return
     */
    synchronized List<InstrumentationEvent> drainActions() {
        List<InstrumentationEvent> dataCopy = new ArrayList<>(actionBuffer.size());
        while (!actionBuffer.isEmpty()) {
            dataCopy.add(actionBuffer.poll());
        }
        return dataCopy;
    }

    static Map<String, Object> getDebugData() {
        return instance.buildDebugData();
    }

    Map<String, Object> buildDebugData() {
        List<InstrumentationEvent> data = drainActions();
        // Null rather than an empty map, so callers can skip submitting when no action has
        // finished.
        if (data.isEmpty()) {
            return null;
        }
        Map<String, Object> toSubmit = new HashMap<>();
        toSubmit.put("context", buildContext());
        toSubmit.put("data", data);
        return toSubmit;
    }

    private Map<String, Object> buildContext() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("hardware", Build.MODEL);
        ctx.put("os", Build.VERSION.RELEASE);
        ctx.put("vendor", Build.MANUFACTURER);
        ctx.put("platform", "Android");
        ctx.put("sdkVersion", "5.0.4");

        // The native lookup runs at most once. A null result is cached as well, so it is not
        // retried.
        if (!cpuFlagsLoaded) {
            cpuFlags = JNI.getImplementation().getCpuFlags();
            cpuFlagsLoaded = true;
        }

        if (cpuFlags != null) {
            ctx.put("cpuFlags", cpuFlags);
        }

        final String abi = primaryAbi();
        if (abi != null) {
            ctx.put("abi", abi);
        }

        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            ctx.put("bigEndian", true);
        }
        return ctx;
    }

    private String primaryAbi() {
        // The first supported ABI is the device's most preferred one. Null only when the list is
        // empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
    }

    private Map<String, Object> buildDiagnostics() {
        Map<String, Object> diags = buildContext();
        synchronized (callTraceBuffer) {
            diags.put("callTrace", callTraceBuffer.toList());
        }
        synchronized (logBuffer) {
            diags.put("logTrace", logBuffer.toList());
        }

        if (packageName != null) {
            diags.put("package", packageName);
        }

        diags.put("diskProperties", buildDiskProperties());
        diags.put("installer", installerPackage);
        diags.put("availableHeapSpace", availableHeap());
        return diags;
    }

    private static Map<String, Long> buildDiskProperties() {
        // Free space and capacity refer to the partition holding the data directory, not to app
        // usage alone.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        Map<String, Long> props = new HashMap<>();
        props.put("free", stat.getAvailableBytes());
        props.put("capacity", stat.getTotalBytes());

        Garlador garlador = Garlador.getInstance();
        Context ctx = null;
        if (garlador != null) {
            ctx = garlador.getContext();
        }

        // Without a context only "free" and "capacity" are reported and "garlador" is left out.
        if (ctx == null) {
            return props;
        }

        File baseDir = ctx.getFilesDir();
        long used = Utils.directorySize(new File(baseDir, "Garlador")) + Utils.directorySize(new File(baseDir, "Garlador-Retry")) + Utils.directorySize(new File(baseDir, "Garlador-Upload"));
        // shared_prefs is the sibling of the files directory. Only files whose name contains the
        // lowercase "garlador" are counted.
        File sharedPrefsDir = new File(baseDir.getParentFile(), "shared_prefs");
        File[] childFiles = sharedPrefsDir.listFiles();
        if (childFiles != null) {
            for (File childFile : childFiles) {
                if (childFile.getName().contains("garlador")) {
                    used += childFile.length();
                }
            }
        }
        props.put("garlador", used);
        return props;
    }

    private static long availableHeap() {
        Runtime rt = Runtime.getRuntime();
        // For example, max 256 MB with total 64 MB and free 16 MB gives 48 MB used and 208 MB
        // still allocatable.
        long used = rt.totalMemory() - rt.freeMemory();
        return rt.maxMemory() - used;
    }

    /**
     * Seconds, a dot, then milliseconds padded to three digits. For example, 12345007 ms gives
     * "12345.007".
     */
    private static String getTimestamp() {
        long timestamp = System.currentTimeMillis();

        StringBuilder b = new StringBuilder(15);
        b.append(timestamp / 1000);
        b.append(".");
        timestamp = timestamp % 1000;
        if (timestamp < 10) {
            b.append("00");
        } else if (timestamp < 100) {
            b.append("0");
        }
        b.append(timestamp);

        return b.toString();
    }

    private static String withTimestamp(String text) {
        String ts = getTimestamp();

        StringBuilder b = new StringBuilder(text.length() + 15);
        b.append(ts);
        b.append(" ");
        b.append(text);
        return b.toString();
    }

    private static void prependTimestamp(StringBuilder text) {
        // Inserts the raw millisecond count and a space. For example, 12345007 gives "12345007
        // Thread main: ...".
        String ts = String.valueOf(System.currentTimeMillis());
        text.insert(0, ts);
        text.insert(ts.length(), " ");
    }

    /**
     * Tells the instrumentation that the given action started, and enables data collection for it
     *
     * @param action
     */
    static void instrumentMedium(String action) {
        // Debug mode forces a rate of 1, so every action is recorded.
        instance.recordInstrumentation(action, debugEnabled ? 1 : instance.instrumentationRate, "medium");
    }

    /**
     * Starts a medium frequency action with the given rate, or 1 when debug mode is enabled.
     *
     * @param action
     * @param rate
     */
    static void instrument(String action, int rate) {
        instance.recordInstrumentation(action, debugEnabled ? 1 : rate, "medium");
    }

    static void instrumentHighFrequency(String action) {
        // Unlike instrumentHigh, debug mode does not force a rate of 1 here.
        instance.recordInstrumentation(action, instance.highFreqRate, "high");
    }

    static void instrumentLow(String action) {
        instance.recordInstrumentation(action, debugEnabled ? 1 : instance.lowFreqRate, "low");
    }

    static void instrumentHigh(String action) {
        instance.recordInstrumentation(action, debugEnabled ? 1 : instance.highFreqRate, "high");
    }

    /**
     * Registers the start of an instrumented action, and the enables instrumentation of that action.
     * @param action The name of the action being tracked
     */
    void recordInstrumentation(String action, int rate, String frequency) {
        // A disabled rate will cause the action to not happen at all.
        if (rate == 0) {
            return;
        }

        // Only one in every "rate" actions is recorded, a rate of 1 records all of them
        if(rate != 1 && ThreadLocalRandom.current().nextInt(rate) != 0) {
            return;
        }

        InstrumentationEvent evt = new InstrumentationEvent(action, frequency);

        Stack<InstrumentationEvent> stack = this.actionStack.get();
        // Catch stack overflows
        if (stack.size() >= 8) {
            evt.attributes.put("instrumentation-error", "overflow");

            // The error attributes land on the current top, which is then cleared with the others.
            // None of the cleared events is ever finished or buffered, and the new event starts a
            // fresh stack.
            handleUncaught(new StackOverflowError("Instrumenting action caused overflow: " + action), Thread.currentThread());
            stack.removeAllElements();
        }
        // Pushed even when sampled in during overflow handling, so each successful instrument call
        // needs exactly one matching endAction.
        stack.push(evt);

        evt.attributes.put("instrumentationRate", rate);
        if (debugEnabled) {
            evt.attributes.put("debug", true);
        }
    }


    /**
     * Gets the action currently in focus. Everything added through
     * {@link #putActionAttribute(String, int)}, {@link #putActionAttribute(String, double)}
     * and other methods like it compliments this action.
     *
     * @return The current action, if any, NULL otherwise
     */
    static InstrumentationEvent currentAction() {
        Stack<InstrumentationEvent> stack = instance.actionStack.get();
        if (stack.empty()) {
            return null;
        }
        return stack.peek();
    }

    /**
     * Resolves the current action of the DiagnosticsManager singleton, see {@link #popAction()}.
     */
    static void endAction() {
        instance.popAction();
    }

    /**
     * Resolve the current instrumented action.
     *
     * @return The resolved action
     */
    InstrumentationEvent popAction() {
        // Returns null and records nothing when this thread has no action in progress, for example
        // when the start was sampled out.
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return null;
        }
        InstrumentationEvent action = stack.pop();
        // Mark the action as finished
        action.finish();

        if (debugEnabled) {
            recordAction(action);
        }

        // Stamp the action with when the action ended
        action.attributes.put("date", Utils.formatDate(new Date(Clock.currentTimeMillis())));
        synchronized (this) {
            // An event reaches actionBuffer only here, after it has finished and been dated.
            // drainActions takes it from there.
            actionBuffer.add(action);
        }
        return action;
    }

    /**
     * Record the number of milliseconds that have passed between "then" and now as the queue wait.
     * @param then
     */
    static void recordQueueWait(long then) {
        recordElapsed("queueWaitMs", then);
    }

    /**
     * Record the number of milliseconds since "then" under "attributeName"
     * @param attributeName
     * @param then
     */
    static void recordElapsed(String attributeName, long then) {
        long now = System.nanoTime();
        // then must come from System.nanoTime. The result is in milliseconds, so 2,500,000 ns
        // gives 2.5.
        putAttribute(attributeName, (now - then) / 1000000f);
    }

    /**
     * Adds an attribute of type string to the currently instrumented action, what
     * action is defined by the topmost action on the stack of instrumented actions.
     *
     * @param name
     * @param value
     */
    static void putAttribute(String name, String value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, int value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, long value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, double value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, boolean value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, Object value) { instance.putActionAttribute(name, value); }

    static void putAttribute(String name, DebugValue value) { instance.putActionAttribute(name, value); }

    /**
     * Every overload does nothing when the current thread has no action in progress, and a
     * repeated name overwrites the earlier value.
     */
    void putActionAttribute(String name, String value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }

    void putActionAttribute(String name, int value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }

    void putActionAttribute(String name, long value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }

    void putActionAttribute(String name, double value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }

    void putActionAttribute(String name, boolean value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }

    void putActionAttribute(String name, Object value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        if (value == null) {
            action.attributes.put(name, null);
        } else {
            // The string form is stored at call time, so later changes to the object are not
            // reflected.
            action.attributes.put(name, value.toString());
        }
    }

    void putActionAttribute(String name, DebugValue value) {
        Stack<InstrumentationEvent> stack = actionStack.get();
        if (stack.isEmpty()) {
            return;
        }
        InstrumentationEvent action = stack.peek();
        action.attributes.put(name, value);
    }
}
