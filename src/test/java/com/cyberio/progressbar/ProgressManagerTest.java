/*
 * Drives ProgressManager as a client would: through its no-argument constructor for a window of
 * its own, and through its container and AppletStub constructor for an applet. Window tests poll
 * for a visible frame whose title ends in Loading, because the manager shows, resizes and closes
 * it asynchronously; waitFor gives each change ten seconds. Applet tests take the ProgressBar the
 * manager puts into the container and measure its paint with ProgressBarTest's helpers.
 */
package com.cyberio.progressbar;

import static com.cyberio.progressbar.ProgressBarTest.BACKGROUND;
import static com.cyberio.progressbar.ProgressBarTest.blueRun;
import static com.cyberio.progressbar.ProgressBarTest.captured;
import static com.cyberio.progressbar.ProgressBarTest.paint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * ProgressManager as a JNLP client joins it: Web Start's own window, or an applet's container.
 */
public class ProgressManagerTest {
    /**
     * This test class's own URL, passed as the reported resource in every call.
     */
    private final URL jar = getClass().getResource("ProgressManagerTest.class");

    /** An applet stub that answers the given name, value pairs. */
    private static AppletStub stub(final String... parameters) {
        // A dynamic proxy: getParameter looks the name up among the pairs and answers null when it
        // is absent; every other method answers null.
        return (AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), new Class[]{AppletStub.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Names sit at even indexes with their values right after them; the
                        // method-name check keeps other calls out of the loop.
                        for (int i = 0; method.getName().equals("getParameter") && i < parameters.length; i += 2)
                            if (parameters[i].equals(args[0])) return parameters[i + 1];
                        return null;
                    }
                });
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails with "No " plus what once ten seconds pass without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("No " + what);
    }

    private static JFrame loadingWindow() throws Exception {
        final JFrame[] shown = new JFrame[1];
        waitFor("Loading window", new Callable<Boolean>() {
            public Boolean call() {
                // If several frames match, the last in getFrames order wins; a match that is not a
                // JFrame would fail the cast.
                for (Frame frame : Frame.getFrames())
                    if (frame.isVisible() && frame.getTitle().endsWith("Loading")) shown[0] = (JFrame) frame;
                return shown[0] != null;
            }
        });
        return shown[0];
    }

    @Test
    public void webStartWindowFillsThenCloses() throws Exception {
        ProgressManager manager = new ProgressManager();
        // Reports 0, 20, 40, 60 and 80 out of 100, with the overall percentage equal to the bytes
        // read.
        for (int percent = 0; percent < 100; percent += 20)
            manager.progress(jar, null, percent, 100, percent);
        final JFrame frame = loadingWindow();
        assertTrue(frame.isUndecorated());
        waitFor("430 x 130 window with a percentage in the title", new Callable<Boolean>() {
            public Boolean call() {
                return frame.getSize().equals(new Dimension(430, 130)) && frame.getTitle().matches("[1-9][0-9]?% Loading");
            }
        });
        // The 100% report must dispose of the window, so it is no longer displayable and not
        // visible.
        manager.progress(jar, null, 100, 100, 100);
        waitFor("disposed window", new Callable<Boolean>() {
            public Boolean call() {
                return !frame.isDisplayable() && !frame.isVisible();
            }
        });
    }

    @Test
    public void dragMovesTheWindow() throws Exception {
        ProgressManager manager = new ProgressManager();
        manager.progress(jar, null, 0, 100, 0);
        final JFrame frame = loadingWindow();
        final Point start = frame.getLocation();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Press at 100,50 and then drag to 130,40: the window should move 30 right and 10
                // up.
                frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 50, 1, false));
                frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 130, 40, 1, false));
            }
        });
        waitFor("window moved by the drag", new Callable<Boolean>() {
            public Boolean call() {
                return frame.getLocation().equals(new Point(start.x + 30, start.y - 10));
            }
        });
        // done() alone closes the window, without any 100% report.
        manager.done();
        waitFor("disposed window", new Callable<Boolean>() {
            public Boolean call() {
                return !frame.isDisplayable();
            }
        });
    }

    @Test
    public void doneBeforeTheWindowShowsStillClosesIt() throws Exception {
        ProgressManager manager = new ProgressManager();
        manager.progress(jar, null, 0, 100, 0);
        manager.done();
        // An empty task waits until the events posted before it, including any that would show the
        // window, have run.
        EventQueue.invokeAndWait(new Runnable() { public void run() {} });
        // Checks every frame in the JVM, so earlier tests must have closed theirs.
        for (Frame frame : Frame.getFrames()) assertFalse(frame.getTitle(), frame.isVisible());
    }

    @Test
    public void firstPercentageIsTheZeroPoint() throws Exception {
        JPanel page = new JPanel(new BorderLayout());
        ProgressManager manager = new ProgressManager(page, stub());
        // The manager puts its ProgressBar first in the given container.
        ProgressBar bar = (ProgressBar) page.getComponent(0);
        // The bar is 294 px wide; its fill's bottom row is at y 65.
        manager.validating(jar, null, 1, 2, 40);
        assertEquals(0, blueRun(paint(bar), 0, 65, false)[1]);
        manager.validating(jar, null, 2, 2, 70);
        // 70 is (70 - 40) / (100 - 40) = 50% of the way, which is half of 294 px.
        assertEquals(147, blueRun(paint(bar), 0, 65, false)[1]);
        manager.upgradingArchive(jar, null, 50, 85);
        // 85 gives 45 / 60 = 75%, and 75% of 294 is 220.5, drawn as 220 px.
        assertEquals(220, blueRun(paint(bar), 0, 65, false)[1]);
    }

    @Test
    public void appletPaintsIntoItsContainerAndHidesTheSplash() throws Exception {
        final JPanel page = new JPanel(new BorderLayout());
        String out = captured(false, new Runnable() {
            public void run() {
                new ProgressManager(page, stub("progress.background.color", "#996633", "deployJavaAppletID", "app1"));
            }
        });
        // The JavaScript window object prints each call it receives, so the call carrying the
        // deployJavaAppletID value appears on standard output.
        assertEquals("fxAppletHideSplash(app1)", out.trim());
        assertEquals(BACKGROUND.getRGB(), paint((ProgressBar) page.getComponent(0)).getRGB(5, 5));
    }

    @Test
    public void appletWithoutContainerOrStub() {
        System.setProperty("jnlp.progress.log.enabled", "true");
        final JPanel page = new JPanel();
        try {
            String err = captured(true, new Runnable() {
                public void run() {
                    // The one-argument form still adds its bar to page; the Canvas, not being a
                    // Container, is what the expected error message reports.
                    new ProgressManager(page);
                    new ProgressManager(new Canvas(), stub());
                }
            });
            assertTrue(err, err.contains("[ERROR]: The containerObject value is not a Container"));
            assertFalse(err, err.contains("Failed to hide FX overlay"));
            assertEquals(1, page.getComponentCount());
        } finally {
            // This class has no @After, so the property and the Logger flag that this test turns
            // on are reset here.
            System.clearProperty("jnlp.progress.log.enabled");
            Logger.logEnabled = false;
        }
    }
}
