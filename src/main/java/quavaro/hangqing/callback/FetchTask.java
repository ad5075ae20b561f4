/*
 * Runs one HttpHelper.fetch call off the main thread and passes the response string to a
 * ResultListener back on the UI thread. Only create sets the listener and flag; a task built with
 * the constructor alone has no listener, so its result is dropped. The Context argument is not
 * stored.
 */
package quavaro.hangqing.callback;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class FetchTask extends AsyncTask<Void, Integer, String> {

	private String url, body;
	private boolean flag = false;
	private ResultListener listener;

	public FetchTask(Context context, String url, String body) {
		this.url = url;
		this.body = body;
	}

	public static FetchTask create(Context context, String url, String body,
			ResultListener listener, boolean flag) {
		FetchTask task = new FetchTask(context, url, body);
		task.listener = listener;
		task.flag = flag;
		return task;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... voids) {
		String result = HttpHelper.fetch(url, body, flag);
		Log.i("PostAsyncTask", result);
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
