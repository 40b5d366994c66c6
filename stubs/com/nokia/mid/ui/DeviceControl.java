// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
// device: this plain stand-in does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
  }
}
