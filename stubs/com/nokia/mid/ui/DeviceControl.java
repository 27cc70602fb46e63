/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The emulator
 * has no backlight, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int light, int level)
	{
	}
}
