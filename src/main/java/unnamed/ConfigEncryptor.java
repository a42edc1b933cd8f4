package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The encoding of stored connection settings and of a downloaded or imported config: Base64 of UTF-8. */
public class ConfigEncryptor {

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static class Decoder {

        public static String decrypt(String code) {
            return new String(Base64.decode(code.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        }
    }
}
