// Stand-in for the Windows event log, which these machines do not have. The
// log is the file named by the system property eventlog.file: one event a
// line, the event id and then its strings, tab-separated, oldest first.
// Without the property the log is empty.
package com.sun.jna.platform.win32;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Advapi32Util {

    public static class EventLogRecord {
        private final int eventId;
        private final String[] strings;

        EventLogRecord(String line) {
            String[] fields = line.split("\t", -1);
            eventId = Integer.parseInt(fields[0].trim());
            strings = Arrays.copyOfRange(fields, 1, fields.length);
        }

        public int getEventId() {
            return eventId;
        }

        public String[] getStrings() {
            return strings;
        }
    }

    public static class EventLogIterator {
        // Flag 8 reads the log backwards, newest events first.
        private static final int BACKWARDS_READ = 8;
        private Iterator<EventLogRecord> records;

        public EventLogIterator(String server, String source, int flags) {
            List<EventLogRecord> list = new ArrayList<>();
            String file = System.getProperty("eventlog.file");
            if (file != null) {
                try {
                    for (String line : Files.readAllLines(Path.of(file))) {
                        if (!line.isBlank()) {
                            list.add(new EventLogRecord(line));
                        }
                    }
                } catch (Exception e) {
                    throw new Win32Exception("cannot read event log " + file + ": " + e);
                }
            }
            if ((flags & BACKWARDS_READ) != 0) {
                Collections.reverse(list);
            }
            records = list.iterator();
        }

        public boolean hasNext() {
            return records.hasNext();
        }

        public EventLogRecord next() {
            return records.next();
        }

        // The records are read whole when the iterator is made, so closing
        // the log only ends the iteration.
        public void close() {
            records = Collections.emptyIterator();
        }
    }
}
