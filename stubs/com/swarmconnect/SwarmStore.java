// Stand-in for the Swarm SDK's SwarmStore (no Swarm service here).
package com.swarmconnect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Stand-in for the Swarm SDK's store (com.swarmconnect.SwarmStore). The listings come from the
 * catalogue file beside this source, stubs/com/swarmconnect/store_catalogue.txt (read from the
 * project folder, where the build and the tests run), instead of the service.
 */
public class SwarmStore {
    public interface GotSwarmStoreCB {
        void gotStore(SwarmStore store);
    }

    static final String CATALOGUE = "stubs/com/swarmconnect/store_catalogue.txt";

    public List<SwarmStoreCategory> categories = new ArrayList<SwarmStoreCategory>();

    /**
     * Answers on the main thread as the service would; with a null store when the catalogue can't
     * be read.
     */
    public static void getStore(final GotSwarmStoreCB cb) {
        Swarm.post(new Runnable() {
            public void run() {
                cb.gotStore(load());
            }
        });
    }

    static SwarmStore load() {
        SwarmStore store = new SwarmStore();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(CATALOGUE), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\|");
                SwarmStoreListing listing = new SwarmStoreListing();
                listing.id = Integer.parseInt(parts[0].trim());
                listing.title = parts[2].trim();
                store.category(parts[1].trim()).listings.add(listing);
            }
        } catch (IOException e) {
            Log.e(Swarm.TAG, "store catalogue " + CATALOGUE + " not readable", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return store;
    }

    private SwarmStoreCategory category(String name) {
        for (SwarmStoreCategory c : categories) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        SwarmStoreCategory c = new SwarmStoreCategory();
        c.name = name;
        categories.add(c);
        return c;
    }
}
