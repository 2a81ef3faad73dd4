/*
 * Builds a static list of readable storage directories and matching display labels when the class
 * loads. init collects candidates from /proc/mounts, /system/etc/vold.fstab and the folders under
 * /storage. It keeps only the mount points that vold.fstab also lists, adds the /storage folders,
 * drops unreadable ones and merges paths with the same canonical form. buildLabels then fills
 * paths and labels in parallel and sets count to their common length. The working lists are
 * emptied along the way, so init can run again.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Scanner;

public class StorageVolumes
{
	//paths:  mount points
	public static String[] labels;
	public static String[] paths;
	private static ArrayList<String> mountPoints = new ArrayList<String>();
	private static ArrayList<String> fstabPaths = new ArrayList<String>();
	private static ArrayList<String> storagePaths = new ArrayList<String>();
	public static int count = 0;
	static {
		init();
	}
	public static void init()
	{
		readProcMounts();
		readVoldFstab();		
		scanStorageDir();
		filterMountPoints();
		mergeAndCanonicalize();
		buildLabels();
	}
	
	public static String pathForLabel(String label)
	{
		// labels and paths share indices. An unknown label falls back to the root "/".
		for (int i = 0; i < StorageVolumes.labels.length; i++)
			if (StorageVolumes.labels[i].equals(label))
				return StorageVolumes.paths[i];
		return "/";
	}
	
	private static void readProcMounts()
	{
		//add default one (/mnt/sdcard)
		mountPoints.add("/mnt/sdcard");
		try {
			Scanner sc = new Scanner(new File("/proc/mounts"));
			while (sc.hasNext()) {
				String mount = sc.nextLine();
				// Only vold block devices count. The second space-separated field of a mounts line
				// is the mount point, and /mnt/sdcard is not added twice.
				if (mount.startsWith("/dev/block/vold/")) {
					String[] parts = mount.split(" ");
					mount = parts[1];
					if (!mount.equals("/mnt/sdcard"))		
						mountPoints.add(mount);
				}
			}
			sc.close();
		} catch (Exception e) { }
	}
	
	private static void readVoldFstab()
	{
		//add /mnt/sdcard as default external storage
		fstabPaths.add("/mnt/sdcard");	
		try {
			Scanner sc = new Scanner(new File("/system/etc/vold.fstab"));		
			while (sc.hasNext()) {
				String fstab = sc.nextLine();
				if (fstab.startsWith("dev_mount")) {
					String[] parts = fstab.split(" ");
					// The third field of a dev_mount line is the mount path.
					String path = parts[2];
					//fix mount points such as this: /mnt/sdcard/external_sd:auto
					if (path.contains(":"))
						path = path.substring(0, path.indexOf(":"));
					if (!path.equals("/mnt/sdcard"))
						fstabPaths.add(path);					
				}
			}
			sc.close();
		} catch (Exception e) { }
	}
	
	private static void scanStorageDir()
	{
		File f = new File("/storage");
		if (!f.exists() || !f.isDirectory() || !f.canRead()) return;
		File[] files = f.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File dir)
			{
				return dir.exists() && dir.isDirectory() && dir.canRead();
			}
		});
		if (files.length == 0) return;
		for (File dir : files)
			storagePaths.add(dir.getAbsolutePath());
		// The /storage/emulated folder itself is dropped from the scanned list.
		final String SDCARD_0 = "/storage/emulated";
		int idx = storagePaths.indexOf(SDCARD_0);
		if (idx >= 0 && idx < storagePaths.size())
			storagePaths.remove(idx);
	}
	
	//removes mount points that are not in the fstabPaths
	private static void filterMountPoints()
	{
		for (int i = 0; i < mountPoints.size(); i++) {
			String str = mountPoints.get(i);
			// /mnt/sdcard is added to both lists, so it always passes this filter. i steps back
			// after a removal so the next element is not skipped.
			if (!fstabPaths.contains(str)) {
				mountPoints.remove(i);
				i--;
			}
		}
		fstabPaths.clear();
	}
	
	private static void mergeAndCanonicalize()
	{
		mountPoints.addAll(storagePaths);
		storagePaths.clear();
		ArrayList<String> temp = new ArrayList<String>();
		for (int i = 0; i < mountPoints.size(); i++) {
			String str = mountPoints.get(i);
			File f = new File(str);
			// Missing or unreadable entries are removed, with i stepped back. A path whose
			// canonical form cannot be read becomes "/".
			if (f.exists() && f.isDirectory() && f.canRead()) {
				String canonicalPath = "";
				try {
					canonicalPath = f.getCanonicalPath();
				}
				catch (IOException e) {
					canonicalPath = "/";
				}
				temp.add(canonicalPath);
			} else {
				mountPoints.remove(i);
				i--;
			}
		}
		LinkedHashSet<String> noduplicates = new LinkedHashSet<String>();
		noduplicates.addAll(temp); //drops mount points that resolve to the same canonical path
		mountPoints.clear();
		mountPoints.addAll(noduplicates);
		temp.clear();
	}
	
	@SuppressLint("NewApi")
	private static void buildLabels()
	{
		ArrayList<String> labelsList = new ArrayList<String>();
		if (mountPoints.size() > 0) {
			Context context = BPApplication.getAppContext();
			labelsList.add(context.getString(R.string.s_dev_storage));
			if (mountPoints.size() > 1) {
				for (int i = 1; i < mountPoints.size(); i++) {
					// Volumes after the first are numbered from 1, e.g. three paths give the base
					// label, then base + " 1", then base + " 2".
					String sLabel = context.getString(R.string.s_dev_storage) + " " + (i + 0);
					labelsList.add(sLabel);					
				}
			}
		}
		labels = new String[labelsList.size()];
		labelsList.toArray(labels);
		paths = new String[mountPoints.size()];
		mountPoints.toArray(paths);
		count = Math.min(labels.length, paths.length);
		mountPoints.clear();
	}
}
