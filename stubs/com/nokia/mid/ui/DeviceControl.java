package com.nokia.mid.ui;

/**
 * Stand-in for the device's Nokia UI API (not the real library): there are no lights or
 * vibrator here, so each call prints one line to standard output instead.
 */
public class DeviceControl {

  private DeviceControl() {
  }

  public static void setLights(int num, int level) {
    System.out.println("DeviceControl: lights " + num + " -> " + level);
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
  }

  public static void stopVibra() {
    System.out.println("DeviceControl: vibra stop");
  }
}
