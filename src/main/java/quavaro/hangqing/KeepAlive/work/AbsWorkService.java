package quavaro.hangqing.KeepAlive.work;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs a piece of background work while it is allowed: each start begins the work
 * when canStartWork() says so and it is not running yet, and the work stops when the service ends.
 */
public abstract class AbsWorkService extends Service {

    public abstract Boolean canStartWork();

    public abstract Boolean isWorkRunning();

    public abstract void startWork();

    public abstract void stopWork();

    /**
     * Called when the service ends, after the work has stopped, to keep what it holds.
     */
    public abstract void onServiceKilled();

    public abstract IBinder onBind(Intent intent, Void v);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (canStartWork() && !isWorkRunning()) startWork();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWork();
        onServiceKilled();
        super.onDestroy();
    }
}
