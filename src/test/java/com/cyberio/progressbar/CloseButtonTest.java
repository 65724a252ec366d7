/*
 * Checks that a CloseButton paints its icon at its own top-left corner and nothing else: a solid
 * red 4 by 4 icon on a 20 by 20 button is painted onto a new black image.
 */
package com.cyberio.progressbar;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

public class CloseButtonTest {
    @Test
    public void paintsOnlyItsIconAtTheOrigin() {
        BufferedImage cross = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics g = cross.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 4, 4);
        CloseButton button = new CloseButton(new ImageIcon(cross));
        button.setSize(20, 20);
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts all black, so any pixel the button touches shows up.
        button.paint(img.getGraphics());
        assertEquals(Color.RED.getRGB(), img.getRGB(0, 0));
        assertEquals(Color.RED.getRGB(), img.getRGB(3, 3));
        // No border or background: the rest stays as it was.
        for (int x = 0; x < 20; x++)
            assertEquals(0, img.getRGB(x, 10) & 0xFFFFFF);
        assertEquals(0, img.getRGB(19, 19) & 0xFFFFFF);
    }
}
