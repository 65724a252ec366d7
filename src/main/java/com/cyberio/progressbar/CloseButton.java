/*
 * Button that paints only its icon's image at its top-left corner, with no background or border;
 * the icon must be an ImageIcon.
 */
package com.cyberio.progressbar;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CloseButton extends JButton {
    public CloseButton(ImageIcon icon) {
        super(icon);
    }

    public void paint(Graphics g) {
        g.drawImage(((ImageIcon)getIcon()).getImage(), 0, 0, this);
    }
}
