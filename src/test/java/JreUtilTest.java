/*
 * Tests JreUtil against the install folder named by the YOZO_HOME environment variable: each test
 * writes InstallInfo.ini or deployment files, calls JreUtil, then reads the files or return values
 * back. Tests that touch deployment files point user.home at a per-test temporary folder, so the
 * Config stub resolves its paths inside it. ETools.dll is deleted before any test runs, so it
 * exists only once the native-library test copies a library into its place.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.deploy.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JreUtilTest {
	
	static String home = System.getenv("YOZO_HOME");
	
	@TempDir
	File userHome;
	
	@BeforeAll
	static void noNativeLibYet(){
		new File(home, "Lib/ETools.dll").delete();
	}
	
	static File write(File file, String text) throws Exception{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
	
	@Test
	void deployMergesExceptionSitesAndClearsRoamingFile() throws Exception{
		System.setProperty("user.home", userHome.getPath());
		// Six entries against two existing sites: old ones stay first, then a, b and file are
		// added in order, while the ftp entry, the blank entry and the repeated old.example are
		// not written.
		File ini = write(new File(home, "Config/InstallInfo.ini"), "applet_exception_sites=http://a.example;https://b.example;ftp://c.example; ;file:///d/docs;http://old.example\n");
		File sites = write(Config.getExceptionSitesFile(), "http://old.example\nhttps://older.example\n");
		File roaming = write(new File(JreUtil.getUserHome(), "Sun/Java/Deployment/deployment.properties"), "x=1\n");
		JreUtil.modifyDeploymentFile();
		assertEquals(Arrays.asList("http://old.example", "https://older.example", "http://a.example", "https://b.example", "file:///d/docs"), Files.readAllLines(sites.toPath()));
		assertFalse(roaming.exists());
		
		// An empty list must leave the existing exception.sites unchanged.
		write(ini, "applet_exception_sites=\n");
		write(sites, "http://kept.example\n");
		JreUtil.modifyDeploymentFile();
		assertEquals(Arrays.asList("http://kept.example"), Files.readAllLines(sites.toPath()));
	}
	
	@Test
	void vmArgsFollowIgnoreParas() throws Exception{
		File ini = new File(home, "config/InstallInfo.ini");
		ini.delete();
		String full = "-Djava.class.path="+home+File.separator+"Yozo_Office.jar -Dsun.java2d.ddlock=true";
		assertTrue(JreUtil.getYozoVmArgs().startsWith(full));
		
		// The value 1 gives empty arguments and sets the static flag, while yes below counts as
		// not set.
		write(ini, "applet_IgnoreParas=1\n");
		assertEquals("", JreUtil.getYozoVmArgs());
		assertTrue(JreUtil.ignoreParas);
		
		write(ini, "applet_IgnoreParas=yes\n");
		assertTrue(JreUtil.getYozoVmArgs().startsWith(full));
		ini.delete();
	}
	
	@Test
	void jrePathsPointIntoInstall(){
		String javaw = home+File.separator+"Jre"+File.separator+"bin"+File.separator+"javaw.exe";
		assertEquals(javaw, JreUtil.getYozoJrePath());
		assertEquals(javaw, JreUtil.getInstallJrePath());
	}
	
	@Test
	void installFolderFromClassLocation() throws Exception{
		// Expects the build's target folder, which holds the compiled class folders.
		assertEquals(new File("target").getCanonicalPath(), JreUtil.getYozoHome2());
	}
	
	@Test
	void copyDeployFilesOnWindowsOnly() throws Exception{
		System.setProperty("user.home", userHome.getPath());
		File roaming = new File(System.getenv("APPDATA"), "Sun/Java/Deployment/deployment.properties");
		String os = System.getProperty("os.name");
		try{
			// Makes the Config stub return the LocalLow path; finally restores the real name for
			// later tests.
			System.setProperty("os.name", "Windows 10");
			File localLow = write(new File(Config.getUserHome(), "deployment.properties"), "deployment.security.level=HIGH\n");
			// Different, longer content shows the roaming file is overwritten, not kept.
			write(roaming, "an older and longer deployment.properties\n");
			JreUtil.copyDeployFiles();
			assertArrayEquals(Files.readAllBytes(localLow.toPath()), Files.readAllBytes(roaming.toPath()));
		}finally{
			System.setProperty("os.name", os);
		}
		roaming.delete();
		// Under the real, non-Windows os.name nothing is copied, so the deleted file stays absent.
		JreUtil.copyDeployFiles();
		assertFalse(roaming.exists());
	}
	
	@Test
	void loadNativeLibLoadsInstallHelper() throws Exception{
		File dll = new File(home, "Lib/ETools.dll");
		dll.getParentFile().mkdirs();
		// A JRE shared library stands in as ETools.dll so the load has a real file.
		Files.copy(new File(System.getProperty("java.home"), "lib/libprefs.so").toPath(), dll.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File log = new File(userHome, "log.txt");
		// The static logger is swapped so the load result can be read as the log's last line.
		JreUtil.logger = new Logger(log);
		JreUtil.loadNativeLib();
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("JreUtil::loadNativeLib()::isLoad=true", lines.get(lines.size()-1));
	}
}
