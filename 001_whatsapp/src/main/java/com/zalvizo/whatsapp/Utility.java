package com.zalvizo.whatsapp;

import javax.microedition.lcdui.Image;

/**
 * Text and image helpers for the screens.
 */
public class Utility
{

	/**
	 * The text cut to at most length characters.
	 */
	public static String truncate(String text, int length)
	{
		if (text.length() <= length)
			return text;
		return text.substring(0, length);
	}

	/**
	 * An image that fits inside width x height, keeping the proportions, drawn from the original's
	 * pixels. An image that fits already is returned as it is.
	 */
	public static Image resizeImage(Image image, int width, int height)
	{
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		if (srcWidth <= width && srcHeight <= height)
			return image;

		int newWidth = width;
		int newHeight = height;
		if (srcWidth * height > srcHeight * width)
			newHeight = Math.max(1, srcHeight * width / srcWidth);
		else
			newWidth = Math.max(1, srcWidth * height / srcHeight);

		int[] src = new int[srcWidth * srcHeight];
		image.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] dest = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				dest[y * newWidth + x] = src[(y * srcHeight / newHeight) * srcWidth + x * srcWidth / newWidth];
			}
		}
		return Image.createRGBImage(dest, newWidth, newHeight, true);
	}

}
