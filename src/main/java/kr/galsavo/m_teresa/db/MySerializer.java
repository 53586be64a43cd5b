/*
 * Gives subclasses Java serialization to and from files: saveObject writes the whole instance, and
 * the static loadObject reads back an untyped Object.
 */
package kr.galsavo.m_teresa.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Saves an object to a file with Java serialization and loads it back.
 */

public abstract class MySerializer implements Serializable{

	public void saveObject(File outFile) throws IOException {		
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile));
		// Every non-transient field a subclass adds must itself be Serializable, or writing fails.
		oos.writeObject(this);
		oos.flush();
		oos.close();
	}
	
	public static Object loadObject(File inFile) throws IOException, ClassNotFoundException { 
		FileInputStream fis = new FileInputStream(inFile);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object result = ois.readObject(); 
			return result;
		} finally {
			fis.close();
		}
	}
}
