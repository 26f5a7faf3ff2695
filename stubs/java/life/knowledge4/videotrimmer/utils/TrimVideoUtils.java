/*
 * Stand-in for life.knowledge4.videotrimmer.utils.TrimVideoUtils (K4LVideoTrimmer fork); the cut
 * itself is done by the served MP4 library com.googlecode.mp4parser:isoparser.
 * API given: static void startTrim(File src, String dstDir, long startMs, long endMs,
 * OnTrimVideoListener callback) throws IOException: writes the part [startMs, endMs) of the MP4
 * to dstDir/<timestamp>.mp4 and calls callback.getResult(Uri.fromFile(out)) on the calling thread,
 * or callback.onError(message) when it cannot be cut. The start moves back to the key frame at or
 * before it; an end <= start or past the end means "to the end".
 */
package life.knowledge4.videotrimmer.utils;

import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.Fragmenter;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public final class TrimVideoUtils {

    private static final String TAG = "TrimVideoUtils";

    private TrimVideoUtils() {
    }

    public static void startTrim(File src, String dstDir, long startMs, long endMs, OnTrimVideoListener callback) throws IOException {
        File dir = new File(dstDir);
        File out = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            long stamp = System.currentTimeMillis();
            do {
                out = new File(dir, (stamp++) + ".mp4");
            } while (!out.createNewFile());
            trim(src, out, Math.max(0L, startMs), endMs > startMs ? endMs : Long.MAX_VALUE);
        } catch (Exception e) {
            Log.e(TAG, "startTrim: " + src, e);
            if (out != null) {
                out.delete();
            }
            if (callback != null) {
                callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            return;
        }
        if (callback != null) {
            callback.getResult(Uri.fromFile(out));
        }
    }

    private static void trim(File src, File dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        try {
            cutTo(movie, dst, startMs, endMs);
        } finally {
            for (Track track : movie.getTracks()) {
                track.close();
            }
        }
    }

    private static void cutTo(Movie movie, File dst, long startMs, long endMs) throws IOException {
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                startMs = keyFrameAtOrBefore(track, sync, startMs);
                break;
            }
        }
        Movie cut = new Movie();
        cut.setMatrix(movie.getMatrix());
        for (Track track : movie.getTracks()) {
            long[] durations = track.getSampleDurations();
            long timescale = track.getTrackMetaData().getTimescale();
            int from = -1;
            int to = durations.length;
            long ticks = 0;
            for (int i = 0; i < durations.length; i++) {
                if (from < 0 && ticks * 1000 >= startMs * timescale) from = i;
                if (endMs != Long.MAX_VALUE && ticks * 1000 >= endMs * timescale) {
                    to = i;
                    break;
                }
                ticks += durations[i];
            }
            if (from >= 0 && to > from) {
                cut.addTrack(new CroppedTrack(track, from, to));
            }
        }
        if (cut.getTracks().isEmpty()) {
            throw new IOException("nothing to cut between " + startMs + " ms and " + endMs + " ms");
        }
        DefaultMp4Builder builder = new DefaultMp4Builder();
        builder.setFragmenter(new Fragmenter() {
            @Override
            public long[] sampleNumbers(Track track) {
                return chunkStarts(track);
            }
        });
        Container container = builder.build(cut);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            container.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
    }

    /**
     * 1-based numbers of the samples that begin a chunk: one chunk per second of the track (the
     * library's own fragmenter leaves a track with a single key frame without any chunk).
     */
    private static long[] chunkStarts(Track track) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        List<Long> starts = new ArrayList<>();
        long ticks = 0;
        long next = 0;
        for (int i = 0; i < durations.length; i++) {
            if (ticks >= next) {
                starts.add(i + 1L);
                next = ticks + timescale;
            }
            ticks += durations[i];
        }
        long[] result = new long[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(i);
        }
        return result;
    }

    /** Time (ms) of the last key frame (1-based sample numbers in sync) at or before timeMs. */
    private static long keyFrameAtOrBefore(Track track, long[] sync, long timeMs) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long result = 0;
        long ticks = 0;
        int next = 0;
        for (int i = 0; i < durations.length && ticks * 1000 <= timeMs * timescale; i++) {
            while (next < sync.length && sync[next] < i + 1) next++;
            if (next < sync.length && sync[next] == i + 1) result = ticks * 1000 / timescale;
            ticks += durations[i];
        }
        return result;
    }
}
