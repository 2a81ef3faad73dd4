package com.nortalix.bsplayeran;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class UrlTextReader {
	
	private String url;
	
	public UrlTextReader(String _url) {
		url = _url;
	}
	
	/**
	 * Stops reading once 8192 characters are reached; any I/O error returns what was read so far,
	 * possibly "".
	 */
	public String fetchContent() {
		String plainContent = "";
		try {
		 URL u = new URL(url);
		 BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()));
		 String str;
		 while ((str = in.readLine()) != null) {
			 if ((plainContent.length()) >= 8192) break;
			 plainContent += str + "\n";
	     }
		 in.close();
		} catch (IOException e) {;}
		return plainContent;				
	}
	
}
