/*
 * Swing panel that draws a loading screen with a segmented percentage bar. Settings come from
 * applet parameters through an AppletStub, or from "jnlp."-prefixed system properties when there
 * is no stub. Both constructors run getParams, which reads each setting, replaces unset (-1)
 * values with defaults, trims the bar width to whole segments and starts loading images.
 * progress(n) keeps the highest percentage, turns it into a filled width and repaints.
 * paintComponent draws everything into an offscreen buffer and copies it in one step, and in
 * standalone mode it also adds a border and a close cross.
 */
package com.cyberio.progressbar;

import java.applet.AppletStub;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JPanel;

@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal", "UnusedDeclaration"})
public class ProgressBar extends JPanel {

    // Close cross geometry: a CLOSE_WIDTH-square X whose left edge is CLOSE_X_FROM_RIGHT px in
    // from the right edge and whose top is CLOSE_Y; with width 430 it spans x 408..418 and y
    // 8..18.
    private final int CLOSE_WIDTH = 10;
    private final int CLOSE_X_FROM_RIGHT = 22;
    private final int CLOSE_Y = 8;
    private final Color CLOSE_BTN_CLR = new Color(0xB9B9B9);

    // Parameter names, read as-is from the stub or prefixed with JNLP_PREFIX as system properties,
    // e.g. jnlp.progress.bar.x.
    private final String PROGRESS_BG_COLOR = "progress.background.color";
    private final String PROGRESS_BG_URL = "progress.background.url";
    private final String PROGRESS_BAR_X = "progress.bar.x";
    private final String PROGRESS_BAR_Y = "progress.bar.y";
    private final String PROGRESS_BAR_WIDTH = "progress.bar.width";
    private final String PROGRESS_BAR_HEIGHT = "progress.bar.height";
    private final String PROGRESS_ICON_URL = "progress.icon.url";
    private final String PROGRESS_ICON_X = "progress.icon.x";
    private final String PROGRESS_ICON_Y = "progress.icon.y";
    private final String PROGRESS_LOG_ENABLED = "progress.log.enabled";

    private final String JNLP_PREFIX = "jnlp.";


    // Graphic constants
    private final int DEFAULT_WIDTH = 400;
    private final int DEFAULT_HEIGHT = 130;
    private final int DEFAULT_BAR_HEIGHT = 12;
    // Segment spacing in px; getParams trims barWidth down to a multiple of it, so the divider
    // lines split the bar evenly.
    private final int BAR_INTERVAL = 14;
    // Default bar width as a fraction of panel width: 430 * 0.7 = 301, later trimmed to 294.
    private final double WIDTH_FACTOR = 0.7;
    private final Color STROKE_COLOR = new Color(184, 184, 184, 140);
    private final Color SEGMENT_COLOR = new Color(184, 184, 184, 77);
    private final Color WS_BACKGROUND = new Color(0xF4F4F4);
    private final Color WS_BORDER = new Color(0xC7C7C7);
    private final Color FEATHER_COLOR = new Color(255,255,255,23);

    private final Font font = new Font("Arial", Font.BOLD, 11);

    // Track gradient stops, laid top to bottom over the bar height and drawn at 30% opacity.
    private final Color BC1 = new Color(127, 127, 127, 255);
    private final Color BC2 = new Color(0, 0, 0, 0);
    private final Color BC3 = new Color(66, 66, 66, 133);
    private final Color BC4 = new Color(189, 189, 189, 214);
    private final float[] BG_POS = new float[]{0, 0.5f, 0.59f, 1};
    private final Color[] BG_COLORS = new Color[]{BC1, BC2, BC3, BC4};

    // Fill gradient stops, laid left to right over the filled part only, dark at both ends and
    // lightest in the middle.
    private final Color FC1 = new Color(0x03337E);
    private final Color FC2 = new Color(0x054BB8);
    private final Color FC4 = new Color(0x0660EB);

    private final float[] FG_POS = new float[]{0, 0.1f, 0.39f, 0.47f, 0.53f, 0.61f, 0.9f, 1};
    private final Color[] FG_COLORS = new Color[]{FC1, FC2, FC2, FC4, FC4, FC2, FC2, FC1};

    // Glow stays near-opaque white out to 30% of the radius, then fades to fully transparent at
    // 98%.
    private final Color GLOW_OPAQUE = new Color(255, 255, 255, 230);
    private final Color GLOW_TRANSPARENT = new Color(255, 255, 255, 0);
    private final float[] GLOW_POS = new float[]{0, 0.3f, 0.98f};
    private final Color[] GLOW_COLORS = new Color[]{GLOW_OPAQUE, GLOW_OPAQUE, GLOW_TRANSPARENT};

