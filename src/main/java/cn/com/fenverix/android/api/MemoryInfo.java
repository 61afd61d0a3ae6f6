package cn.com.fenverix.android.api;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Snapshot of system memory read from /proc/meminfo. One shared instance is overwritten on every
 * read.
 */
public class MemoryInfo {

  public float usedRate;
  
  public float freeRate;
  
  public float usedMB;
  
  public float totalMB;
  
  public float availableMB;
  
  private static MemoryInfo instance;
  
  //MemTotal:          61520 kB
  //MemFree:            9696 kB
      //Buffers:             288 kB
      //Cached:            24780 kB
      //SwapCached:            0 kB
      //Active:            12908 kB
      //Inactive:          14256 kB
      //Active(anon):       6708 kB
      //Inactive(anon):       24 kB
      //Active(file):       6200 kB
      //Inactive(file):     14232 kB
      //Unevictable:           0 kB
      //Mlocked:               0 kB
      //SwapTotal:             0 kB
      //SwapFree:              0 kB
      //Dirty:                20 kB
      //Writeback:             0 kB
      //AnonPages:          6700 kB
      //Mapped:             4236 kB
      //Shmem:                48 kB
      //Slab:               3856 kB
      //SReclaimable:       1692 kB
      //SUnreclaim:         2164 kB
      //KernelStack:         216 kB
      //PageTables:          900 kB
      //NFS_Unstable:          0 kB
      //Bounce:                0 kB
      //WritebackTmp:          0 kB
      //CommitLimit:       30760 kB
      //Committed_AS:     137696 kB
      //VmallocTotal:     270336 kB
      //VmallocUsed:        1776 kB
      //VmallocChunk:     262484 kB
  private MemoryInfo() {
    // nothing to do
  }
  
  /**
   * Re-reads the file on each call and returns the shared instance. If reading or parsing fails,
   * the fields keep their previous values, or stay zero on the first call.
   */
  public static final MemoryInfo readMemoryInfo() {
    if (instance == null) {
      instance = new MemoryInfo();
    }
    try {
      //load the file
            BufferedReader bufReader = new BufferedReader(new FileReader("/proc/meminfo"));
     
                String line = bufReader.readLine();
                int total = 0;
                int free = 0;
                int buffers = 0;
                int cached = 0;
                
                // buffers and cached count as available memory
                while(line != null) {
                  String[] datas = null;
                  if (line.startsWith("MemTotal:")) {
                    // Splitting "MemTotal:   61520 kB" on runs of spaces gives ["MemTotal:",
                    // "61520", "kB"], so index 1 is the number in kB.
                    datas = line.split("[ ]+", 3);
                    total = Integer.parseInt(datas[1]);
                  }
                  if (line.startsWith("MemFree:")) {
                    datas = line.split("[ ]+", 3);
                    free = Integer.parseInt(datas[1]);
                  }
                  if (line.startsWith("Buffers:")) {
                    datas = line.split("[ ]+", 3);
                    buffers = Integer.parseInt(datas[1]);
                  }
                  // The check is on the "Cached:" prefix, so "SwapCached:" lines do not match.
                  if (line.startsWith("Cached:")) {
                    datas = line.split("[ ]+", 3);
                    cached = Integer.parseInt(datas[1]);
                  }
                  line = bufReader.readLine();
                }
                instance.totalMB = total / 1024f;
                // Free, buffers and cached together count as available. With the sample above:
                // (9696 + 288 + 24780) / 1024 ≈ 33.9 MB out of 61520 / 1024 ≈ 60.1 MB total.
                instance.availableMB = (free + buffers + cached) / 1024f;
                instance.usedMB = instance.totalMB - instance.availableMB;
                // If MemTotal was never found, total is 0 and the float division gives NaN or
                // Infinity rather than throwing.
                instance.freeRate = instance.availableMB / instance.totalMB;
                instance.usedRate = 1 - instance.freeRate;
               
                bufReader.close();
    } catch (Exception e) {
      // nothing to do
    }
                return instance;
  }
}
