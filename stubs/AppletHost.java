/*
 * Stand-in for a browser's Java plug-in, which loads the MaSVi applet; not a real applet viewer.
 * It takes name=value arguments as the applet's <param>s (width and height size the applet area,
 * 680 x 700 when not given), creates MaSVi, gives it an AppletStub and an AppletContext with only
 * what MaSVi uses, puts it into a window of that size, calls init() and start(), and shows the
 * window. showDocument(url, target) prints "showDocument <url> <target>", standing in for the
 * browser opening the page.
 *
 * Run with the jar on the class path: java -cp target/masvi.jar stubs/AppletHost.java name=value ...
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    private final Map<String, String> params = new HashMap<>();

    private AppletHost(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
    }

    /** Loads MaSVi with the given name=value parameters and shows it; returns the applet. */
    public static MaSVi start(String... args) {
        AppletHost host = new AppletHost(args);
        MaSVi applet = new MaSVi();
        applet.setStub(host);
        JFrame window = new JFrame("MaSVi");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.getContentPane().add(applet);
        window.setSize(Integer.parseInt(host.params.getOrDefault("width", "680")),
                       Integer.parseInt(host.params.getOrDefault("height", "700")));
        applet.init();
        applet.start();
        window.setVisible(true);
        return applet;
    }

    public static void main(String[] args) {
        start(args);
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * Both bases are null in this stub, unlike a browser's plug-in, which gives the page's and the
     * code's URLs.
     */
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }
    /**
     * Ignored in this stub, while a browser opens the page.
     */
    public void showDocument(URL url) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
