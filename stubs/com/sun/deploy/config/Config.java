// Stand-in for the deployment toolkit's Config class, which came inside the old Windows JRE
// and is served by no registry: only the members JreUtil calls.
package com.sun.deploy.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Config {
	
	public static String getUserHome(){
		String home = System.getProperty("user.home");
		if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
			return home+File.separator+"AppData"+File.separator+"LocalLow"+File.separator+"Sun"+File.separator+"Java"+File.separator+"Deployment";
		return home+File.separator+".java"+File.separator+"deployment";
	}
	
	public static File getExceptionSitesFile(){
		return new File(getUserHome()+File.separator+"security"+File.separator+"exception.sites");
	}
	
	public static String[] getExceptionSites(){
		ArrayList<String> list = new ArrayList<String>();
		File file = getExceptionSitesFile();
		if(file.exists()){
			try{
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try{
					String line;
					while((line = reader.readLine()) != null)
						list.add(line);
				}finally{
					reader.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return list.toArray(new String[0]);
	}
}
