package unnamed;

/**
 * Stand-in for the app's hidden-string decoder. It decodes nothing: each id stands for itself,
 * as its own decimal text, so a key that writer and reader name by the same id still meets.
 */
public final class StringDecryptor {

    public static String decrypt(long id) {
        return String.valueOf(id);
    }
}
