// Stand-in for the Firebase Timestamp type: a point in time as whole seconds plus nanoseconds.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {

    // Plain fields with these names so that a Gson round trip (the Room converters) restores the
    // same instant.
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        // floorDiv/floorMod keep nanoseconds in [0, 1e9) for instants before 1970 too.
        this.seconds = Math.floorDiv(millis, 1000L);
        this.nanoseconds = (int) Math.floorMod(millis, 1000L) * 1_000_000;
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1_000_000);
    }

    @Override
    public int compareTo(Timestamp other) {
        int bySeconds = Long.compare(seconds, other.seconds);
        return bySeconds != 0 ? bySeconds : Integer.compare(nanoseconds, other.nanoseconds);
    }

    // Value equality, so stored timestamps compare equal in queries and in data classes.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Timestamp)) return false;
        Timestamp t = (Timestamp) o;
        return seconds == t.seconds && nanoseconds == t.nanoseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }
}
