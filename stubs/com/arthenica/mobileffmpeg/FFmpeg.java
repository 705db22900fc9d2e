// Stand-in for mobile-ffmpeg's FFmpeg (not served; its native code is Android's): runs this
// machine's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    /** Runs ffmpeg with stdin closed and its log on stderr, and returns its exit code; 255 when interrupted. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            // Unlike mobile-ffmpeg, which runs its native library in-process, this starts the
            // ffmpeg on PATH as a process.
            return new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start()
                    .waitFor();
        } catch (InterruptedException e) {
            return 255;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
