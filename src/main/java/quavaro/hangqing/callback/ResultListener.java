/*
 * Callback that FetchTask invokes with the fetched response string.
 */
package quavaro.hangqing.callback;

public interface ResultListener {
	void onResult(String result);
}
