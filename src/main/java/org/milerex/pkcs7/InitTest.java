/*
 * Starts a standalone window showing a SignPanel and a SignerPanel as two tabs, labelled in
 * Bulgarian for one file and many files, and ends the process when closed.
 */
package org.milerex.pkcs7;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class InitTest
{
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test Window for PKCS7");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JTabbedPane tabbedPane = new JTabbedPane();

        SignPanel singlePanel = new SignPanel();
        SignerPanel multiPanel = new SignerPanel();

        tabbedPane.addTab("Един файл", singlePanel);
        tabbedPane.addTab("Много файлове", multiPanel);

        frame.add(tabbedPane);
        frame.pack();
        frame.setVisible(true);
    }
}
