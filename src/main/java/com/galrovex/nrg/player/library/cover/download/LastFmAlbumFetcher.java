/*
 * Supplies the album fetcher's two hooks from app resources. The URL template joins two resource
 * strings, and its placeholders are filled with the API key and the encoded artist and album. The
 * handler picks the text of the first image element whose size attribute is "extralarge".
 */
package com.galrovex.nrg.player.library.cover.download;

import android.content.Context;
import android.content.res.Resources;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.xml.XmlParseException;

import java.net.URLEncoder;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public final class LastFmAlbumFetcher extends AlbumFetcher {

	String urlFormat;
	String apiKey;
	
	public LastFmAlbumFetcher(Context context) throws Exception {
		super(context);
		Resources res = context.getResources();
		urlFormat = res.getString(R.string.lastfm_api_url) + res.getString(R.string.lastfm_api_album_url);
		apiKey = res.getString(R.string.lastfm_api_key);
	}

	@Override
	protected ImageUrlHandler createHandler() {
		return new ExtraLargeImageHandler();
	}

	@Override
	protected String buildUrl(String artist, String album) throws Exception {
		// The template's placeholders are filled in order: key, then artist, then album.
		return String.format(urlFormat, apiKey, URLEncoder.encode(artist), URLEncoder.encode(album));
	}
	
	private final class ExtraLargeImageHandler extends ImageUrlHandler {

		private boolean inExtraLarge;
		
		@Override
		public void endElement(String name) throws SAXException {
			// The flag is set when the matching image element starts, so this branch takes the
			// text of the next end tag that follows.
			if (inExtraLarge) {
				imageUrl = getText();
				// Stops parsing once the image URL has been read
				throw new XmlParseException("Done");
			}
		}
		
		@Override
		public void startElement(String name, AttributeList attributes) throws SAXException {
			super.startElement(name, attributes);
			// Image elements of any other size leave the flag unset and are skipped.
			if ("image".equals(name) && "extralarge".equals(attributes.getValue("size"))) {
				inExtraLarge = true;
			}
		}
	}
}
