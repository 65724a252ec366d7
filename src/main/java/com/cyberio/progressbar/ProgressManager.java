/*
 * Reports Java Web Start download progress through a progress bar that sits either in its own
 * undecorated, draggable window or inside a container passed in by an applet. Each download
 * callback runs its work later on the AWT event thread. The reported overall percentage is
 * rescaled against the first value seen. progress() feeds a smoother whose timer moves the bar
 * forward, while upgradingArchive and validating set the bar directly. done() hides and disposes
 * the window and stops that timer, and a static field keeps the most recently constructed manager
 * for getInstance.
 */
package com.cyberio.progressbar;

import java.applet.AppletStub;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;

import javax.jnlp.DownloadServiceListener;
import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class ProgressManager implements DownloadServiceListener, Callback{
    private JFrame frame;
    private AppletStub stub = null;
    /**
     * Every constructor assigns this, so the last manager built wins, and getInstance returns null
     * before any construction.
     */
    private static ProgressManager theInstance = null;
    private boolean needToHideOverlay = false;

    //Record the initial overallPercentage, and rescale based
    //on the full extent of the remaining progress range after that
    private int rescaleBound = -1;
    /**
     * The first call fixes the bound and returns 0, and later values are spread over what remains.
     * For example, a first value of 20 sets the bound, and a later 60 gives 100*(60-20)/(100-20) =
     * 50. The bound is shared by all three progress callbacks, so whichever arrives first sets it.
     */
    private int rescale( int overallPercent )
    {
        if ( rescaleBound == -1 )
        {
            rescaleBound = overallPercent;
            return 0;
        }
        // A bound of 100 would make the divisor below zero, so it maps straight to 100.
        if ( rescaleBound == 100 )
        {
            return 100;
        }
        if ( overallPercent < rescaleBound )
            return 0;
        else
        {
            return 100 * (overallPercent - rescaleBound ) / (100-rescaleBound);
        }
    }

    /**
     * Holds the press position relative to the frame, so a drag can move the window while keeping
     * the same grab offset.
     */
    private static Point point = new Point();

    private ProgressBar progressBar;
    public static ProgressManager getInstance()
    {
        return theInstance;
    }

    private PercentageSmoother percentageSmoother;

    public ProgressManager()
    {
        Logger.info("Loading....JNLP Mode");
        theInstance = this;
        percentageSmoother = new PercentageSmoother();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                frame = new JFrame("Loading");
                frame.setUndecorated(true);
                frame.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        point.x= e.getX();
                        point.y = e.getY();
                    }

                    @Override
                    public void mouseClicked(MouseEvent anEvent) {

                        // A click within 22 px of the right edge and in the top 18 px ends the
                        // whole JVM.
                        if(frame.getWidth() - anEvent.getX() < 22 && anEvent.getY() <18){
                            System.exit(0);
                        }

                    }
                });
                frame.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    Point current = frame.getLocation();
                    frame.setLocation(current.x + e.getX()-point.x, current.y + e.getY() - point.y);

                }
            });
                progressBar = new ProgressBar(ProgressManager.getInstance());
                frame.add(progressBar);
                // pack() then sizes the window to the bar, so the window system can't keep a smaller
                // size.
                progressBar.setPreferredSize(progressBar.getSize());
                frame.pack();
                Insets insets = frame.getInsets();
                // The frame size is the bar size plus the frame insets, so the content area
                // matches the bar exactly.
                frame.setSize(progressBar.getWidth()+ insets.left + insets.right, progressBar.getHeight()+insets.top + insets.bottom);
                frame.setResizable(false);
                frame.setLocationRelativeTo(null);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            }
        });
    }

    /**
     * Acts only when the applet constructor has asked for it and a stub exists. It calls the
     * page's fxAppletHideSplash with the deployJavaAppletID parameter. The flag is cleared once
     * that ID is non-empty, even if no window was found. On an exception it is logged and the flag
     * stays set.
     */
    private synchronized void hideOverlay() {
        if ( needToHideOverlay && stub != null )
        {
            try
            {
                String deployJavaAppletID = stub.getParameter("deployJavaAppletID");
                if ( deployJavaAppletID != null && !"".equals(deployJavaAppletID) )
                {
                    // Get the window with no context.
                    JSObject win = JSObject.getWindow(null);
                    if ( win != null )
                    {
                        win.call("fxAppletHideSplash", deployJavaAppletID);
                    }
                    needToHideOverlay = false;
                }
            }
            catch ( Exception e )
            {
                Logger.error("Failed to hide FX overlay! ", e );
            }
        }
    }

    /**
     * Delegates with no stub, so the bar gets a null stub and no overlay is hidden.
     */
    public ProgressManager(Object containerObject)
    {
        this(containerObject, null);
        Logger.info("Applet JNLP MODE...");
    }

    public ProgressManager(Object containerObject, Object stubObject)
    {
        // The stub is null when the one-argument constructor is used. hideOverlay then has no
        // deployJavaAppletID to read, and so no overlay to hide.
        stub = (AppletStub) stubObject;
        theInstance = this;
        percentageSmoother = new PercentageSmoother();
        // Only a Container receives the bar. In this mode no frame is ever created, so the frame
        // checks in the callbacks skip.
        if ( containerObject instanceof Container )
        {
            Container parent = (Container)containerObject;

            progressBar = new ProgressBar(stub, this);
            parent.add(progressBar);
            needToHideOverlay = true;
            hideOverlay();
        }
        else
        {
            Logger.error("The containerObject value is not a Container");
        }

    }


    /**
     * The window is shown on the first report below 100 percent. The value then goes through the
     * smoother instead of straight to the bar.
     */
    public final void progress(final URL url, final String version, final long readSoFar,final long total, final int overallPercent)
    {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (overallPercent<100){
                    if (frame != null && !frame.isVisible()){
                        Logger.info("overallPercent: "+overallPercent);
                        frame.setVisible(true);
                    }
                }

                int rescaledOverallPercent = rescale(overallPercent);
                System.err.println("IIII: "+rescaledOverallPercent);
                percentageSmoother.updateOverallPercent(rescaledOverallPercent);
            }
        });

    }

    /**
     * Sets the bar directly with the rescaled value, without the smoother's pacing.
     */
    public final void upgradingArchive( final URL url, final String version,final int patchPercent,	final int overallPercent) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressBar.progress(rescale(overallPercent));
            }
        });

    }

    public final void validating( final URL url, final String version, final long entry, final long total,	final int overallPercent){
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.progress(rescale(overallPercent));
            }
        });
    }

    /**
     * Only logs the failure; the window and timer stay as they are.
     */
    public void downloadFailed(final URL url,final String version) {
        Logger.error("Download failed");

    }

    public void done() {
        Logger.info("Download Completed");

        // Checked on the event thread, after the progress tasks queued before this call, so a
        // frame that they show is hidden too. An earlier done() may have disposed it already.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (frame == null || !frame.isVisible()) return;
                frame.setVisible(false);
                frame.dispose();
                frame = null;
                // Stopping the timer keeps later ticks from updating the bar.
                if (percentageSmoother.timer != null) percentageSmoother.timer.stop();
            }
        });

    }

    //Following PercentageSmoother ensures our percentage updates are smooth, and
    //never too fast.
    private class PercentageSmoother
    {
        // direction up only.
        private int overallPercent;

        /**
         * Created on the first increase of the reported percentage, not at construction.
         */
        private EdtTimer timer = null;

        private final long startTime = System.currentTimeMillis();
        /**
         * Until a real percentage arrives, the timer assumes loading will take 60 seconds from
         * construction.
         */
        private long estimatedCompletionTime = startTime + 60000;


        /**
         * Calling this again has no effect once the timer exists.
         */
        private void startTimer()
        {
            if (timer == null)
            {
                timer = new EdtTimer(new Runnable() {
                public void run() {
                        // Stops advancing when the shown value is 10 or more ahead of the reported
                        // one, or has reached 100. For example, 40 shown against 30 reported
                        // pauses the bar.
                        if ( notifiedOverallPercent >= overallPercent + 10 || notifiedOverallPercent > 99 )
                            return;

                        // The share of the estimated duration already elapsed. For example, 5000
                        // ms elapsed of an estimated 20000 ms gives 25.
                        int estimatedPercent = (int)(
                                (System.currentTimeMillis() - startTime) * 100
                                        / (estimatedCompletionTime - startTime));

                        // The shown value never passes the time-based estimate.
                        if ( notifiedOverallPercent >= estimatedPercent )
                            return;
                        // Steps by 5, up to 100, when far behind the estimate so the bar catches
                        // up, otherwise by 1 per 50 ms tick.
                        if ( estimatedPercent - notifiedOverallPercent > 30 )
                            notifiedOverallPercent = Math.min(notifiedOverallPercent + 5, 100);
                        else
                            notifiedOverallPercent++;
                        progressBar.progress(notifiedOverallPercent);
                        // The percentage is mirrored in the title only while the standalone window
                        // is visible.
                        if (frame != null && frame.isVisible()) frame.setTitle(notifiedOverallPercent + "% Loading");
                }
            }, 50);
            }
        }

        /**
         * The percentage shown on the bar. It starts at 0 and is changed only by the timer tick,
         * always upward.
         */
        private int notifiedOverallPercent;
        public void updateOverallPercent(int overallPercent)
        {
            // Values that are not increases are ignored, which also keeps the divisor below above
            // zero.
            if ( overallPercent <=this.overallPercent )
                return;
            startTimer();
            this.overallPercent = overallPercent;
            long now = System.currentTimeMillis();
            // Extrapolates the finish time linearly. For example, 25 percent after 10000 ms puts
            // completion at startTime + 40000.
            estimatedCompletionTime = startTime + ( (now-startTime) * 100 / overallPercent );
        }

    }



}
