/*
 * Stand-in for the JNLP client that loads com.cyberio.progressbar.ProgressManager as its progress
 * class: Java Web Start for an application, the Java Plug-in for a JNLP applet. No client on this
 * machine loads a progress class, so this one does the client's part: it creates the progress
 * class, downloads the resources and reports to it, then ends once the display is done.
 *
 * Usage: JnlpClient [name=value ...] resource ...
 * With no name=value arguments it runs as Web Start; with them, as the Plug-in, those being the
 * applet parameters (width and height among them). A resource is a file or a URL. The system
 * property link.rate (bytes per second) paces the reads like a slow network link.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import com.cyberio.progressbar.ProgressManager;

public class JnlpClient {
    public static void main(String[] args) throws Exception {
        final URL codeBase = new File(".").toURI().toURL();
        final Map<String, String> parameters = new HashMap<String, String>();
        List<URL> resources = new ArrayList<URL>();
        for (String arg : args) {
            if (arg.matches("[\\w.]+=.*"))
                parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else
                resources.add(new URL(codeBase, arg));
        }

        ProgressManager manager;
        if (parameters.isEmpty()) {
            manager = new ProgressManager();
        } else {
            // The browser page: its content pane is the applet's container.
            JFrame page = new JFrame("Applet page");
            page.getContentPane().setPreferredSize(new Dimension(
                    Integer.decode(parameters.get("width")), Integer.decode(parameters.get("height"))));
            manager = new ProgressManager(page.getContentPane(), new AppletStub() {
                public boolean isActive() {
                    return false;
                }

                public URL getDocumentBase() {
                    return codeBase;
                }

                public URL getCodeBase() {
                    return codeBase;
                }

                public String getParameter(String name) {
                    return parameters.get(name);
                }

                // Returns null, unlike the Java Plug-in, whose stub gives the page's applet
                // context.
                public AppletContext getAppletContext() {
                    return null;
                }

                public void appletResize(int width, int height) {
                }
            });
            page.pack();
            page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            page.setVisible(true);
        }

        URLConnection[] connections = new URLConnection[resources.size()];
        long all = 0;
        for (int i = 0; i < connections.length; i++) {
            connections[i] = resources.get(i).openConnection();
            all += Math.max(0, connections[i].getContentLengthLong());
        }
        long rate = Long.getLong("link.rate", 0);
        long done = 0;
        int overallPercent = 0;
        byte[] chunk = new byte[8192];
        for (int i = 0; i < connections.length; i++) {
            try (InputStream in = connections[i].getInputStream()) {
                long readSoFar = 0;
                long total = connections[i].getContentLengthLong();
                for (int n; (n = in.read(chunk)) > 0; ) {
                    readSoFar += n;
                    done += n;
                    overallPercent = (int) (100 * done / Math.max(all, done));
                    manager.progress(resources.get(i), null, readSoFar, total, overallPercent);
                    if (rate > 0)
                        Thread.sleep(1000 * n / rate);
                }
                manager.validating(resources.get(i), null, 1, 1, overallPercent);
            } catch (IOException e) {
                manager.downloadFailed(resources.get(i), null);
            }
        }

        // Web Start ends once no window is left; the Plug-in shortly after its last report.
        do {
            Thread.sleep(1000);
        } while (parameters.isEmpty() && visibleFrame());
        System.exit(0);
    }

    private static boolean visibleFrame() {
        for (Frame frame : Frame.getFrames())
            if (frame.isVisible())
                return true;
        return false;
    }
}
