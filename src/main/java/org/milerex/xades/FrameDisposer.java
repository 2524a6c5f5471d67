/*
 * Action listener that disposes one fixed Swing frame each time an action event reaches it.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class FrameDisposer implements ActionListener {

    private final javax.swing.JFrame frame;

    FrameDisposer(TimestampSettingsFrame owner, javax.swing.JFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // dispose hides the window and releases its native screen resources.
        this.frame.dispose();
    }

} // class FrameDisposer
