/*
 * Handles the phone's HTTP traffic to the chat server. Every method builds its URL through
 * connectionUrl, so the forceWifi choice applies to each request. Bodies are read through
 * readData, which also closes the connection. An instance holds the parts of one upload, and send
 * posts them as a single multipart/form-data body.
 */
package com.zalvizo.whatsapp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * The HTTP requests to the chat server. An instance sends one multipart/form-data upload. With
 * forceWifi "Y" every URL asks for the phone's WiFi interface (the BlackBerry connection suffix).
 */
class NetworkManager
{

	private String url;
	private Hashtable params;
	private String fileField;
	private String fileName;
	private String contentType;
	private byte[] data;

	public NetworkManager(String url, Hashtable params, String fileField, String fileName, String contentType, byte[] data)
	{
		this.url = url;
		this.params = params;
		this.fileField = fileField;
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	/**
	 * The match ignores case, so "y" also adds the suffix; any other value leaves the URL
	 * unchanged.
	 */
	private static String connectionUrl(String url, String forceWifi)
	{
		if (forceWifi.equalsIgnoreCase("Y"))
			return url + ";interface=wifi";
		return url;
	}

	/**
	 * The answer's body, or null when the server answers with anything but 200.
	 */
	public static String getData(String url, String forceWifi) throws IOException
	{
		HttpConnection http = (HttpConnection) Connector.open(connectionUrl(url, forceWifi));
		// Only a 200 answer is read. For any other code the connection is closed here, because
		// readData, which would otherwise close it, is never reached.
		if (http.getResponseCode() != HttpConnection.HTTP_OK) {
			http.close();
			return null;
		}
		return new String(readData(http), "UTF-8");
	}

	/**
	 * Reads the body without checking the response code.
	 */
	public static byte[] getBinaryData(String url, String forceWifi) throws IOException{
        return readData((ContentConnection)Connector.open(connectionUrl(url, forceWifi)));
	}

	/**
	 * Reads the whole body into one array and closes the stream and the connection, even when
	 * reading fails. A known length such as 4170 gives a 4170-byte array filled by readFully,
	 * which throws EOFException if the stream ends early. An unknown length (-1) is read byte by
	 * byte until the end of the stream.
	 */
	private static byte[] readData(ContentConnection connection) throws IOException{
        DataInputStream iStrm = connection.openDataInputStream();
        ByteArrayOutputStream bStrm = null;
        byte bytes[] = null;
        try{
            // if content length is not available the code will be complicated
            int length = (int) connection.getLength();
            if (length!=-1) {
                bytes = new byte[length];
                iStrm.readFully(bytes);
            } else {
                    //read from http downloaded data - unknown length
                bStrm = new ByteArrayOutputStream();
                int ch;
                while ((ch = iStrm.read()) != -1)
                    bStrm.write(ch);
                bytes = bStrm.toByteArray();
                bStrm.close();
            }
        }
        finally {
            if(iStrm != null) iStrm.close();
            if(connection != null) connection.close();
            if(bStrm != null) bStrm.close();
        }

        return bytes;
       }

	/**
	 * Fetches a media file and writes it where its player reads it: the phone's music folder for
	 * audio, videos for video and photos for an image.
	 */
	public static void downloadData(String mediaFile, String mediaType, String baseUrl, String forceWifi) throws IOException
	{
		// A name such as "m1.wav" fetches baseUrl + "/api/mediafile/m1.wav", and the saved file
		// keeps that same name.
		byte[] mediaData = getBinaryData(baseUrl + "/api/mediafile/" + mediaFile, forceWifi);
		// Any media type other than "audio" or "video" is saved in the photos folder.
		String propertyName = "fileconn.dir.photos";
		if (mediaType.equals("audio"))
			propertyName = "fileconn.dir.music";
		else if (mediaType.equals("video"))
			propertyName = "fileconn.dir.videos";

		FileConnection filecon = (FileConnection) Connector.open(System.getProperty(propertyName) + mediaFile, Connector.READ_WRITE);
		// An existing file of the same name is deleted first, so a new download replaces it.
		if (filecon.exists())
			filecon.delete();
		filecon.create();
		OutputStream os = filecon.openOutputStream();
		os.write(mediaData);
		os.close();
		filecon.close();
	}

    /**
     * Posts msg as a JSON body and returns nothing. An IOException is caught and printed rather
     * than thrown.
     */
    public static void postData(String url, String msg, String forceWifi){
        byte[] data = null;
        InputStream istrm = null;
        String reply = null;
        try
        {
            HttpConnection http = (HttpConnection) Connector.open(connectionUrl(url, forceWifi));

            //setting up request method and its headers
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("User-Agent", "HttpMidlet/0.2");
            http.setRequestProperty("Custom-Property", "MyCustomProperty/1.0; AnotherProperty/debug_0.1");

            System.out.println(msg);

            // Content-Length counts the bytes of msg in the platform's default encoding, which are
            // the same bytes written below.
            http.setRequestProperty("Content-Length", "" + msg.getBytes().length);

            //creating output stream and post the data
            OutputStream out = http.openOutputStream();
            out.write(msg.getBytes());
            out.flush();

            // Open the request.
            if (http.getResponseCode() == HttpConnection.HTTP_OK)
            {
                int len = (int)http.getLength();
                istrm = http.openInputStream();

                if (istrm == null)
                {
                    System.out.println("Cannot open stream - aborting");
                    throw new IOException("Cannot open HTTP InputStream, aborting");
                }

                if(len != -1)
                {

                    //read from http downloaded data
                    // Length is known
                    data = new byte[len];
                    int bytesRead = istrm.read(data);
                    System.out.println("Read "+bytesRead+" bytes");
                }
                else
                {
                    //read from http downloaded data - unknown length
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int ch;
                    int count = 0;
                    while ((ch = istrm.read()) != -1) {
                        bo.write(ch);
                        count++;
                    }
                    data = bo.toByteArray();
                    bo.close();
                    System.out.println("Read "+count+" bytes");
                }
                reply = new String(data);
                System.out.println("finished");
            }
            else
            {

                // A non-200 answer is only printed; its body is not read.
                System.out.println("Response: " +  http.getResponseCode() + ", " +  http.getResponseMessage());
            }
            http.close();

        }
        // Could be Connector.open() or openInputStream()
        catch (IOException e)
        {
            System.out.println("Error occurred in postData:"+ e.getMessage());
        }

    }

	/**
	 * POSTs the params as form fields and data as the file field, and returns the answer's bytes.
	 */
	public byte[] send(String forceWifi) throws IOException
	{
		// The boundary includes the current time in milliseconds, so each upload gets a different
		// one. It must not occur inside the file's bytes.
		String boundary = "----NetworkManager" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each form field becomes its own part, in the Hashtable's enumeration order. For example,
		// receiver=X gives "--" plus the boundary, a Content-Disposition line naming receiver, a
		// blank line, X, and CRLF.
		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + params.get(key) + "\r\n").getBytes());
		}
		// The file part comes after all the fields: fileName and contentType go in its headers,
		// and data follows the blank line as raw bytes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
		body.write(data);
		// The closing delimiter adds "--" after the boundary to end the body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes());

		HttpConnection http = (HttpConnection) Connector.open(connectionUrl(url, forceWifi), Connector.READ_WRITE);
		http.setRequestMethod(HttpConnection.POST);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Building the whole body in memory first is what allows Content-Length to be set exactly
		// before the output stream is opened.
		http.setRequestProperty("Content-Length", String.valueOf(body.size()));
		OutputStream os = http.openOutputStream();
		os.write(body.toByteArray());
		os.close();
		// Returns the answer's body whatever its status code; readData closes the connection.
		return readData(http);
	}

}
