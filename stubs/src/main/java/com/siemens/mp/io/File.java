/*
 * Stand-in for Siemens' file API (com.siemens.mp.io.File), part of the phone's firmware: the
 * members that VoCo calls. The phone's drives 0: (phone memory) and 4: (memory card) are the
 * folders 0 and 4 under the folder that the system property phone.drives names (default: drives,
 * in the working folder). MicroEmulator loads this class as it loads the MIDlet's own (it rewrites
 * their System.getProperty(String) and has no two-argument form).
 */
package com.siemens.mp.io;

import java.util.Arrays;

public class File {
  /** The names in a folder, or null for an empty or missing one. */
  public static String[] list(String path) {
    String[] names = local(path).list();
    if (names == null || names.length == 0) return null;
    Arrays.sort(names);
    return names;
  }

  public static boolean isDirectory(String path) {
    return local(path).isDirectory();
  }

  /** Free bytes on the phone's memory, drive 0:. */
  public static long spaceAvailable() {
    return local("0:").getUsableSpace();
  }

  private static java.io.File local(String path) {
    String drives = System.getProperty("phone.drives");
    return new java.io.File(drives == null ? "drives" : drives, path.replaceFirst(":", ""));
  }
}
