package quavaro.hangqing;

import org.junit.Test;

import java.util.List;

/**
 * The README's start: the main screen with the real PlayService bound, play pressed through the
 * page's interface, and one round of a list of several kinds of codes read aloud; prints what is
 * spoken and what the notification shows. Not part of the test run (mvn -B test -Dtest=StartExample).
 */
public class StartExample extends AppTest {
    @Test
    public void start() {
        launchWith("sh600519", "sz161005", "rt_hk00700", "s_sh000001", "USDCNY", "hf_XAU");
        System.out.println("watch list: " + activity.settingDialog.joinStockNames(activity.reader.list));
        activity.play();
        int shown = 0;
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && shown < 12) {
            List<String> texts = readUntil(shown + 1);
            for (; shown < texts.size(); shown++) {
                System.out.println("spoken:       " + texts.get(shown));
                System.out.println("notification: " + notificationText());
            }
        }
        activity.pause();
    }
}
