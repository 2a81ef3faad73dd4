/*
 * Picks a native library variant for the running CPU and copies that library into the app's
 * private nlibs folder. Whether it is installed is tracked in static fields that every caller
 * shares. detectCpu fills the CPU fields from BPlayerEngine.getCpuFamily, and every path is built
 * from libSuffix, so detectCpu must run before getLibPath, deleteLib or install. init does that
 * and then marks the library installed if its file already exists. install copies from a file path
 * or a stream, has BPlayerEngine.varUtils check the copy, and removes the file if any step fails.
 */
package com.nortalix.bsplayeran;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CodecChecker
{
	public static boolean installed = false;	
	public static int loadStatus;
    public static int cpuFamily;
	/**
	 * Stays -1 until detectCpu sees one of the four handled CPU codes; any other code leaves this
	 * and the other CPU fields unchanged.
	 */
	public static int optLevel = -1;
	/**
	 * Empty until detectCpu matches a CPU, in which case paths end in libffmpeg_c with nothing
	 * after it.
	 */
	public static String libSuffix = "";
    public static int cpuCount = 1;
    /**
     * Set by init only when the file exists, or by a successful install; it is null after a failed
     * install or when init finds no file.
     */
    public static String installedLibPath;
    public static String cpuLibPackage = "";
    public static String cpuDescription = "";
    public static String cpuName = "";
	
	/**
	 * The four cases match codes returned by BPlayerEngine.getCpuFamily; ARMv7 and AArch64 share
	 * optLevel 4.
	 */
	public static void detectCpu() {
        cpuFamily = BPlayerEngine.getCpuFamily();
        cpuCount = Runtime.getRuntime().availableProcessors();
        switch (cpuFamily) {
            case 5: // X86_64
                optLevel = 11;
                libSuffix = "x86_64_v20.so";
                cpuLibPackage = "com.nortalix.bsplayeran.cpu.x86_64";
                cpuDescription = "Intel x86_64 support";
                cpuName = "Intel x86_64";
                break;
            case 2: // X86
                optLevel = 10;
                libSuffix = "x86_v20.so";
                cpuLibPackage = "com.nortalix.bsplayeran.cpu.x86";
                cpuDescription = "Intel x86 support";
                cpuName = "Intel x86";
                break;
            case 1: // ARMv7
                optLevel = 4;
                libSuffix = "7_v20.so";
                cpuLibPackage = "com.nortalix.bsplayeran.cpu.armv7";
                cpuDescription = "ARMv7 VFP+NEON support";
                cpuName = "ARMv7";
                break;
            case 4: // AARCH64
                optLevel = 4;
                libSuffix = "8_v20.so";
                cpuLibPackage = "com.nortalix.bsplayeran.cpu.armv8";
                cpuDescription = "ARMv8 AArch64 support";
                cpuName = "AArch64";
                break;
        }
    }

    public static void init() {
        detectCpu();
        // Must follow detectCpu, since getLibPath builds the name from libSuffix.
        installed = new File(getLibPath()).exists();
        installedLibPath = installed ? getLibPath() : null;
    }

    /**
     * Copies in 1 KB chunks until read reports no more bytes, then closes both files.
     */
    private static void copyFile(File src, File dst) throws java.io.IOException {
        java.io.InputStream in = new java.io.FileInputStream(src);
        java.io.OutputStream out = new java.io.FileOutputStream(dst);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
	
	/**
	 * Unlike copyFile this leaves both streams open; the caller closes the output stream and owns
	 * the input.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

    /**
     * Same path install writes to, e.g. dataDir + "/nlibs/libffmpeg_c7_v20.so" on ARMv7.
     */
    public static String getLibPath() {
        Context c = BPApplication.getAppContext();
        String dir = c.getApplicationInfo().dataDir + "/nlibs";
        String libPath = dir + "/libffmpeg_c" + libSuffix;
        return libPath;
    }

    /**
     * Deletes only the file for the current suffix; files for other CPU variants in the folder
     * stay.
     */
    public static void deleteLib() {
        Context c = BPApplication.getAppContext();
        String dir = c.getApplicationInfo().dataDir + "/nlibs";
        String libPath = dir + "/libffmpeg_c" + libSuffix;
        File f = new File(libPath);
        if (f.exists()) f.delete();
    }
		
	/**
	 * When libIs is null the library is copied from the file at libPath; otherwise it is read from
	 * libIs and libPath is ignored.
	 */
	public static boolean install(Context c, String libPath, InputStream libIs) {
		String dir = c.getApplicationInfo().dataDir + "/nlibs";
        File d = new File(dir);
        // mkdir creates one level only, directly under dataDir.
        if (!d.exists()) d.mkdir();
		installedLibPath = dir + "/libffmpeg_c" + libSuffix;
		boolean ret = true;
        File lf = new File(installedLibPath);
        // Any earlier file is removed before copying, so the target holds only the new bytes.
        if (lf.exists()) lf.delete();
        if (libIs == null) {
            try {
                File lf0 = new File(libPath);
                copyFile(lf0, lf);
            } catch (IOException e) {
                ret = false;
            }
        } else {
            try {
                FileOutputStream nlibStream = new FileOutputStream(installedLibPath);
                copyStream(libIs, nlibStream);
                nlibStream.close();
            } catch (Exception e) {
                ret = false;
            }
        }
		if (ret) {
            // The copy succeeded; the file counts as installed only if varUtils returns exactly 1.
            int res = BPlayerEngine.varUtils(installedLibPath, 0);
            ret = res == 1;
        }
		if (ret) {			
			installed = true;
		} else {
			// On any failure the state is reset and the partial file deleted, so a later init will
			// not find it and report it installed.
			installed = false;
			installedLibPath = null;
            if (lf.exists()) lf.delete();
		}
		return ret;	
	
	}

}