    private final Color LABEL_COLOR = new Color(0x555659);
    private final BasicStroke STROKE = new BasicStroke(1f);

    // Stays null in standalone mode, where isApplet is false and every read goes to system
    // properties.
    private AppletStub stub = null;
    private boolean isApplet = true;

    // Progress variables
    private volatile int lastProgressPercentage = -1;

    // Properties
    private int width = DEFAULT_WIDTH + 30;
    private int height = DEFAULT_HEIGHT;
    private int barWidth = (int) (width * WIDTH_FACTOR);
    private int barHeight = DEFAULT_BAR_HEIGHT;

    private int barX = 0;
    private int barY = 0;
    // Filled width in px, set by progress() and used by both the fill and the glow mask.
    private int progressWidth = 0;

    private Image backgroundImage;
    private Image iconImage;
    private Color background = Color.WHITE;

    private boolean showTimeLeft = false;
    private boolean showCompletion = true;
    private boolean showProgressBar = true;

    // Reused across paints and replaced only when width or height changes.
    private BufferedImage buffer = null;
    private Callback callback = null;

    // Read from applet parameters or jnlp system properties
    private int bgColor;
    private URL bgURL;
    private URL iconURL;
    private int iconX;
    private int iconY;

    public ProgressBar(Callback callback) {
        // Must be set before getParams, because it picks the default background and how URLs are
        // resolved.
        isApplet = false;
        this.callback = callback;
        getParams(stub);
        // Only the standalone path sizes itself; the applet path leaves sizing to its container.
        setSize(width, height);
    }

    public ProgressBar(AppletStub stub, Callback callback) {
        this.callback = callback;
        this.stub = stub;
        // isApplet stays true here, so image URLs resolve against the applet's code base.
        getParams(this.stub);
    }

    private void getParams(AppletStub stub) {
        // Only the exact string "true" turns logging on.
        Logger.logEnabled = "true".equals(getString(stub, PROGRESS_LOG_ENABLED));

        width = getValue(stub, "width");
        height = getValue(stub, "height");

        // -1 means missing or unparseable, so any value that decodes to -1 also counts as unset.
        bgColor = getValue(stub, PROGRESS_BG_COLOR);
        if (bgColor == -1) {
            if (isApplet) {
                background = Color.WHITE;
            } else
                background = WS_BACKGROUND;
        } else {
            // Uses the low 24 bits as RGB, fully opaque; "#F4F4F4" decodes to the same grey as
            // WS_BACKGROUND.
            background = new Color(bgColor);
        }
        Logger.info("Background = " + background);

        bgURL = getURL(stub, PROGRESS_BG_URL);
        barWidth = getValue(stub, PROGRESS_BAR_WIDTH);
        // The parameter is the outer height including the 1-px outline above and below, which
        // drawing adds back. Unset gives -1 - 2 = -3 and falls back to 12; values 0 or 1 also fall
        // back, while 2 gives 0.
        barHeight = getValue(stub, PROGRESS_BAR_HEIGHT) - 2;
        barX = getValue(stub, PROGRESS_BAR_X);
        barY = getValue(stub, PROGRESS_BAR_Y);
        iconURL = getURL(stub, PROGRESS_ICON_URL);
        iconX = getValue(stub, PROGRESS_ICON_X);
        iconY = getValue(stub, PROGRESS_ICON_Y);

        // Defaults are applied only after all reads, so the bar defaults follow the final width.
        // With nothing set: width 430, barWidth 301 trimmed to 294, barX (430 - 294) / 2 = 68,
        // barY 65 - 12 = 53.
        if (width < 0) width = DEFAULT_WIDTH + 30;
        if (height < 0) height = DEFAULT_HEIGHT;
        if (barWidth < 0) barWidth = (int) (width * WIDTH_FACTOR);
        // Explicit widths are trimmed too: 200 becomes 196, and anything under 14 becomes 0.
        barWidth = barWidth - (barWidth % BAR_INTERVAL);
        if (barHeight < 0) barHeight = DEFAULT_BAR_HEIGHT;
        if (barX < 0) barX = (width - barWidth) / 2;
        // Puts the bar's bottom edge on the panel's vertical centre.
        if (barY < 0) barY = height / 2 - barHeight;

        if (bgURL != null) {
            // Toolkit images load in the background; prepareImage starts loading now with this
            // panel as observer, so it is told as pixels arrive.
            backgroundImage = Toolkit.getDefaultToolkit().getImage(bgURL);
            prepareImage(backgroundImage, this);
        }

        if (iconURL != null) {
            iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);
            prepareImage(iconImage, this);
            // Coordinates are clamped only when an icon exists.
            if (iconX < 0) iconX = 0;
            if (iconY < 0) iconY = 0;
        }

