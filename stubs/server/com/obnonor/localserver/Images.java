package com.obnonor.localserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in of the notes server (stubs/server): the scaled images of the
 * /image?size=small|medium|large&amp;mode=scale call, made with javax.imageio and java.awt (never
 * larger than the original).
 */
final class Images {

	/** A scaled image and its content type. */
	static final class Scaled {
		final byte[] data;
		final String contentType;

		Scaled(byte[] data, String contentType) {
			this.data = data;
			this.contentType = contentType;
		}
	}

	private Images() {
	}

	/** The longest edge for each size the client asks for. */
	static int edge(String size) {
		switch (size.toLowerCase(Locale.ROOT)) {
			case "small":
				return 160;
			case "medium":
				return 480;
			case "large":
				return 1024;
			default:
				return -1;
		}
	}

	/** The image scaled to the size, or null when the data is no image or the size is unknown. */
	static Scaled scale(byte[] original, String size) {
		int edge = edge(size);
		if (edge < 0) {
			return null;
		}
		System.setProperty("java.awt.headless", "true");
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(original));
			if (in == null) {
				return null;
			}
			double f = Math.min(1.0, edge / (double) Math.max(in.getWidth(), in.getHeight()));
			int w = Math.max(1, (int) Math.round(in.getWidth() * f));
			int h = Math.max(1, (int) Math.round(in.getHeight() * f));
			boolean alpha = in.getColorModel().hasAlpha();
			BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(in, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			String format = alpha ? "png" : "jpeg";
			ImageIO.write(out, format, bytes);
			return new Scaled(bytes.toByteArray(), "image/" + format);
		} catch (IOException e) {
			return null;
		}
	}
}
