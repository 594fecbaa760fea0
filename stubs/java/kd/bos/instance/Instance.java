// Stand-in for the platform's instance info: this app's name from the system property "appName".
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "kdtx-example");
    }
}
