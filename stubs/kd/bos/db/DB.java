// Stand-in for the host platform API (kd.bos): id generation.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    public static long genLongId(String table) {
        return NEXT.incrementAndGet();
    }
}
