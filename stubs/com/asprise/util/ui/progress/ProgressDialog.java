/*
 * Stand-in for the closed Asprise JProgressDialog library (not served by any registry): only the fields that
 * org.milerex.progress.TaskProgressDialog and its helpers use.
 */
package com.asprise.util.ui.progress;

import java.awt.Component;
import java.awt.Dimension;

public class ProgressDialog {

	public long millisToDecideToPopup;

	public long millisToPopup;

	public boolean displayPercentageInProgressBar;

	public boolean displayTimeLeft;

	public boolean showAnimation;

	public boolean modal;

	public Component topComponent;

	public Dimension preferedSize;
}
