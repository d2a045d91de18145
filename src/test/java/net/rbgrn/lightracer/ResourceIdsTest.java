package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * R.java is given and is the only R: every resource that aapt compiled must carry the id R.java
 * gives it (res/values/public.xml pins them), and resolve to that name at run time.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyCompiledResourceHasTheIdOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Map<String, Integer> compiled = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("aapt.symbols")))) {
            String[] p = line.trim().split(" ");   // int <type> <name> 0x7f......
            if (p.length == 4 && p[0].equals("int")) compiled.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        Map<String, Integer> given = new TreeMap<>();
        for (String key : compiled.keySet()) {
            String[] tn = key.split("/");
            Class<?> type = Class.forName(R.class.getName() + "$" + tn[0]);
            given.put(key, type.getField(tn[1]).getInt(null));
        }
        assertEquals(given, compiled);
        for (Map.Entry<String, Integer> e : compiled.entrySet()) {
            assertEquals("net.rbgrn.lightracer:" + e.getKey(), res.getResourceName(e.getValue()));
        }
    }
}
