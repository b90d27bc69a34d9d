// Stand-in for the native GIF decoder of android-gif-drawable, a device part that only loads on Android.
// A Robolectric shadow of GifInfoHandle: it skips loading the native library and answers the GIF's size
// from the file's own header, so that GifDrawable can be made from a saved file. It decodes no frames.
package pl.droidsonroids.gif;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle
{
	private int width;
	private int height;

	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected void __constructor__(String path) throws IOException
	{
		// The logical screen descriptor follows "GIF89a": width, then height, 16 bits each, little-endian.
		byte[] header = new byte[10];
		try(DataInputStream in = new DataInputStream(new FileInputStream(path)))
		{
			in.readFully(header);
		}
		width = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
		height = (header[8] & 0xFF) | (header[9] & 0xFF) << 8;
	}

	@Implementation
	protected int getWidth()
	{
		return width;
	}

	@Implementation
	protected int getHeight()
	{
		return height;
	}
}
