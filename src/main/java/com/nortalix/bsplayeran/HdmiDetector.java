/*
 * Reports whether HDMI output is connected by reading an integer state from one of two sysfs
 * switch files. A value above zero counts as connected.
 */
package com.nortalix.bsplayeran;

import java.io.File;
import java.util.Scanner;

public class HdmiDetector {

    public boolean isHdmiConnected() {
        File file1 = new File("/sys/devices/virtual/switch/hdmi/state");

        if (!file1.exists() || !file1.canRead()) {
            file1 = new File("/sys/class/switch/hdmi/state");
            if (!file1.exists() || !file1.canRead()) {
                return false;
            }
        }
        // Any read or parse failure gives false, such as a file that holds no integer.
        try {
            Scanner scanner = new Scanner(file1);
            int i = scanner.nextInt();
            scanner.close();
            if (i > 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
