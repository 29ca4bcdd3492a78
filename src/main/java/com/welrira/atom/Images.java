/*
 * Keeps the application's icons in static fields that the screens read directly, so loadImages
 * must have run before any of them is used, or they are null. Each ImageIcon wraps a freshly made
 * ARGB BufferedImage; iconImage is a bare Image rather than an ImageIcon.
 */
package com.welrira.atom;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icons of the application. Atom ships no art, so every icon is a blank placeholder of the
 * size the screens expect.
 */
class Images {
	/**
	 * Also serves as the marker loadImages tests: once it is non-null the method returns at once.
	 */
	static Image iconImage;
	static ImageIcon titleIcon;
	static ImageIcon addIcon;
	static ImageIcon backIcon;
	static ImageIcon chartIcon;
	static ImageIcon checkedIcon;
	static ImageIcon clearFilterIcon;
	static ImageIcon clearIcon;
	static ImageIcon closeIcon;
	static ImageIcon copyIcon;
	static ImageIcon cutIcon;
	static ImageIcon databaseIcon;
	static ImageIcon deleteIcon;
	static ImageIcon downIcon;
	static ImageIcon emailForwardIcon;
	static ImageIcon emailIcon;
	static ImageIcon emailReplyAllIcon;
	static ImageIcon emailReplyIcon;
	static ImageIcon excelIcon;
	static ImageIcon findIcon;
	static ImageIcon forwardIcon;
	static ImageIcon helpContentsIcon;
	static ImageIcon infoIcon;
	static ImageIcon licenseIcon;
	static ImageIcon moreIcon;
	static ImageIcon openIcon;
	static ImageIcon pasteIcon;
	static ImageIcon previewIcon;
	static ImageIcon printIcon;
	static ImageIcon saveIcon;
	static ImageIcon screenHelpIcon;
	static ImageIcon smallAboutIcon;
	static ImageIcon uncheckedIcon;
	static ImageIcon upIcon;
	static ImageIcon webIcon;

	/**
	 * Makes the icons. A second call keeps the icons already made.
	 */
	static void loadImages() {
		// Only iconImage is checked, so a repeated call makes no new objects and every screen
		// keeps sharing the same icon instances.
		if (iconImage != null)
			return;
		iconImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// The title icon is 400 by 300 pixels; every other icon, and iconImage, is 16 by 16.
		titleIcon = blankIcon(400, 300);
		addIcon = blankIcon(16, 16);
		backIcon = blankIcon(16, 16);
		chartIcon = blankIcon(16, 16);
		checkedIcon = blankIcon(16, 16);
		clearFilterIcon = blankIcon(16, 16);
		clearIcon = blankIcon(16, 16);
		closeIcon = blankIcon(16, 16);
		copyIcon = blankIcon(16, 16);
		cutIcon = blankIcon(16, 16);
		databaseIcon = blankIcon(16, 16);
		deleteIcon = blankIcon(16, 16);
		downIcon = blankIcon(16, 16);
		emailForwardIcon = blankIcon(16, 16);
		emailIcon = blankIcon(16, 16);
		emailReplyAllIcon = blankIcon(16, 16);
		emailReplyIcon = blankIcon(16, 16);
		excelIcon = blankIcon(16, 16);
		findIcon = blankIcon(16, 16);
		forwardIcon = blankIcon(16, 16);
		helpContentsIcon = blankIcon(16, 16);
		infoIcon = blankIcon(16, 16);
		licenseIcon = blankIcon(16, 16);
		moreIcon = blankIcon(16, 16);
		openIcon = blankIcon(16, 16);
		pasteIcon = blankIcon(16, 16);
		previewIcon = blankIcon(16, 16);
		printIcon = blankIcon(16, 16);
		saveIcon = blankIcon(16, 16);
		screenHelpIcon = blankIcon(16, 16);
		smallAboutIcon = blankIcon(16, 16);
		uncheckedIcon = blankIcon(16, 16);
		upIcon = blankIcon(16, 16);
		webIcon = blankIcon(16, 16);
	}

	private static ImageIcon blankIcon(int width, int height) {
		// A TYPE_INT_ARGB BufferedImage starts with every pixel fully transparent, so each icon
		// draws nothing but still takes its width and height in the layout.
		return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}
}
