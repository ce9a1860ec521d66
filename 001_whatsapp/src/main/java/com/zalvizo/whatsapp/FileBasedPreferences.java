/*
 * Reads the whole key=value file into a Hashtable when constructed. get and put work only on that
 * table, and save writes every entry back to the same file, so a change reaches the file only
 * through save. The path is fixed once, in the constructor. A missing file simply leaves the table
 * empty.
 */
package com.zalvizo.whatsapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Settings kept as key=value lines in a file of the phone's private folder (fileconn.dir.private),
 * so they last across restarts. get returns null for a key that was never put.
 */
class FileBasedPreferences
{

	private String url;
	private Hashtable values = new Hashtable();

	public FileBasedPreferences(String name) throws IOException
	{
		url = System.getProperty("fileconn.dir.private") + name + ".txt";
		FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ);
		try {
			if (filecon.exists()) {
				InputStream is = filecon.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1)
					bytes.write(ch);
				is.close();

				String text = new String(bytes.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf('\n', start);
					String line = text.substring(start, end);
					values.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
					start = end + 1;
				}
			}
		} finally {
			filecon.close();
		}
	}

	public String get(String key)
	{
		return (String) values.get(key);
	}

	public void put(String key, String value)
	{
		values.put(key, value);
	}

	public void save() throws IOException
	{
		FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		// The file is deleted and created again, so each save starts from an empty file and no
		// bytes from a longer earlier save remain.
		if (filecon.exists())
			filecon.delete();
		filecon.create();
		OutputStream os = filecon.openOutputStream();
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			os.write((key + "=" + values.get(key) + "\n").getBytes("UTF-8"));
		}
		os.close();
		filecon.close();
	}

}
