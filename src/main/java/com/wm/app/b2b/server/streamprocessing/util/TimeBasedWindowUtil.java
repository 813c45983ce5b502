package com.wm.app.b2b.server.streamprocessing.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TimeBasedWindowUtil {

    /**
     * Cache of ordered window point lists, keyed by window span in milliseconds
     */
    public static HashMap<Long, List<WindowPoint>> AllWindowOrderedLists = new HashMap<Long,List<WindowPoint>>();
    /**
     * Number of milliseconds in one day. Window points are offsets from midnight UTC.
     */
    static final int MAXPOINT = 24 * 60 * 60 * 1000;

    public enum Marker {START, END};

    /**
     * The epoch time is split into a UTC date and a UTC time of day, so window boundaries follow
     * UTC days.
     */
    public static WindowBlock getWindowBlock(long targetDateTimeInMillisecs, long WindowSpanInMillisecs){
        Instant instant = Instant.ofEpochMilli(targetDateTimeInMillisecs);
        LocalDate targetDate = LocalDate.from(instant.atZone(ZoneId.of("UTC")));
        LocalTime targetTime = LocalTime.from(instant.atZone(ZoneId.of("UTC")));
        return getWindowBlock(targetTime, WindowSpanInMillisecs, targetDate);
    }
    
    
    public static WindowBlock getWindowBlock(LocalTime targetTime, long WindowSpanInMillisecs, LocalDate date){

        List<WindowPoint> windowOrderedList = null;

        // The point list for each span is built once and then reused from the static cache.
        if( ! TimeBasedWindowUtil.AllWindowOrderedLists.containsKey(WindowSpanInMillisecs)) {

            Set<WindowPoint> windowSet = new TreeSet<WindowPoint>();

            long winCursor = 0;
            int counter = 0;
            Marker marker = null;

            // For span S the points alternate START at k·S and END at k·S+S-1. For S=1000 that is
            // 0S, 999E, 1000S, 1999E, and so on, so the windows are inclusive, non-overlapping,
            // and lie back to back.
            while( winCursor < MAXPOINT) {
                if( counter%2 == 0) {
                    marker = Marker.START;
                }else {
                    marker= Marker.END;
                }

                WindowPoint newWinPoint = new WindowPoint(winCursor, marker); 

                windowSet.add(newWinPoint);
                if( counter%2 == 0)
                    winCursor += (WindowSpanInMillisecs -1); //close: true so the -1
                else
                    winCursor += 1; //open: true. The +1/-1 differences are to facilitate direct index derivation from search without any offset for one-sided/inclusive semantics

                counter++;
            }
            // If the last point is a start point, close the final window at the end of the day
            if( marker == Marker.START) {
                winCursor = 24*60*60*1000;
                marker = Marker.END;

                WindowPoint newWinPoint = new WindowPoint(winCursor, marker);

                windowSet.add(newWinPoint);
            }

            // The TreeSet orders the points by their compareTo, which is why the list can be
            // binary searched.
            windowOrderedList = new ArrayList<WindowPoint>(windowSet);
            TimeBasedWindowUtil.AllWindowOrderedLists.put(WindowSpanInMillisecs, windowOrderedList);

        }else {
            windowOrderedList = TimeBasedWindowUtil.AllWindowOrderedLists.get(WindowSpanInMillisecs);
        }

        // Now search this window list.

        long targetTimeNanosecs = targetTime.toNanoOfDay();
        int targetTimeMillisecs = (int) Math.floor( targetTimeNanosecs/1000000l);
        // Time 0 is given the day's first window.
        if( targetTimeMillisecs == 0) {
            // Midnight maps to the first window of the day
            WindowBlock firstBlock = new WindowBlock( windowOrderedList.get(0).getTime(),
                    windowOrderedList.get(1).getTime(), date);
            return firstBlock;
        }

        // The search returns an exact match if there is one, and otherwise the index of the
        // greatest point below the target. For S=1000, 1500 lands on 1000S and gives the block
        // 1000–1999.
        int closestPoint = windowSearch(windowOrderedList, 0 , windowOrderedList.size() -1 , targetTimeMillisecs);

        if( closestPoint <0)
            closestPoint = 0; // Safe handling

        WindowPoint closestWindowStart = windowOrderedList.get(closestPoint);
        // Is this on the right interval?  Because the windowSearch will return the rightBound if not found, the closest point may not be correct
        if( closestWindowStart.getMarker() == Marker.END) {
            closestPoint = closestPoint -1; // Step back to the start point of this window
            closestWindowStart = windowOrderedList.get(closestPoint);
        }
        WindowPoint closestWindowEnd = windowOrderedList.get(closestPoint+1);

        WindowBlock result = new WindowBlock(closestWindowStart.getTime(), closestWindowEnd.getTime(),  date);

        return result;
    }

    /**
     * Recursive binary search over the inclusive range [leftBound, rightBound]. When nothing
     * matches it returns the final rightBound, which is the predecessor index and is -1 when x is
     * below every point.
     */
    private static int windowSearch(List<WindowPoint> windowOrderedList, int leftBound, int rightBound, int x){
        if ( rightBound >= leftBound){
            int mid = leftBound + (rightBound - leftBound) / 2;

            // If the element is present at the middle itself
            long midValue = windowOrderedList.get(mid).getTimeInMs();
            if ( midValue == x) {
                return mid;
            }

            // If element is smaller than mid, then it can only be present in left subarray
            if (midValue > x) {
                return windowSearch(windowOrderedList, leftBound, mid - 1, x);
            }

            // Else the element can only be present in right subarray 
            return windowSearch(windowOrderedList, mid + 1, rightBound, x);
        }

        // We reach here when element is not present in array
        return rightBound;
    }  

    public static void main(String args[]) {
        if( args.length <2) {
            System.err.println("Need 2 args.");
            return;
        }

        // 0. target time, 1, span

        LocalTime targetTime = null;
        int span = 100000; // default 100 seconds

        // Any first argument other than "now" leaves the time null.
        if("now".equals(args[0]))
            targetTime =  LocalDateTime.now().toLocalTime();

        try {
            // Falls back to 100000 ms when the span does not parse.
            span = Integer.parseInt(args[1]);
        }catch( Exception ex) {
            System.err.println("Invalid span value");
        }

        for( int i=0; i< 10; i++) {
            long start = System.nanoTime();
            TimeBasedWindowUtil.getWindowBlock(targetTime, span, LocalDate.now());
            long l = (System.nanoTime() - start);
        }
    }
}
