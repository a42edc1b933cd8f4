package unnamed;

/** Starts an intent extra's name with the package's name, as Android's conventions ask. */
public class PackageKeyBuilder {

    public static StringBuilder from(String packageName) {
        return new StringBuilder(packageName);
    }
}
