package com.jt18565.aAdv.util.system;

public class AndroidSystem {
    public static boolean isAVD () { //AVD: Android Virtual Device for emulator
        // True only when both the hardware string and the model string match.
        return android.os.Build.HARDWARE.contains("goldfish") && android.os.Build.MODEL.contains("sdk");
    }
}
