package com.garrafen.proscript;

import java.awt.image.BufferedImage;

/**
 * A graphic resource; {@link Device#setResource} reduces its colours to the device depth.
 */
public class ResourceGraphic extends Resource {
	private BufferedImage graphic;

	public ResourceGraphic(int index, BufferedImage graphic) {
		super(index);
		this.graphic = graphic;
	}

	public BufferedImage getGraphic() {
		return graphic;
	}

	public void setGraphic(BufferedImage graphic) {
		this.graphic = graphic;
	}
}
