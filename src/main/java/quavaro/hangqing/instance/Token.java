package quavaro.hangqing.instance;

/**
 * The key that the app-wide instance is made with.
 */
public class Token {
}
