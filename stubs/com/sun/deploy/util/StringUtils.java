// Stand-in for the deployment toolkit's StringUtils, which came inside the old Windows JRE
// and is served by no registry: only the member JreUtil calls.
package com.sun.deploy.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtils {
	
	public static String[] splitString(String s, String delimiters){
		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(s, delimiters);
		while(tokens.hasMoreTokens())
			list.add(tokens.nextToken());
		return list.toArray(new String[0]);
	}
}
