/*
 * Drives reading through pause and play, the headset-unplug broadcast, the notification buttons,
 * loop, the end of a round, a code with no quote and a start without network, then checks the
 * service's keep-alive work. Most tests launch the screen with a watch list, press play and wait
 * for spoken texts. assertStill proves that reading has halted by comparing the spoken count over
 * time.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import quavaro.hangqing.settings.SettingsDialog;

/** J3 pause, stop, loop, countdown; J16 keep-alive work. */
public class ReadingControlTest extends AppTest {

    /** Reading stays still: once a quote already on its way is spoken, nothing more is. */
    private void assertStill() {
        runFor(1000);
        int n = spoken().size();
        // Only the count taken after the first second must stay fixed for the next 1.5 seconds.
        runFor(1500);
        assertEquals(n, spoken().size());
    }

    @Test
    public void pauseStopsAndPlayResumesAlsoAfterTheHeadsetIsUnplugged() {
        quiet();
        launchWith("sh600519", "sz000001");
        activity.play();
        readUntil(2);
        activity.pause();
        // pause clears the service's reading flag at once, before anything else can be spoken.
        assertFalse(service.reading);
        assertStill();
        activity.play();
        // Playing again must add at least one text to those already spoken.
        readUntil(spoken().size() + 1);

        // Android sends ACTION_AUDIO_BECOMING_NOISY when audio is about to leave the headset; the
        // service answers by setting its stopped flag.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> service.stopped);
        assertStill();
        activity.play();
        readUntil(spoken().size() + 2);
    }

    @Test
    public void notificationButtonsPauseAndPlay() {
        quiet();
        launchWith("sh600519", "sz000001");
        activity.play();
        readUntil(1);
        // setPackage makes this an explicit broadcast to this app, so the notification receiver
        // gets it as the button would send it.
        app.sendBroadcast(new Intent(NotifyReceiver.ACTION_PAUSE).setPackage(app.getPackageName()));
        waitFor(() -> !service.reading);
        assertStill();
        app.sendBroadcast(new Intent(NotifyReceiver.ACTION_PLAY).setPackage(app.getPackageName()));
        readUntil(spoken().size() + 2);
    }

    @Test
    public void loopRereadsTheCurrentCode() {
        quiet();
        launchWith("sh600519", "sz000001", "rt_hk00700");
        activity.play();
        readUntil(1);
        // switchLoop returns the new loop state, so true means loop is now on.
        assertTrue(activity.switchLoop());
        List<String> texts = readUntil(5);
        // With loop on, the text at index 2 repeats at indexes 3 and 4; the earlier texts may come
        // from before the switch took effect.
        assertEquals(texts.get(2), texts.get(3));
        assertEquals(texts.get(2), texts.get(4));
    }

