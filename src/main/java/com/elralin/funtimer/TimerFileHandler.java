package com.elralin.funtimer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves TimerObject with Java serialization to files named timers_list_<id>.xml. TimerObject must
 * therefore be Serializable.
 */
public class TimerFileHandler {

	/* TimerObject objects are serialised and saved in the form: timers_list_xxxx.xml */

	public static final String kPackageName="com.elralin.funtimer";
	public static String kTimerXMLFilename = "timers_list_";
	public static final boolean FUNCDEBUG = false;


	void remove_timer(int itemid) {	
		String strfilename=TimerFilename(itemid);
		File f=new File(strfilename);
		if(f.exists()) {
			f.delete();
		}
	}   

	
	String TimerFilename(int itemid) {
		// Example: id 1000 → data/data/com.elralin.funtimer/timers_list_1000.xml.
		return "data/data/"+kPackageName+"/"+kTimerXMLFilename+String.valueOf(itemid)+".xml";
	}

	
	/**
	 * Custom IDs start at 1000, and the first unused one is returned. If 1000 and 1001 exist, the
	 * result is 1002.
	 */
	int GetNextFreeCustomTimerID() {
		int iNewID=Const.kCUSTOM_TIMER_OFFSET;
		String strfilename;
		strfilename=TimerFilename(iNewID);
		boolean bFoundNewID=false;
		while (!bFoundNewID) {
			File f=new File(strfilename);
			if (f.exists()) {
				iNewID++;
				strfilename=TimerFilename(iNewID);
			}
			else {
				bFoundNewID=true;
			}
		}
		return iNewID;
	}
    
	/**
	 * If bforce is false, an existing file is left untouched. If true, it is replaced.
	 */
	void SaveTimerToFile(int itemid, TimerObject panelitem, boolean bforce) {		
		String strfilename=TimerFilename(itemid);
		File f=new File(strfilename);
		if(f.exists()) {
			if (bforce) {
				f.delete();
			}
			else {
				return;
			}
		}
		try {
			f.createNewFile();
		} catch (IOException e2) {
			return;
		}	
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strfilename, false);
			// First overwrites the file.
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(panelitem);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fos);
			}
		} catch (FileNotFoundException e) {
		}    
	}
    
    /**
     * Returns null when the file is missing or unreadable, or when its class cannot be found.
     */
    public TimerObject LoadTimer(int itemid) {
    	TimerObject panelitem=null;
		String strfilename=TimerFilename(itemid);
		File f=new File(strfilename);
		if(f.exists()) {
			// read the object from the file
			FileInputStream fis=null;
			try {
				fis = new FileInputStream(strfilename);
				ObjectInputStream is = new ObjectInputStream(fis);
				try {
					panelitem = (TimerObject) is.readObject();
				} catch (ClassNotFoundException e) {
					// in the event of an exception, you need to do something. In this case do nothing.
				}
			} catch (IOException e) {
				// in the event of an exception, you need to do something. In this case do nothing.
			} finally {
				close(fis);
			}
		}
		return panelitem;    	
    }

    
    /**
     * Method to write a text-file from a string. Uses simple rules; any existing file is deleted before writing the file.
     * @param filename
     * @param textstring
     */
	public void writeToFile(String filename, String textstring) {
		FileWriter fileWriter = null;
		try {
			File f=new File(filename);
			if (f.exists()) f.delete();	
			f.createNewFile();
			fileWriter = new FileWriter(f);

			if (textstring!=null) {
				fileWriter.write(textstring);
			}
			// A newline is always appended, so a null string produces a file holding just "\n".
			fileWriter.write("\n");

			fileWriter.flush();
		}
		catch (java.io.IOException ioE) {
		}
		finally {
			close(fileWriter);
		}
	}

	/**
	 * Closes a stream or writer, if one was opened. A failing close changes nothing for the caller.
	 */
	static void close(Closeable stream) {
		try {
			if (stream!=null) stream.close();
		} catch (IOException e) {
		}
	}

    
	/**
	 * Method to read a text file to a string. Reads all lines of the file and concatenates into one string. No extra spaces.
	 * @param filename Input filename
	 * @return Resulting string.
	 */
	public String readFromFile(String filename) {
		File f=new File(filename);
		if (!f.exists()){
			return "";
		}

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br=new BufferedReader(new FileReader(f));			
		    String line;

		    // readLine drops line endings, so lines join with no separator: "a\nb\n" → "ab". A
		    // missing file gives "".
		    while ((line = br.readLine()) != null) {
		        text.append(line);
		    }
		    br.close();
		}
		catch (IOException e) {
		}
		return text.toString();
	}
	
	
	/**
	 * "img.jpg;snd.3gp" → "img.jpg". With no semicolon, or one only at index 0, the whole string
	 * is returned.
	 */
	public String getImageFilename(String filepath) {
		String newfilepath = filepath;
		int semicolonpos = filepath.lastIndexOf(';');
		try {
			if (semicolonpos>0) {
				newfilepath = filepath.substring(0,semicolonpos);
			}
		}
		catch (IndexOutOfBoundsException ebe) {
		}
		return newfilepath;
	}
	
	
	/**
	 * "img.jpg;snd.3gp" → "snd.3gp". With no semicolon, or one only at index 0, the whole string
	 * is returned.
	 */
	public String getSoundFilename(String filepath) {
		String newfilepath = filepath;
		int semicolonpos = filepath.lastIndexOf(';');  	 
		try {
			if (semicolonpos>0) {
				newfilepath = filepath.substring(semicolonpos+1, filepath.length());
			}
		}
		catch (IndexOutOfBoundsException ebe) {
		}
		return newfilepath;
	}

	
    
	/**
	 * Method to save image information to a text file. Replaces any extension of the file with ".txt".
	 * @param filepath
	 * @param sourcepath
	 * @param dx
	 * @param dy
	 * @param scale
	 * @param rot
	 */
	public void saveImageInfo(String filepath, String sourcepath, int dx,int dy,float scale,float rot) {
		// Find out if the filepath has an extension.
		int filenameposition=filepath.lastIndexOf('.');
		String infopath;
		if (filenameposition>0) {
			infopath=filepath.substring(0,filenameposition)+Const.kSaveImageInfoType;
		}
		else {
			infopath=filepath+Const.kSaveImageInfoType;
		}
		// Writes five lines: the source picture's path, dx, dy, scale to three decimals, and
		// rotation rounded to whole degrees. For example "photo.jpg" → "photo.txt".
		// String.format uses the default locale, so the decimal separator may be a comma.
		writeToFile(infopath, sourcepath+"\n"+String.format("%d", dx)+"\n"+String.format("%d", dy)+"\n"+String.format("%.3f", scale)+"\n"+String.format("%.0f", rot));
	}
}
