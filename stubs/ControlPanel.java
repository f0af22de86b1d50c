// Plain stand-in for the JRE's Java Control Panel, a window program that is not rebuilt here.
// It opens no window; it does what the panel does when it saves its settings: it makes the
// deployment folder and an empty deployment.properties there when none exists.
import com.sun.deploy.config.Config;

import java.io.File;
import java.io.IOException;

public class ControlPanel {
	
	public static void main(String[] args){
		File file = new File(Config.getUserHome()+File.separator+"deployment.properties");
		file.getParentFile().mkdirs();
		try{
			file.createNewFile();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
