// Stand-in for the Java side of the install's native helper Lib/ETools.dll, which gives
// Windows' short 8.3 path names; this machine has none, so the path comes back as given.
package emo.enative;

public class ETools {
	
	public static String getShortPathName(String path){
		return path;
	}
}
