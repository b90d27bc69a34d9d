// Stand-in for the AIDE IDE's debug runtime, which forwards the app's logcat to the IDE.
// That IDE is a host program no registry serves; outside it there is nothing to forward to.
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String idePackage)
	{
	}
}
