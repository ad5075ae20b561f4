package quavaro.hangqing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import quavaro.hangqing.Info.Info;
import quavaro.hangqing.pattern.PatternSearch;
import quavaro.hangqing.settings.SettingsDialog;

/**
 * Host's part for the tests: the replacement servers (stubs/server, started once per JVM with a
 * copy of their data that tests may change), and the main screen launched with the real
 * PlayService bound, as a phone would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Path DATA = Path.of("target/upstream-data");

    protected Application app;
    protected ServiceController<PlayService> serviceController;
    protected PlayService service;
    protected ActivityController<FullscreenMainActivity> controller;
    protected FullscreenMainActivity activity;

    @Before
    public void startUpstream() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PatternSearch.cache.clear();
        PatternSearch.readTech = false;
        Info.InfoReadTimes.clear();
        setStatic(Class.forName("quavaro.hangqing.Info.InfoFetch"), "lastFetchTime", 0L);
        copyData();
        if (System.getProperty("upstream.started") != null) return;
        String netDir = System.getProperty("net.dir", "target/net");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Upstream.java",
                DATA.toString(), netDir + "/server.p12").redirectErrorStream(true).redirectOutput(new File("target/upstream.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300; i++) {
            if (!p.isAlive()) fail("replacement server exited: are ports 80 and 443 taken by another one?");
            try (Socket s = new Socket("127.0.0.1", 443)) {
                System.setProperty("upstream.started", "yes");
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("replacement server did not start");
    }

    /** A fresh copy of the servers' data; the running server reads it afresh on each request. */
    static void copyData() throws Exception {
        Path src = Path.of("stubs/server/data");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = DATA.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else replace(to, Files.readAllBytes(f));
            }
        }
    }

    /** Changes one quote field in the servers' copy of the table, as the market would. */
    static void setQuoteField(String code, int field, String value) throws Exception {
        Path f = DATA.resolve("quotes.txt");
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            if (line.startsWith(code + "=")) {
                String[] parts = line.substring(code.length() + 1).split(",", -1);
                parts[field] = value;
                line = code + "=" + String.join(",", parts);
            }
            out.add(line);
        }
        replace(f, String.join("\n", out).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a data file whole, so the running server never reads half of it. */
    static void replace(Path file, byte[] content) throws Exception {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, content);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @After
    public void tearDownApp() {
        if (service != null) {
            // the pause countdown runs on a Timer thread that would outlive the test
            service.stopped = true;
            service.stopAll();
        }
        if (controller != null) controller.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
    }

    /** Makes PlayService as the system would on the activity's start, then launches the main screen. */
    protected void launch() {
        Intent intent = new Intent(app, PlayService.class);
        serviceController = Robolectric.buildService(PlayService.class, intent).create().startCommand(0, 1);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(FullscreenMainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> field(activity.reader, "mPlayService") != null);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** Saved settings with news and the round's time report off, so that only quotes are read. */
    protected void quiet() {
        prefs().edit().putBoolean(SettingsDialog.keyEastMoneyNews, false).putBoolean(SettingsDialog.keySnowballNews, false)
                .putBoolean(SettingsDialog.keyReportTime, false).commit();
    }

    /** Launches with this saved watch list, waiting until every code has been added. */
    protected void launchWith(String... codes) {
        prefs().edit().putString("stocks", String.join(",", codes)).commit();
        launch();
        waitFor(() -> activity.reader.list.size() == codes.length);
    }

    /** Idles the main looper, as the phone's would run, until cond holds (background tasks run meanwhile). */
    protected static void waitFor(BooleanSupplier cond) {
        waitFor(cond, 15000);
    }

    protected static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // one task at a time: the reading chain keeps posting, so the queue may never run empty
            boolean ran = step();
            if (cond.getAsBoolean()) return;
            if (!ran) sleep(20);
        }
        fail("timed out waiting");
    }

    /** Runs the main looper's next task that is due, if there is one. */
    private static boolean step() {
        if (shadowOf(Looper.getMainLooper()).isIdle()) return false;
        shadowOf(Looper.getMainLooper()).runOneTask();
        return true;
    }

    /** Lets the app run for a while. */
    protected static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (!step()) sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts that the service's speaker has spoken; each finished as the phone's speech would finish it. */
    protected List<String> spoken() {
        TextToSpeech tts = (TextToSpeech) field(field(service, "speaker"), "tts");
        return shadowOf(tts).getSpokenTextList();
    }

    /** Runs the reading until n texts are spoken in all. */
    protected List<String> readUntil(int n) {
        waitFor(() -> spoken().size() >= n, 30000);
        return spoken();
    }

    protected String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(110);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

}
