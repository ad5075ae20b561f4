package quavaro.hangqing.instance;

/**
 * The one app-wide instance, made with the first token it is asked with.
 */
public class Singleton {
    private static Singleton instance;
    public final Token token;

    private Singleton(Token token) {
        this.token = token;
    }

    public static synchronized Singleton getInstance(Token token) {
        if (instance == null) instance = new Singleton(token);
        return instance;
    }
}
