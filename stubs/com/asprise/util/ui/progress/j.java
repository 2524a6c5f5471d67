/*
 * Stand-in for the closed Asprise JProgressDialog library: the anchor its icons are loaded from.
 */
package com.asprise.util.ui.progress;

public class j {
}