        // Narrow panels show only the percentage text.
        if (width < 50) {
            showProgressBar = false;
        }
    }

    // Returns the decoded int, or -1 when the value is missing or unparseable, which callers treat
    // as unset. Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" gives
    // 8.
    private int getValue(AppletStub stub, String param) {
        String value = null;

        if (stub != null)
            value = stub.getParameter(param);
        else
            value = System.getProperty(JNLP_PREFIX + param);

        Logger.info("Parameter: " + param + " = " + value);

        if (value != null) {
            try {
                return Integer.decode(value);
            } catch (NumberFormatException nfe) {
                Logger.error("Error parsing " + value);
            }
        }
        return -1;

    }

    // Returns the raw value, or null when it is absent.
    private String getString(AppletStub stub, String param) {
        String value = null;

        if (stub != null)
            value = stub.getParameter(param);
        else
            value = System.getProperty(JNLP_PREFIX + param);

        Logger.info("Parameter: " + param + " = " + value);

        return value;
    }

    // Applet mode resolves the value against the code base, so relative paths work. Standalone
    // mode needs an absolute URL. A malformed value is logged and gives null, which skips that
    // image.
    private URL getURL(AppletStub stub, String param) {
        String urlString = null;

        if (stub != null)
            urlString = stub.getParameter(param);
        else
            urlString = System.getProperty(JNLP_PREFIX + param);

        Logger.info("Parameter: " + param + " = " + urlString);

        if (urlString != null) {
            try {
                if (isApplet)
                    return new URL(stub.getCodeBase(), urlString);
                else
                    return new URL(urlString);
            } catch (MalformedURLException me) {
                Logger.error("Invalid Image URL");
                return null;
            }
        }
        return null;
    }

    /**
     * Update the progress of the applet. The callback is notified
     * when the progress reaches 100.
     *
     * @param n Percentage of completeness
     */
    public void progress(int n) {
        Logger.info("Progress %: " + n);
        // Lower or repeated values are ignored, so the bar never moves back. The width truncates,
        // e.g. 50 * 294 / 100 = 147.
        if (n > lastProgressPercentage) {
            lastProgressPercentage = n;
            progressWidth = n * barWidth / 100;

            repaint();
        }
        // Fires on every call with n >= 100, not just the first, even when n is not new.
        if (n >= 100 && callback != null) {
            callback.done();
        }
    }

    // Reports the configured width rather than the laid-out size; paintComponent and the close
    // cross rely on this.
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Draws a square image whose side is progressWidth, then squeezes the oval vertically to 1.5 *
    // barHeight, so only the top rows are painted. For example, width 147 with barHeight 12 gives
    // a 147x18 ellipse. progressWidth must be positive, because a zero-size BufferedImage throws.
    private BufferedImage createGlowMask() {
        BufferedImage img = new BufferedImage(progressWidth, progressWidth, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(GradientPaintUtils.createRadialGradientPaint(progressWidth / 2.0f, progressWidth / 2.0f, progressWidth / 2.0f, GLOW_POS, GLOW_COLORS));
        g.scale(1, (barHeight * 1.5) / progressWidth);
        g.fillOval(0, 0, progressWidth, progressWidth);
        g.dispose();
        return img;
    }


    @Override
    public void paintComponent(Graphics g) {
        // TYPE_INT_RGB is opaque, so every pixel is repainted from the background fill each time.
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D gbuffer = (Graphics2D) buffer.getGraphics();
        gbuffer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gbuffer.setStroke(STROKE);

        if (isApplet) {
            gbuffer.setColor(background);
            gbuffer.fillRect(0, 0, width, height);
        } else {
            gbuffer.setColor(background);
            gbuffer.fillRect(0,0,width,height);
            gbuffer.setColor(WS_BORDER);
            gbuffer.drawRect(0,0,width-1,height-1);
        }

        // Content appears only from 1 to 99; before any progress, or at 100 and above, only the
        // background, and in standalone mode the border and cross, are drawn.
        if (lastProgressPercentage > 0 && lastProgressPercentage < 100) {
            if (backgroundImage != null) {
                gbuffer.drawImage(backgroundImage, 0, 0, this);
            }
            if (iconImage != null) {
                gbuffer.drawImage(iconImage, iconX, iconY, this);
            }

            if (showProgressBar) {
                // Gradient rectangle
                Composite ac = gbuffer.getComposite();
                // The previous composite is saved and restored, so only the track is translucent.
                gbuffer.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                gbuffer.setPaint(GradientPaintUtils.createLinearGradientPaint(barX, barY, barX, barY + barHeight, BG_POS, BG_COLORS));
                gbuffer.fillRect(barX, barY, barWidth, barHeight);
                gbuffer.setComposite(ac);

                // Outer rectangle
                gbuffer.setColor(STROKE_COLOR);
                // The outline sits one px outside the track on every side.
                gbuffer.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);

                // Inner rectangle
                gbuffer.setPaint(GradientPaintUtils.createLinearGradientPaint(barX - 1, barY, barX + progressWidth, barY, FG_POS, FG_COLORS));
                gbuffer.fillRect(barX - 1, barY - 1, progressWidth, barHeight + 2);

                // Feather
                gbuffer.setPaint(GradientPaintUtils.createRadialGradientPaint(barX + progressWidth / 2.0f, barY + barHeight / 2.0f, barHeight / 2.0f, new float[]{0.5f,1.0f}, new Color[]{new Color(255,255,255,63), new Color(255,255,255,0)}));
                gbuffer.fillRoundRect(barX, barY, progressWidth, barHeight + 2, 4, 4);



                // Now glow it up a little ;)
                Shape s = gbuffer.getClip();
                // Clipping to the filled area keeps the glow ellipses inside the bar.
                gbuffer.setClip(barX, barY, progressWidth, barHeight);

                // A bar narrower than 100 px has no fill, and so no glow, at the lowest percentages.
                if (progressWidth > 0) {
                    BufferedImage mask = createGlowMask();

                    // The first ellipse starts one bar height above the bar, so its lower end
                    // lights the top half. The second starts mid-bar and 3 px to the right,
                    // lighting the bottom half.
                    gbuffer.drawImage(mask, barX - 1, barY - barHeight, this);
                    gbuffer.drawImage(mask, barX + 3, (int) (barY + barHeight * 0.5), this);
                }

                // Reset clip
                gbuffer.setClip(s);

                // Segments
                gbuffer.setColor(SEGMENT_COLOR);
                // Inner dividers only, none on the ends: 294 px gives 20 lines, at 14..280.
                for (int i = BAR_INTERVAL; i < barWidth; i += BAR_INTERVAL) {
                    gbuffer.drawLine(barX + i, barY, barX + i, barY + barHeight - 1);
                }
            }

            String label = Integer.toString(lastProgressPercentage) + "%";

            gbuffer.setFont(font);
            FontMetrics fm = gbuffer.getFontMetrics();
            int labelWidth = fm.stringWidth(label);
            int fontHeight = fm.getHeight();

            gbuffer.setColor(LABEL_COLOR);
            // Right-aligned to the bar's right edge, one font height below the bar.
            if (showProgressBar)
                gbuffer.drawString(label, barX + barWidth - labelWidth, barY + barHeight + fontHeight);
            else
                gbuffer.drawString(label, (barWidth - labelWidth) / 2, barY + barHeight + fontHeight);
        }
        // Drawn at any progress, outside the 1..99 check.
        if (!isApplet) {
            gbuffer.setColor(CLOSE_BTN_CLR);
            // This stroke change affects only this buffer's Graphics, which is disposed at the
            // end.
            gbuffer.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            gbuffer.drawLine(getWidth() - CLOSE_X_FROM_RIGHT, CLOSE_Y, getWidth() - CLOSE_X_FROM_RIGHT + CLOSE_WIDTH, CLOSE_Y + CLOSE_WIDTH);
            gbuffer.drawLine(getWidth() - CLOSE_X_FROM_RIGHT, CLOSE_Y + CLOSE_WIDTH, getWidth() - CLOSE_X_FROM_RIGHT + CLOSE_WIDTH, CLOSE_Y);
        }

        // Children are drawn into the buffer, so the single copy to the screen includes them.
        this.paintChildren(gbuffer);
        g.drawImage(buffer, 0, 0, this);
        gbuffer.dispose();
    }
}
