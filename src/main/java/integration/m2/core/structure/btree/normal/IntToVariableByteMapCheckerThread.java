/*
 * Progress reporter for IntToVariableByteMapBenchmark. It waits one second, then each second reads
 * entrySize() and prints the growth since the last poll and the percent of totalInserts reached.
 * It stops at the target or when interrupted.
 */
package integration.m2.core.structure.btree.normal;

import m2.core.structure.IntToVariableByteMap;

class IntToVariableByteMapCheckerThread extends Thread {
    int entrySize = 0;
    int totalInserts = 0;
    IntToVariableByteMap repo;

    IntToVariableByteMapCheckerThread (IntToVariableByteMap repo, int totalInserts) {
        this.repo = repo;
        this.totalInserts = totalInserts;
    }

    public void run () {
        int curr = 0;
        try {
            Thread.sleep (1000);
            while (curr < totalInserts) {
                curr = repo.entrySize ();

                if (curr == totalInserts) {
                    break;
                }
                System.out.println ("inserts per second : "
                        + (curr - entrySize) + " \tcurrent Inserted Size = "
                        + curr + "\t(" + ((int)((float)curr/(float)(totalInserts/10000)))/100f + "%)");
                // Remembers this poll so the next line shows growth over one second.
                entrySize = curr;
                Thread.sleep (1000);
            }
        } catch (InterruptedException ie) {
            return;
        }
    }
}
