package org.milerex.xades;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class InitTest {

	public static void main(String[] args) {


		JFrame myForm = new JFrame("Test Window for Xades");
		myForm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JTabbedPane myTabPane = new JTabbedPane();
		
		SignerPanel sge = new SignerPanel();
		XadesSignPanel xade = new XadesSignPanel();
		myTabPane.addTab("Един файл",sge);
		myTabPane.addTab("Много файлове",xade);
		
		myForm.add(myTabPane);
		myForm.pack();
		myForm.setVisible(true);
		
	}

		
}