    @Test
    public void roundEndsWithExtraPassTimeReportCountdownAndEndSoundThenTheNextRound() {
        AtomicInteger sounds = new AtomicInteger();
        // Every sound reports a 300 ms length so the end sound finishes quickly, and each player
        // created is counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        quiet();
        // Pause interval 1, one extra pass, the time report and the end sound are all on. With two
        // codes a round reads four texts, and texts 2 and 3 repeat texts 0 and 1.
        prefs().edit().putInt(SettingsDialog.keyPauseInterval, 1).putInt(SettingsDialog.keyExtraPasses, 1)
                .putBoolean(SettingsDialog.keyReportTime, true).putBoolean(SettingsDialog.keySoundAlert, true).commit();
        launchWith("sh600519", "rt_hk00700");
        activity.play();
        List<String> texts = readUntil(4);
        assertEquals(texts.get(0), texts.get(2));
        assertEquals(texts.get(1), texts.get(3));
        // The time report is spoken by its own TextToSpeech, the one created last, and is not
        // counted among the quote texts.
        TextToSpeech clock = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(clock).getLastSpokenText().startsWith("现在时间，"));
        waitFor(() -> notificationText().startsWith("暂停中，"));
        // While the notification shows 暂停中 in the countdown, no quote has been added beyond the
        // four.
        assertEquals(4, spoken().size());
        texts = readUntil(5);
        // The next round starts again with the first code. Exactly one media player was created,
        // for the end sound.
        assertEquals(texts.get(0), texts.get(4));
        assertEquals(1, sounds.get());
    }

    @Test
    public void unknownCodeReadsItsFailureTextAndReadingGoesOn() throws Exception {
        quiet();
        launchWith("sh600519", "sz000001");
        Path q = DATA.resolve("quotes.txt");
        // Removes the sz000001 line from the test quote data, so that code gets no quote.
        replace(q, Files.readString(q).replaceAll("(?m)^sz000001=.*\n", "").getBytes(StandardCharsets.UTF_8));
        activity.play();
        List<String> texts = readUntil(3);
        assertTrue(texts.toString(), texts.contains("有错误!"));
        // The failing code is read as 有错误!, and sh600519 follows it, so reading went on into the
        // next round.
        assertTrue(texts.toString(), texts.get(texts.indexOf("有错误!") + 1).startsWith("贵州茅台"));
    }

    @Test
    public void pauseWhileAQuoteIsSpokenReadsNothingMoreOfIt() {
        quiet();
        launchWith("sh600519");
        // Gives the page's script answer a holding for sh600519; after the pause, only one text
        // may be spoken.
        activity.sCallJsReturn = "\"sh600519:持仓100股\"";
        activity.play();
        readUntil(1);
        activity.pause();
        assertStill();
        assertEquals(1, spoken().size());
    }

    @Test
    public void pausingEveryEntryWhileTheLastIsReadSaysNothingIsLeft() {
        quiet();
        launchWith("sh600519", "sz000001");
        activity.play();
        readUntil(2);
        activity.reader.PauseStockListItem(0, false);
        activity.reader.PauseStockListItem(1, false);
        // Pausing both entries while the last one is read leaves nothing readable, and this is
        // spoken as a message.
        waitFor(() -> spoken().contains("没有可以朗读的股票，所有股票都在载入或暂停中"));
    }

    @Test
    public void nextWhileOfflineAtLaunchDoesNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is off before the screen is built, so next cannot bind the service and the
        // reader's mPlayService stays null.
        shadowOf(cm).setDefaultNetworkActive(false);
        controller = Robolectric.buildActivity(FullscreenMainActivity.class).setup();
        activity = controller.get();
        activity.next();
        runFor(500);
        assertNull(field(activity.reader, "mPlayService"));
    }

    @Test
    public void playWithNoMainScreenOpensIt() {
        // A service started alone, with no screen, opens FullscreenMainActivity when asked to
        // refresh its codes.
        ServiceController<PlayService> alone = Robolectric.buildService(PlayService.class).create().startCommand(0, 1);
        alone.get().refreshStockCodes();
        assertEquals(FullscreenMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        alone.destroy();
    }

    @Test
    public void withoutNetworkTheWaitTextShowsAndReadingResumesWhenItIsBack() {
        quiet();
        prefs().edit().putBoolean(SettingsDialog.keySoundAlert, false).commit();
        launchWith("sh600519", "sz000001");
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        // The network comes back after 12.5 seconds on another thread, which gives the wait text
        // time to appear first.
        new Thread(() -> {
            sleep(12500);
            shadowOf(cm).setDefaultNetworkActive(true);
        }).start();
        long start = System.currentTimeMillis();
        activity.play();
        // the wait runs on the countdown's thread, never on the screen's
        assertTrue(System.currentTimeMillis() - start < 3000);
        waitFor(() -> notificationText().startsWith("等待网络，"));
        readUntil(1);
        // Once the network is back a quote is read, and the toast reports that the network was
        // poor.
        assertEquals("网络状况不佳", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepAliveWorkRunsWhileAllowedAndStopsWithTheService() {
        // The static flag must be set before the service starts, since it decides whether the work
        // begins.
        FullscreenMainActivity.isCanStartWorkService = true;
        ServiceController<PlayService> allowed = Robolectric.buildService(PlayService.class).create().startCommand(0, 1);
        assertTrue(allowed.get().isWorkRunning());
        allowed.destroy();
        // Destroying the service also ends the keep-alive work.
        assertFalse(allowed.get().isWorkRunning());

        FullscreenMainActivity.isCanStartWorkService = false;
        ServiceController<PlayService> refused = Robolectric.buildService(PlayService.class).create().startCommand(0, 1);
        assertFalse(refused.get().isWorkRunning());
        refused.destroy();
    }
}
