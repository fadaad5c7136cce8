/*
 * The one static flag AppHelper.log reads; it is false until set.
 */
package config;

/**
 * App-wide switches. HBApp sets debug from the manifest's debuggable flag.
 */
public class AppConfig {
    public static boolean debug;
}
