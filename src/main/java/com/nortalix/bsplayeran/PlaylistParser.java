/*
 * Turns an M3U or PLS playlist, local or on an SMB share, into MediaItem entries with display
 * names and durations in milliseconds. parseM3u reads line by line and hands the whole path to
 * parsePls when it meets a "[playlist]" line; parsePls reads the file as an INI file. Relative
 * entries are resolved against the playlist's folder, or against the folder named in a sibling
 * ".url" file when one exists. Read errors are swallowed, so callers get whatever entries were
 * parsed so far, possibly an empty list.
 */
package com.nortalix.bsplayeran;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PlaylistParser {


	
	static public List<MediaItem> parseM3u(String path) {
		boolean f_smb = path.startsWith("smb://");
		
		List<MediaItem> retarr = new ArrayList<MediaItem>();
		// A sibling file with the same name and a ".url" extension holds a location on its first
		// line. That location names the working folder and also the item returned for HLS
		// playlists.
		File test_ff = new File(BSPMisc.replaceExtension(path, ".url"));
		String wp = "";
		String fpath = path;
		// check if .url file exists, if so, use the path in there to resolve relative paths
		if (test_ff.exists() == true && test_ff.isFile() == true && test_ff.canRead()) {
		  try {
		   BufferedReader brin = new BufferedReader(new FileReader(test_ff));
		   fpath = brin.readLine();
		   brin.close();
		   wp = BSPMisc.getParentPath(fpath) + "/";
		  } catch (Exception ex) { ; }		 
		} else {		
		 String workingdir = BSPMisc.getParentPath(path);
		 wp = workingdir + "/";
		}
		
		boolean satfound = false;
		try {
      	
		 BufferedReader reader = null;
		 if (f_smb == true) {
			 jcifs.smb.SmbFileInputStream smbIn = new jcifs.smb.SmbFileInputStream(path);
			 reader = new BufferedReader(new InputStreamReader(smbIn));			 
		 } else reader = new BufferedReader(new FileReader(path));
		 
		 try {
         String line = "";
         String inf_rdn = "";
         String inf_file = "";
         int inf_dur = 0;
         while((line = reader.readLine()) != null) {
        	 // Lines longer than 8192 characters are skipped rather than parsed.
        	 if (line.length() > 8192) continue;
        	 if (line.equals("[playlist]")) { satfound = true; break; }
        	 if (line.contains("#EXTM3U") == true) continue;
        	 // An HLS marker means a stream playlist: one item for fpath itself is returned. It is
        	 // named by the last #EXTINF title or file seen, or is empty if none was seen.
        	 if (line.startsWith("#EXT-X-TARGETDURATION") == true || line.startsWith("#EXT-X-STREAM-INF") == true) {
        		 java.util.Date date= new java.util.Date();
        		 Timestamp ts = new Timestamp(date.getTime());    		 
        		 if (inf_rdn.length() <= 0) inf_rdn = inf_file;
             	 MediaItem mi = new MediaItem(fpath, false, ts.getTime(), 0);             	 
             	 mi.setDuration(0);             	 
                 mi.setDisplayName(inf_rdn);
                 mi.setRank(1000);
                 retarr.add(mi);
                 break;
            	}
        	 int pos_inf = 0;
        	 pos_inf = line.indexOf("#EXTINF:");
        	 if (pos_inf >= 0) {
        		// Example: "#EXTINF:215,Song" gives length 215 and title "Song". Without a comma
        		// the length stays 0 and the title keeps its earlier value. A non-numeric length
        		// also stays 0.
        		String inf_part = line.substring(pos_inf + 8);
        		int inf_len = 0;
        		int cpos = inf_part.indexOf(",");
        		if (cpos > 0) {
        			String len_str = inf_part.substring(0, cpos);
        			try {
        			 inf_len = Integer.parseInt(len_str);
        			}
        			catch (NumberFormatException e) { ; }
        		}
        		if (cpos >= 0) {
        		 inf_rdn = inf_part.substring(cpos + 1);
        		}
        		
                // The entry's file is the line after #EXTINF; at end of file the pending title is
                // dropped and the loop ends.
                inf_file = reader.readLine();
                if (inf_file == null) continue;
                inf_dur = inf_len;
        	 } else if (line.startsWith("#EXT") == true) continue;
        	 else {
        		// A bare line is a file with no title and no duration.
        		inf_file = line;
        		inf_dur = 0;
        		inf_rdn = "";
        	 }
             java.util.Date date= new java.util.Date();
             Timestamp ts = new Timestamp(date.getTime());
             MediaItem mi;
             // Entries containing "://" are kept as URLs and are named by the URL when untitled.
             // Other entries get wp prefixed unless they start with "/", e.g. "a.mp3" becomes wp +
             // "a.mp3".
             if (inf_file.contains("://")) {
            	 if (inf_rdn.length() <= 0) inf_rdn = inf_file;
            	 mi = new MediaItem(inf_file, false, ts.getTime(), 0);
             } else {
            	 mi = new MediaItem((inf_file.startsWith("/") ? "" : wp) + inf_file, false, ts.getTime(), 0);
             }
             // Seconds to milliseconds: 215 gives 215000.
             mi.setDuration(inf_dur*1000);
             mi.setDisplayName(inf_rdn);
             retarr.add(mi);                                                                            
         }
		 }
		 finally {
			reader.close();
		 }
        	
		} catch (IOException e1) {

		}
		
		if (satfound == true) {
			// The PLS reader reopens the file from the start, so items collected before
			// "[playlist]" are discarded.
			return parsePls(path);			
		}
		
		return retarr;			
	}	
	
	
	
	
	
	
	
	
	/**
	 * Reads a PLS file with ini4j, with section and key names lower-cased so that
	 * "NumberOfEntries" and "File1" match the lower-case lookups below.
	 */
	static public List<MediaItem> parsePls(String path) {
		boolean f_smb = path.startsWith("smb://");
		
		List<MediaItem> retarr = new ArrayList<MediaItem>();
		String workingdir = BSPMisc.getParentPath(path);
		String wp = workingdir + "/";
		 
		BufferedReader reader = null;
		
		boolean f_err = false;
		try {
		 if (f_smb == true) {
			 jcifs.smb.SmbFileInputStream smbIn = new jcifs.smb.SmbFileInputStream(path);
			 reader = new BufferedReader(new InputStreamReader(smbIn));			 
		 } else reader = new BufferedReader(new FileReader(path));
		}
		 catch (IOException e) { f_err = true; }
		
		if (f_err == false) {
		
		 org.ini4j.Ini ini = null;
		 
	     try {
	    	 ini = new org.ini4j.Ini();
	         org.ini4j.Config conf = ini.getConfig();
	         if (conf != null) { conf.setLowerCaseOption(true); conf.setLowerCaseSection(true); }
	         ini.load(reader);
	     } catch (IOException e) { f_err = true; }
		
		 if (f_err == false) {
		
	      int plsze = ini.get("playlist", "numberofentries", int.class);
	      // Counts outside 1..9999 give an empty list. Otherwise file1..fileN are read in order,
	      // and reading stops at the first missing fileN.
	      if (plsze > 0 && plsze < 10000) {
		     for (int i = 1; i <= plsze; i++) {
		    	 String fn = ini.get("playlist", "file" + i);		    	 
		    	 if (fn == null) break;
		    	 String pps = ini.get("playlist", "title" + i);
		    	 if (pps == null) pps = "";
		    	 
		    	 int pll = 0;
		    	 try {
		    		 // A lengthN that cannot be read as an int leaves 0. Negative lengths also
		    		 // give duration 0, e.g. length1=-1 gives 0 while length1=245 gives 245000 ms.
		    		 pll = ini.get("playlist", "length" + i, int.class);
		    	 } catch (Exception e) { ; }
		    	 
		    	 java.util.Date date= new java.util.Date();
	             Timestamp ts = new Timestamp(date.getTime());
	             
	             MediaItem mi;
	             if (fn.contains("://")) {
	            	 if (pps.length() <= 0) pps = fn;
	            	 mi = new MediaItem(fn, false, ts.getTime(), 0);
	             } else {
		    	 	mi = new MediaItem((fn.startsWith("/") ? "" : wp) + fn, false, ts.getTime(), 0);
	             }
		    	 
		    	 mi.setDuration(pll > 0 ? pll * 1000 : 0);
		    	 mi.setDisplayName(pps);
		     
		    	 retarr.add(mi);
		     }
	       }
		 }
		}
		
		if (reader != null) {
	        try {
	            reader.close();
	        } catch (IOException e) { ; }
        }
		
		return retarr;
	}
	
	
	
	
}
