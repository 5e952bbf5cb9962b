/*
 * Passes verbose, debug and warning messages to android.util.Log only when the enabled switch, off
 * by default, is set and the tag is neither "hsc" nor "JswTest"; a suppressed call returns 0.
 */
package app.device;

import android.util.Log;

final public class DeviceLog
{
	private static boolean enabled = false;
	
	public static int verbose(String tag, String msg)
	{
		int ret = 0;
		
		if (!canOutput(tag))
		{		
			return ret;
		}
			
		ret = Log.v(tag, msg);
		return ret;
	}

	public static int debug(String tag, String msg)
	{
		int ret = 0;
		
		if (!canOutput(tag))
		{		
			return ret;
		}		
		
		ret = Log.d(tag, msg);
		return ret;
	}
	
	public static int warning(String tag, String msg)
	{		
		int ret = 0;
		
		if (!canOutput(tag))
		{		
			return ret;
		}		
		
		ret = Log.w(tag, msg);
		return ret;
	}
		
	private static boolean canOutput(String tag)
	{			
		if (!enabled)
		{
			return false;
		}
	
		if (tag.equals("hsc") || tag.equals("JswTest"))
		{
			return false;
		}
		
		return true;
	}
}
