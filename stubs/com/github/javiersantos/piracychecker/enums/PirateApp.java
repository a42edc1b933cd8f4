// Stand-in for PiracyChecker (not served here): an app that the check looks for.
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {

    public final String name;
    public final String packageName;

    public PirateApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }
}
