/*
 * Tests ProgressBar by setting jnlp. system properties before constructing it, painting it onto a
 * black image on the event dispatch thread, and reading pixels: blue for the fill, the background
 * color, and the gray border. BACKGROUND and the paint, blueRun and captured helpers are also used
 * by the other progress bar tests. System properties and the Logger flag outlive a test, so both
 * are reset after each one.
 */
package com.cyberio.progressbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * ProgressBar's settings, read without a stub from jnlp.-prefixed system properties, and what it
 * paints. The bar's fill is the only blue on the panel.
 */
public class ProgressBarTest {
    /**
     * The color most tests give as progress.background.color, so a pixel equal to it is untouched
     * background.
     */
    static final Color BACKGROUND = new Color(0x996633);

    @After
    public void clearProperties() {
        for (String name : new String[]{"width", "height", "progress.background.color", "progress.bar.width",
                "progress.bar.height", "progress.log.enabled"})
            System.clearProperty("jnlp." + name);
        Logger.logEnabled = false;
    }

    /** Paints the panel, once the event queue has run what was posted before, onto a black image. */
    static BufferedImage paint(final ProgressBar bar) throws Exception {
        // 500 by 200 is larger than every panel here, so pixels past the panel's edge stay black.
        final BufferedImage img = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                bar.paintComponent(img.getGraphics());
            }
        });
        return img;
    }

    static boolean blue(BufferedImage img, int x, int y) {
        Color c = new Color(img.getRGB(x, y));
        // Blue must exceed red by more than 40: black, the gray C7C7C7 and #996633 all fail this
        // test.
        return c.getBlue() > c.getRed() + 40;
    }

    /** First index and count of the blue pixels on row y, or, when vertical, on column x. */
    static int[] blueRun(BufferedImage img, int x, int y, boolean vertical) {
        // Counts every blue pixel on the line, not just one run, so gaps would still add to count;
        // first stays -1 if there are none.
        int first = -1, count = 0;
        for (int i = 0; i < (vertical ? img.getHeight() : img.getWidth()); i++) {
            if (vertical ? blue(img, x, i) : blue(img, i, y)) {
                if (first < 0) first = i;
                count++;
            }
        }
        return new int[]{first, count};
    }

    static String captured(boolean stderr, Runnable task) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = stderr ? System.err : System.out;
        if (stderr) System.setErr(new PrintStream(bytes, true)); else System.setOut(new PrintStream(bytes, true));
        try {
            task.run();
        } finally {
            // Restored in finally, so a failing task never leaves the stream redirected.
            if (stderr) System.setErr(old); else System.setOut(old);
        }
        return bytes.toString();
    }

    /**
     * Takes name, value pairs and sets them before the constructor, which reads them; they stay
     * set until clearProperties.
     */
    private ProgressBar bar(Callback callback, String... settings) {
        for (int i = 0; i < settings.length; i += 2)
            System.setProperty("jnlp." + settings[i], settings[i + 1]);
        return new ProgressBar(callback);
    }

    @Test
    public void settingsFromJnlpProperties() throws Exception {
        ProgressBar bar = bar(null, "width", "300", "height", "100", "progress.background.color", "#996633",
                "progress.bar.width", "301", "progress.bar.height", "16");
        bar.progress(50);
        BufferedImage img = paint(bar);

        assertEquals(BACKGROUND.getRGB(), img.getRGB(5, 5));
        // The panel is exactly 300 by 100: its last column and row are border gray, and the next
        // ones are still black.
        assertEquals(0xC7C7C7, img.getRGB(299, 50) & 0xFFFFFF);
        assertEquals(0, img.getRGB(300, 50) & 0xFFFFFF);
        assertEquals(0xC7C7C7, img.getRGB(150, 99) & 0xFFFFFF);
        assertEquals(0, img.getRGB(150, 100) & 0xFFFFFF);
        // 301 rounds down to 294, centred at x 3; the fill starts 1 px left and is 50% of it wide.
        // The bar is 16 - 2 = 14 high at y 100/2 - 14; the fill at its left edge is 2 px higher.
        assertArrayEquals(new int[]{2, 147}, blueRun(img, 0, 36 + 14, false));
        // Down column 2, the fill's left edge, blue runs from y 35 for 16 rows, ending at y 50.
        assertArrayEquals(new int[]{35, 16}, blueRun(img, 2, 0, true));
    }

    @Test
    public void valueThatDoesNotParseIsIgnored() throws Exception {
        String err = captured(true, new Runnable() {
            public void run() {
                bar(null, "progress.log.enabled", "true", "width", "wide");
            }
        });
        // Logged because progress.log.enabled is set as well, before the constructor runs.
        assertTrue(err, err.contains("[ERROR]: Error parsing wide"));
        // width=wide is still set, so this bar also falls back to its default.
        ProgressBar bar = new ProgressBar(null);
        // The default width, 430, stands.
        assertEquals(0xC7C7C7, paint(bar).getRGB(429, 50) & 0xFFFFFF);
    }

    @Test
    public void narrowPanelDrawsOnlyTheLabel() throws Exception {
        ProgressBar bar = bar(null, "width", "40", "progress.background.color", "#996633");
        bar.progress(50);
        BufferedImage img = paint(bar);
        // Inside the border no pixel may be fill blue, yet some pixel must differ from the
        // background; the test takes that pixel as the label.
        boolean label = false;
        for (int x = 1; x < 39; x++)
            for (int y = 21; y < 129; y++) {
                assertFalse(blue(img, x, y));
                label |= img.getRGB(x, y) != BACKGROUND.getRGB();
            }
        assertTrue(label);
    }

    @Test
    public void onlyBackgroundAndCloseCrossAtZeroAndFromHundred() throws Exception {
        final AtomicInteger done = new AtomicInteger();
        ProgressBar bar = bar(new Callback() {
            public void done() {
                done.incrementAndGet();
            }
        }, "progress.background.color", "#996633");
        // Neither 0 nor any report from 100 up shows a bar: only the background and the close
        // cross, at x 405 to 421 and y 5 to 21.
        for (int percent : new int[]{0, 100, 101}) {
            bar.progress(percent);
            BufferedImage img = paint(bar);
            boolean cross = false;
            for (int x = 1; x < 429; x++)
                for (int y = 1; y < 129; y++) {
                    boolean inCross = x >= 430 - 25 && x <= 430 - 9 && y >= 5 && y <= 21;
                    cross |= inCross && img.getRGB(x, y) != BACKGROUND.getRGB();
                    assertTrue(percent + "% at " + x + "," + y, inCross || img.getRGB(x, y) == BACKGROUND.getRGB());
                }
            assertTrue(cross);
        }
        // Two done calls over the reports 0, 100 and 101.
        assertEquals(2, done.get());
    }

    @Test
    public void barNarrowerThan100PxIsDrawnFromOnePercent() throws Exception {
        ProgressBar bar = bar(null, "width", "120", "progress.background.color", "#996633");
        bar.progress(1);
        BufferedImage img = paint(bar);
        // 120 * 0.7 = 84 rounds down to 84, so 1% fills nothing, but the bar's outline is drawn.
        assertTrue(img.getRGB(18 + 40, 65 - 12 - 1) != BACKGROUND.getRGB());
        bar.progress(2);
        // 2% of the 84 px bar is 1.68, which comes out as a single blue pixel at x 17.
        assertArrayEquals(new int[]{17, 1}, blueRun(paint(bar), 0, 65, false));
    }
}
