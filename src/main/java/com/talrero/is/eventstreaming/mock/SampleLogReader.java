/*
 * Reads a text log through a Scanner and turns each line into a byte-array event. Each event is
 * keyed by a code taken from the line and carries the whole line as its value. init opens the file
 * at construction, and each receive continues from where the scanner stopped. reset reopens the
 * file from its first line, and close releases the stream and scanner. lineCursor counts every
 * line consumed since the last init. It drives line skipping, event offsets and the batch limit.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.StreamingEvents;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class SampleLogReader {
    
    int requestSize = 0;
    int lineCursor = 0;
    long startingLineNumber;

    Scanner scanner;
    String logPath;
    
    FileInputStream inputStream;
   
    /**
     * Expects three space-separated fields: date, time and zone name.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    
    public SampleLogReader(String logPath, int requestSize, long startingLineNumber) {
        // Floors the batch size at 2, so a request size of 0 or 1 becomes 2.
        this.requestSize = Math.max(requestSize,2);
        this.logPath = logPath;
        this.startingLineNumber = startingLineNumber;
        init();
    }
    
    public void init() {
        lineCursor = 0;
        try {
             // On a missing file only the trace is printed, and inputStream keeps its earlier
             // value, which is null on the first open; that value is then handed to the Scanner
             // below.
             inputStream = new FileInputStream(logPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        scanner = new Scanner(inputStream, "UTF-8");
    }
    
    public void reset() {
        // Closing first releases the old handle, and init sets lineCursor back to 0 so skipping
        // starts over.
        close();
        init();
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (scanner != null) {
                scanner.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public StreamingEvents<byte[], byte[]> receive(Duration duration) {
        StreamingEventsImpl events = new StreamingEventsImpl();
        FileInputStream inputStream = null;
        // An exhausted file yields an empty, non-null batch with no partitions.
        if (!scanner.hasNextLine()) {
            return events;
        }
        try {
            // read one line at a time
            List<StreamingEvent<byte[], byte[]>> eventList = new ArrayList<StreamingEvent<byte[], byte[]>>(); 
            while (scanner.hasNextLine()) {
                lineCursor++;
                if (lineCursor < startingLineNumber) {
                    scanner.nextLine();
                    continue;
                }
                String line = scanner.nextLine();
                String[] result = splitLineToArray(line);
                String eventID = "" + lineCursor;
                String timestamp = result[0];
                String key = result[1];             
                String value = result[2];
                long timeStampMs = 0;
                // An empty or unparseable timestamp leaves 0.
                if (timestamp != null && !timestamp.isEmpty()) {
                    try {
                        Date date = sdf.parse(timestamp);
                        timeStampMs = date.getTime();
                    } catch (Exception e) {
                    }
                }
                // A line with fewer than six tokens has an empty code, so it gets this fixed key.
                if (key==null || key.isEmpty()) {
                    key = "ImproperLogEntry";
                }
                // The offset is the 1-based line number in the file, and the topic is the log
                // path.
                StreamingEventImpl<byte[], byte[]> event = new StreamingEventImpl<byte[], byte[]>(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8), new EventIdImpl (logPath,0, lineCursor), timeStampMs);
                eventList.add(event);
                if (lineCursor >= requestSize) { 
                    break;
                }
            }
            // The batch is stored under partition 0 of the log path even when it is empty, for
            // example when every remaining line was skipped.
            events.addStreamingEventList(eventList, new TopicPartitionImpl(logPath,0));
            // Scanner does not throw on read failures; ioException reports the last one it
            // suppressed.
            if (scanner.ioException() != null) {
                System.out.println("Exception occurred scanning file: " + scanner.ioException().getMessage());
            }
            return events;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * A line with fewer than six space-separated tokens gets an empty timestamp and code.
     * Otherwise the first three tokens form the timestamp and the fourth is the code. The message
     * is always the whole untrimmed line. Because the split is on single spaces, doubled spaces
     * produce empty tokens that count toward the six. For example, "d t z ERR1 x y" gives ["d t
     * z", "ERR1", the full line].
     */
    static String[] splitLineToArray(String line) {
        String[] spaceDelimited = line.trim().split(" ");
        String timeStamp = "";
        String code = "";
        String codedelim = "";
        String msg = "";
    
        if (spaceDelimited.length < 6) {
            msg = line;
        } else {
            timeStamp = String.join(" ",spaceDelimited[0],spaceDelimited[1] ,spaceDelimited[2]).trim();
            code = spaceDelimited[3].trim();
            msg = line;
        }
        return new String[] {timeStamp, code,  msg};
    }

}
