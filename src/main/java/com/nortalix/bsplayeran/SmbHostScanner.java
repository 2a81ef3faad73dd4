/*
 * Scans IPv4 subnets for hosts accepting TCP connections on port 445, the SMB port, and reports
 * each responder and the end of the scan to an Android Handler as message 900. A feeder thread
 * expands each subnet into its addresses and submits one SmbPortProbe per address to a 10-thread
 * pool, waiting while more than six are pending. Probes count themselves down under the scanner's
 * lock and post the completion message when the count reaches zero. start2 and stop manage a
 * single static instance; shutdown stops the feeding, silences pending probes and drains the pool
 * on a background thread.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class SmbHostScanner {
	private ExecutorService executor = null;
	private volatile boolean running;
	private ArrayList<String> hosts;
	/**
	 * totalHosts is reset to each subnet's address count and decremented by every finished probe.
	 * pendingCount tracks probes that were submitted but have not finished, and it drives the
	 * throttle.
	 */
	private volatile long totalHosts;
	private volatile long pendingCount;
	private boolean stopped = false;
	private static SmbHostScanner instance = null;
	
	final class SmbPortProbe implements Runnable {
    	private String address;		
		private Handler handler;
    	
		
    	SmbPortProbe(Handler inhandler, String inaddress) {
    		address = inaddress;
    		handler = inhandler;
    	}
    	

		public void run() {
			Socket st = null;
			boolean f_alive = false;
			try {
			 st = new Socket();
			 // Both the connect and read timeouts are 1 second, so a probe of a silent address
			 // takes about a second.
			 st.setSoTimeout(1000);
			 st.connect(new InetSocketAddress(address, 445), 1000);
			} catch (IOException e) { ; }
										
			if (st != null && st.isConnected()) {
				f_alive = true;
				try { st.close(); } catch (IOException e) { ; }
			} else f_alive = false;
			
			String hname = "";
			int port445 = 0;
			if (f_alive == true) {
				byte[] _ip = new byte[] { 0,0,0,0 };
				String newIpArry[] = address.split("[.]");
				for (int i = 0; i < newIpArry.length; i++) 
					_ip[i] = new Integer(newIpArry[i]).byteValue();
				
				try {
					// Reverse lookup; getHostName returns the dotted address itself when no name
					// is found.
					hname = InetAddress.getByAddress(_ip).getHostName();
					port445 = 1;
				} catch (UnknownHostException e) {;}
			}
							
			// Once shutdown clears running, finished probes post nothing. A found host is posted
			// with arg1 1, arg2 1 when the lookup ran, and obj holding [address, name].
			if (f_alive == true && running == true) {
				if (port445 == 0) hname = address;
				List<String> addrl = new ArrayList<String>();
				addrl.add(address);
				addrl.add(hname);
				Message m = handler.obtainMessage(900);
				m.arg1 = f_alive ? 1 : 0;
				m.arg2 = port445;
				m.obj = addrl;
				handler.sendMessage(m);
			}
			
			synchronized (SmbHostScanner.this) {
              pendingCount--;  
              totalHosts--;
              // arg1 100 marks the scan as finished; it is sent when the count reaches zero while
              // the scan is still running.
              if (totalHosts <= 0 && running == true) {
              	  Message m = handler.obtainMessage(900);    
            	  m.arg1 = 100;
            	  handler.sendMessage(m);
            	  
              }
			}
			
		}

    	
    }
    	    
    
    static public String ipToString(long addr) {
        StringBuilder buf = new StringBuilder(15);
        long quotient = addr;

        for (int i = 0; i < 4; i++) {
            buf.append(Long.toString(quotient & 0xff));

            if (i < 3) {
                buf.append('.');
            }

            quotient = quotient >> 8;
        }

        return buf.toString();
    }    
    
	
	
	/**
	 * Stores a new scanner, which starts scanning at once from its constructor. stop shuts down
	 * whichever scanner is stored and returns false when there is none.
	 */
	public static synchronized void start2(Handler handl, ArrayList<String> hsts) {
		instance = new SmbHostScanner(handl, hsts);
	}
	
	public static synchronized boolean stop() {		
		if (instance == null) return false;
		instance.shutdown();		
		instance = null;
		return true;
	}
	
	SmbHostScanner(Handler h, ArrayList<String> hsts) {
		scan(h, hsts); 
	}
	
	private void scan(final Handler handler, final ArrayList<String> hsts) {
		running = true;
		hosts = hsts;
		executor = Executors.newFixedThreadPool(10);				
		pendingCount = 0;
		stopped = false;
		
		new Thread(new Runnable() {
            public void run() {					
            	final int mxops = 6;	            
				for (String host : hosts) {
					// host is a CIDR string, and SubnetUtils lists its usable addresses, e.g. 254
					// for a /24.
					org.apache.commons.net.util.SubnetUtils subnetutils = new org.apache.commons.net.util.SubnetUtils(host);					
					String[] addresses = subnetutils.getInfo().getAllAddresses();
					totalHosts = addresses.length;
					for (String address : addresses) {
	        			try {
	        				// The count is raised only after execute, so up to seven probes can be
	        				// pending before the feeder sleeps in 100 ms steps.
	        				while (pendingCount > mxops) {
	        					Thread.sleep(100);
	        				}
	        			}
	        			catch (InterruptedException ie) { return; }      			        			        		
	        			// After shutdown, each subnet's loop stops here, and a submit rejected by
	        			// the shut-down pool ends the feeder.
	        			if (stopped) break;
	        			
						SmbPortProbe sc = new SmbPortProbe(handler, address);
	        			try {
	        				executor.execute(sc);	
	        			} catch (RejectedExecutionException e_ree) { 
	        				return;
	        			}
	        			
	        			synchronized (SmbHostScanner.this) {
	        				pendingCount++;
	        			}
	        			
					}
				}
            }
		}).start();
	}	
	
	public void shutdown() {		
		if (executor == null) return;		
		stopped = true;
		running = false;
		executor.shutdown();

		new Thread(new Runnable() {
            public void run() {			
            	
            	try {
            		// Running probes get up to 60 seconds; after that they are interrupted and
            		// given up to 60 seconds more.
            		if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
            			executor.shutdownNow(); 
            			executor.awaitTermination(60, TimeUnit.SECONDS);
            		}
            	} catch (InterruptedException e) {
            		executor.shutdownNow();            		
            		Thread.currentThread().interrupt();
            	}
            	executor = null;
            	
            }
		}).start();

	}		
	
}
