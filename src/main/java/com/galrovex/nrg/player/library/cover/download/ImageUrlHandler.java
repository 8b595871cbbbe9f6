/*
 * Holds the image URL that a subclass handler sets while it parses a reply.
 */
package com.galrovex.nrg.player.library.cover.download;

import com.galrovex.nrg.player.utils.xml.TextElementHandler;

public class ImageUrlHandler extends TextElementHandler {
	
	protected String imageUrl;

	public final String getImageUrl(){ 
		return imageUrl; 
	}
}
