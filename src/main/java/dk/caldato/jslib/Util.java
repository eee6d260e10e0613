package dk.caldato.jslib;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Util {
	static XLogger logger = XLoggerFactory.getXLogger( Util.class );
	
	private Util() { }
	
	/** 
	 * Tests whether url is absolute or relative for any given 
	 * url-scheme 
	 * @param url the url to be analysed
	 * @return true if url is absolute
	 * @return false if url is relative
	 */
	public static boolean isUrlAbsolute(String url) {
		// An empty url counts as relative; a null url throws a NullPointerException.
		if (url.length() == 0) return false;
		// Only a leading "/" marks a url absolute, whatever the scheme.
		if (url.charAt(0) == '/') return true;
		return false;
	}

    public static void closeIgnoringException(Closeable c) {
        if (c!=null) {
            try {
                c.close();
            } catch(IOException ex) {
                logger.error("Got IOException on close: " + ex.toString());
            }
        }
    }

    /**
     * If write or close fails the IOException becomes an IllegalArgumentException without its cause.
     */
    public static File createFile(File file, String content){
    	try (FileWriter fw = new FileWriter(file)) {
			fw.write(content);
			return file;
		} catch (IOException e) {
			throw new IllegalArgumentException("could not write to file object: "+file.toString());			
		}
    }
	
	public static boolean isFileReadable(String filename) {
		File file = new File(filename);
		return file.canRead();
	}
}
