/*
 * Downloads album cover images into the cover cache directory. fetchAlbumArt tries the given
 * artist and album first, then their normalized forms. Each attempt asks the subclass for a lookup
 * URL, parses the XML reply with a handler the subclass supplies to find an image URL, downloads
 * that image and saves it under a new file name. One SAX parser serves every call on an instance,
 * so an instance should not be used from several threads at once.
 */
package com.galrovex.nrg.player.library.cover.download;

import android.content.Context;

import com.galrovex.nrg.player.library.tags.text.TagNormalizer;
import com.galrovex.nrg.player.utils.db.CoverStorage;
import com.galrovex.nrg.player.utils.xml.XmlParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AlbumFetcher {

	private SAXParser parser;
	
	private String cacheDir;
	
	public AlbumFetcher(Context context) throws Exception {
		this.parser = SAXParserFactory.newInstance().newSAXParser();
		cacheDir = CoverStorage.getCacheDir(context);
	}

	public final File fetchAlbumArt(String artist, String album) throws Exception {
		File image = downloadAlbumArt(artist, album);
		
		if (image == null) {
			String normArtist = TagNormalizer.normalize(artist);
			String normAlbum = TagNormalizer.normalize(album);
			// A second request is sent only if normalization changed the artist or the album,
			// which avoids repeating the same lookup.
			if (!album.equals(normAlbum) || !artist.equals(normArtist)) {
				image = downloadAlbumArt(normArtist, normAlbum);
			}
		} 
		
		return image;
	}
	
	private File downloadAlbumArt(String artist, String album) throws Exception {
		File image = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(buildUrl(artist, album));
		try {
			HttpResponse response = client.execute(httpGet);

			// Success is judged by the status line text containing "200 OK". Any other reply
			// leaves the result null.
			if (response.getStatusLine().toString().contains("200 OK")) {
				ImageUrlHandler handler = createHandler();
				try {
					// The handler may throw XmlParseException on purpose to stop early, and any
					// URL it has already set is kept.
					parser.parse(response.getEntity().getContent(), handler);
				} catch (XmlParseException e) {
					// Sign we're done parsing :)
				}

				String imageUrl = handler.getImageUrl();
				// A missing or empty URL means no image is downloaded and null is returned.
				if (imageUrl != null && !"".equals(imageUrl)) {
					HttpGet imageGet = new HttpGet(imageUrl);
					response = client.execute(imageGet);
					if (response.getStatusLine().toString().contains("200 OK")) {
						InputStream imageStream = response.getEntity().getContent();
						image = saveStream(cacheDir, imageStream);
					}
				}
			}
		} finally {
			// Runs on every path, including exceptions, so each attempt releases its connections.
			client.getConnectionManager().shutdown();
		}
		
		return image;
	}
	
	protected abstract ImageUrlHandler createHandler();
	
	protected abstract String buildUrl(String artist, String album) throws Exception;
	
	public static File saveStream(String parent, InputStream in) throws Exception, FileNotFoundException {
        
	    File parentDir = new File(parent);
        
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        // The name comes from the current time in milliseconds, giving "album_" followed by that
        // number.
        File file = new File(parentDir, "album_" + System.currentTimeMillis());
        file.createNewFile();
        FileOutputStream out = new FileOutputStream(file);        
        
        try {
            byte data[] = new byte[1024];
            
            int count;
            // Copies in 1024-byte chunks until read returns -1. The caller still owns the input
            // stream and must close it.
            while ((count = in.read(data)) >= 0) {
                out.write(data, 0, count);
            }
            
            return file;
        } finally {
            // Flushes and closes the file even if the copy fails part way.
            out.flush();
            out.close();
        }
    }
}
