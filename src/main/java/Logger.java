import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the deploy log: one line a message, flushed at once.
 */
public class Logger {
	
	private PrintWriter out;
	
	public Logger(File file) throws IOException{
		out = new PrintWriter(new FileWriter(file, true), true);
	}
	
	public void info(String msg){
		out.println(msg);
	}
}
