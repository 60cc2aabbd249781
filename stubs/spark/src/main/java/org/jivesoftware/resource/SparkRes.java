/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls.
 */
package org.jivesoftware.resource;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Spark's named images; the stand-in has no art, so every key gives a blank 16x16 icon. */
public final class SparkRes {
	private SparkRes() {
	}

	public static ImageIcon getImageIcon(String key) {
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), key);
	}
}
