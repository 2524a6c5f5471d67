/*
 * Opens a test window with two tabs, one for signing a single file and one for many files, and
 * ends the program when the window closes.
 */
package org.milerex.xades;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class InitTest {

	public static void main(String[] args) {


		JFrame myForm = new JFrame("Test Window for Xades");
		myForm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JTabbedPane myTabPane = new JTabbedPane();
		
		SignerPanel oneFilePanel = new SignerPanel();
		XadesSignPanel directoryPanel = new XadesSignPanel();
		myTabPane.addTab("Един файл",oneFilePanel);
		myTabPane.addTab("Много файлове",directoryPanel);
		
		myForm.add(myTabPane);
		myForm.pack();
		myForm.setVisible(true);
		
	}

		
}
