package quavaro.hangqing;

import android.app.Application;

import quavaro.hangqing.StockReader.StockReader;

/**
 * The application: state that the activities share. appState.bIsTipUser is set by the splash
 * screens for an ad-free user; stockExtra.reader is the running main screen's reader, which the
 * login screen's sync and the notification buttons act on.
 */
public class HQApp extends Application {
    public static class AppState {
        public boolean bIsTipUser = false;
    }

    public static class StockExtra {
        public StockReader reader;
    }

    public AppState appState = new AppState();
    public StockExtra stockExtra = new StockExtra();
}
