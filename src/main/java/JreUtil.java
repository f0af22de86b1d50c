/*
 * Prepares a per-user Java deployment setup for an install located through the YOZO_HOME
 * environment variable. main starts a fresh log file, then runs modifyDeploymentFile. That loads a
 * native library, deletes the roaming deployment.properties, runs ControlPanel.main, and merges
 * URL entries from the install's InstallInfo.ini into the Java exception sites file. Static state
 * is shared: info drops every message until initLog has set logger, and isLoad keeps the library
 * from loading twice. Other helpers build a javaw path, a launch argument string and a
 * deployment-file copy.
 */
import com.sun.deploy.config.Config;
import com.sun.deploy.util.StringUtils;

import emo.enative.ETools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class JreUtil {
	
	/**
	 * Stays null until initLog succeeds, and info silently discards messages while it is null.
	 */
	public static Logger logger;
	public static boolean ignoreParas = false;
	/**
	 * Set only after System.load succeeds, so a missing or failing library is tried again on the
	 * next call.
	 */
	private static boolean isLoad = false;
	
	public static String getYozoHome(){
		return System.getenv("YOZO_HOME");
	}
	
	/**
	 * On Windows this is the APPDATA variable, which may be null if unset; elsewhere it is the
	 * user.home property.
	 */
	public static String getUserHome(){
		String os = System.getProperty("os.name");
		if(os.toLowerCase().startsWith("windows"))
			return System.getenv("APPDATA");
		return System.getProperty("user.home");
	}
	
	
	/**
	 * Gives null when YOZO_HOME is unset, whereas getInstallJrePath gives an empty string; for
	 * example a home of C:\Y yields C:\Y\Jre\bin\javaw.exe.
	 */
	public static String getYozoJrePath(){
		String home = getYozoHome();
		if(home!=null)
			home += File.separatorChar+"Jre"+File.separatorChar+"bin"+File.separatorChar+"javaw.exe";
		return home;
	}
	
	public static String getInstallJrePath()
	{
		String home = "";
		String path = getYozoHome();
		if(path!=null)
			home += path+File.separatorChar+"Jre"+File.separatorChar+"bin"+File.separatorChar+"javaw.exe";
		
		return home;
	}
	
	// Derives the install directory from the location of this class file
	public static String getYozoHome2(){
		String path = "";
		try{
	    	URL url = JreUtil.class.getResource("/JreUtil.class");
	    	info(url.getPath());
			path = URLDecoder.decode(url.getPath(), "UTF-8");	    
	 
	    	// A class loaded from a jar has a path such as
	    	// file:/C:/app/System/x.jar!/JreUtil.class, and cutting at the last "!/" leaves only
	    	// the jar's path.
	    	if ("jar".equalsIgnoreCase(url.getProtocol())) {    	    
	    	    int index = path.lastIndexOf("!/");	    
	    	    path = path.substring(0, index);	    	    
	    	}
	    	// Drops everything up to the first slash, so file:/C:/app/System/x.jar becomes
	    	// C:/app/System/x.jar.
	    	if (path.startsWith("file:/")) {  
	    	    path = path.substring(path.indexOf("/") + 1);  
	    	}
	    	
	    	File file = new File(path);
	    	if(file!=null && file.exists()){
	    		// Goes up two levels from the jar or class file, to the parent of the directory
	    		// that holds it.
	    		path = file.getParentFile().getParentFile().getCanonicalPath();
	    	}
	    	
	    	// Cuts the path just before "System" and also drops the separator before it, so
	    	// C:\app\System becomes C:\app.
	    	int index = path.indexOf("System");
	    	if(index != -1){
	    		path = path.substring(0,index-1);
	    	}

		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	public static String getYozoVmArgs(){
		String home = ETools.getShortPathName(getYozoHome()) ;
		
		String retVal = "";
		// ignoreParas is stored as a side effect, and when set the method returns an empty string.
		ignoreParas = isIgnoreParas(home);
		if(ignoreParas)
			return retVal;
		
		// Builds "-Djava.class.path=<home>\Yozo_Office.jar" followed by fixed Java2D, heap and GC
		// flags; an empty or null home gives an empty string.
		if(home!=null&&!"".equals(home)){
			retVal += "-Djava.class.path=";
			home += File.separatorChar+"Yozo_Office.jar";
			retVal+=home;
			retVal+=" -Dsun.java2d.ddlock=true -Dsun.awt.noerasebackground=true -Dsun.java2d.noddraw=true -Dsun.java2d.d3d=false -Xmx512m -Xms16m -XX:PermSize=8m -XX:NewSize=4m -XX:MaxNewSize=16m -XX:NewRatio=3 -XX:SurvivorRatio=6 -XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=40 -Xverify:none";
		}
		
		info("YozoVmArgs="+retVal);
		return retVal;
	}
	
	/**
	 * A nonzero integer under applet_IgnoreParas means true; a missing file, a missing key or a
	 * value that fails to parse all give false.
	 */
	private static boolean isIgnoreParas(String yozoHome)
	{
		File configFile = new File(yozoHome+File.separator+"config"+File.separator+"InstallInfo.ini");
		if(configFile.exists()){
			try{
				FileInputStream fis = new FileInputStream(configFile);
				InputStreamReader reader = new InputStreamReader(fis);
				Properties properties = new Properties();
				properties.load(reader);
				fis.close();
				
				String value = properties.getProperty("applet_IgnoreParas");
				if (value != null){
					int ignore = Integer.parseInt(value);
					return (ignore!=0);
				}
				else
					return false;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	public static void clearDeployFiles(){
		try{
			// On Windows this resolves under the roaming profile; elsewhere under the user home.
			String filepath = getUserHome()+File.separatorChar+"Sun"+File.separatorChar+"Java"+File.separatorChar+"Deployment"+File.separatorChar+"deployment.properties";
			File deployFile = new File(filepath);
			if(deployFile!=null && deployFile.exists()){
				deployFile.delete();
				info("roaming deployment.properties file delete!");
			}
		}catch (Exception ee) {	
			ee.printStackTrace();
		}
	}

	public static void copyDeployFiles(){
		try{
			String os = System.getProperty("os.name");
			// Only Windows is handled; any other OS returns without touching files.
			if(!os.toLowerCase().startsWith("windows"))
				return;
			
	        String filePath = System.getenv( "APPDATA" );
	        info("APPDATA: "+filePath);
			
			String localLow = Config.getUserHome()+File.separatorChar+"deployment.properties";
			info("localLow: "+localLow);
			File localLowDeployFile = new File(localLow);
			
			String roaming = filePath+File.separatorChar+"Sun"+File.separatorChar+"Java"+File.separatorChar+"Deployment"+File.separatorChar+"deployment.properties";
			info("roaming: "+roaming);
			File roamingDeployFile = new File(roaming);
			
			// If both names resolve to the same absolute file, copying would read and truncate one
			// file, so the method stops.
			if(localLowDeployFile.exists() && roamingDeployFile.exists()){
				if(localLowDeployFile.getAbsolutePath().equals(roamingDeployFile.getAbsolutePath())){
					return;
				}
			}
			
			// The parent folders and an empty target are created first; if the source is missing,
			// the next line throws into the outer handler and the empty target stays.
			roamingDeployFile.getParentFile().mkdirs();
			if(!roamingDeployFile.exists()){
				roamingDeployFile.createNewFile();
			}
			
			FileInputStream fis = new FileInputStream(localLowDeployFile);
			FileOutputStream fos;
			try{
				fos = new FileOutputStream(roamingDeployFile);
			}catch (Exception e) {
				// Closes the input before rethrowing so the outer handler logs the failure without
				// leaking the stream.
				fis.close();
				throw e;
			}
			try{
				byte[] value = new byte[1024];
				int len = -1;
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while((len = fis.read(value)) != -1){
					fos.write(value,0,len);
				}
				info("roaming deployment.properties write end!");
			}catch (Exception e) {
				e.printStackTrace();
				info("Exception: "+e.getMessage());
			}finally{
				fos.flush();
				fos.close();
				fis.close();
			}
		}catch (Exception ee) {
			info("Exception2: "+ee.getMessage());
		}
	}

	public static void loadNativeLib(){
		if(isLoad) return;
		try{
			// Tests for the DLL file first, so a missing library is only logged, not thrown.
			String path = getYozoHome()+File.separator+"Lib"+File.separator+"ETools.dll";
			info("JreUtil::loadNativeLib()::path="+path);
			File file = new File(path);
			if(file.exists()) {
				System.load(path);
				isLoad = true;
			}
		}catch(UnsatisfiedLinkError ex){
			ex.printStackTrace();
		}
		
		info("JreUtil::loadNativeLib()::isLoad="+isLoad);
	}
	
	public static void modifyDeploymentFile(){
		// Steps run in order: load the library, delete the roaming properties before
		// ControlPanel.main runs, then append exception sites afterwards.
		loadNativeLib();
		clearDeployFiles();
        String args []={};
		ControlPanel.main(args);
		addExceptionSites();
	
	}
	
	private static void addExceptionSites()
	{
		try{
			String path = getYozoHome()+File.separator+"Config"+File.separator+"InstallInfo.ini";
			info("JreUtil::addExceptionSites()::configFile="+path);
			File configFile = new File(path);
			if(configFile.exists()){
				FileInputStream fis = new FileInputStream(configFile);
				Properties properties = new Properties();
				try{
					properties.load(fis);
				}finally{
					fis.close();
				}
				
				String value = properties.getProperty("applet_exception_sites");
				if(value == null || value.length()==0)
					return;
				
				String[] sites = StringUtils.splitString(value, File.pathSeparator);
				if(sites == null || sites.length == 0)
					return;
				
				ArrayList<String> list = new ArrayList<String>(0);
				for(int i=0;i<sites.length;i++){
					String url = sites[i];
					if(url==null || url.trim().length()==0)
						continue;
					url = url.trim();
					if(url.startsWith("http://") || url.startsWith("https://") || 
						url.startsWith("file://"))
						list.add(url);
				}
				
				if(list.size() == 0)
					return;
				
				sites = list.toArray(new String[0]);
				
				for(int j=0;j<sites.length;j++){
					info("JreUtil::add exception sites["+j+"]="+sites[j]);
				}
				
				File file = Config.getExceptionSitesFile();
				
				if(!file.exists()){
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				
				String[] oldSites = Config.getExceptionSites();
				
				// Existing sites keep their order, and a new URL is appended only when no exactly
				// equal string is already present.
				ArrayList<String> newList = new ArrayList<String>(Arrays.asList(oldSites));
				for(int i=0;i<sites.length;i++){
					String url = sites[i];
					if(!newList.contains(url))
						newList.add(url);
				}

				// PrintStream truncates the file, so the merged list replaces it entirely, and
				// blank entries are dropped on the way out.
				PrintStream out = new PrintStream(file);
				for(int i=0;i<newList.size();i++){
					String str = newList.get(i);
					if(str==null || str.trim().length()<=0)
						continue;
					str = str.trim();
					out.println(str);
					info("JreUtil::exception sites file="+str);
				}
				
				out.close();			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Any previous log is deleted so each run starts a fresh one, placed in the user home when
	 * YOZO_HOME is unset or blank.
	 */
	private static void initLog(){
		try{
			String path = getYozoHome();
			if(path==null || path.trim().equals(""))
				path = getUserHome();
			
			File file = new File(path+File.separator+"appletDeployLog.txt");
			if(file.exists())
				file.delete();
			
			file.createNewFile();
			logger = new Logger(file);
			
			info("YOZO_HOME="+path);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public static void info(String msg){
		if(logger!=null){
			logger.info(msg);		
		}
	}
	
	public static void main(String[] args){
		try{
			System.out.println(System.getProperty("java.home"));
			initLog();
			info("applet deploy start!");
			modifyDeploymentFile();
			info("applet deploy end!");
			// Exits with status 0 on both success and failure, so callers cannot tell them apart
			// by exit code.
			System.exit(0);
		}catch(Exception ex){
			ex.printStackTrace();
			System.exit(0);
		}
	}
}
