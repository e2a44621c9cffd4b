package calrobex.block;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The (address, user) pairs that the logon monitors found, held in memory.
 */
public class BlockList {

    private static final BlockList instance = new BlockList();

    private final Set<String> entries = ConcurrentHashMap.newKeySet();

    public static BlockList getInstance() {
        return instance;
    }

    public boolean contains(String ip, String user) {
        return entries.contains(ip + "\t" + user);
    }

    public void add(String ip, String user) {
        entries.add(ip + "\t" + user);
    }
}
