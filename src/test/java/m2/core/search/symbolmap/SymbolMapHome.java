package m2.core.search.symbolmap;

import java.io.File;

/**
 * Test support: builds the four symbol maps of home/resources/symbol with SymbolMapFileMaker into
 * a home under the given folder and points m2s.home at it. Returns the previous m2s.home, to be
 * put back with restore.
 */
public class SymbolMapHome {

    public static final String[] MAPS = {"engMap", "hanjaMap", "spCharMap", "chinaMap"};

    public static String install(File home) throws Exception {
        File dir = new File(home, "resources/symbol");
        dir.mkdirs();
        for (String map : MAPS) {
            SymbolMapFileMaker.main(new String[] {
                new File("home/resources/symbol/" + map + ".txt").getPath(),
                new File(dir, map + ".dcd").getPath()});
        }
        String old = System.getProperty("m2s.home");
        System.setProperty("m2s.home", home.getPath());
        return old;
    }

    public static void restore(String old) {
        if (old == null) System.clearProperty("m2s.home");
        else System.setProperty("m2s.home", old);
    }
}
