/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.ReturnCode (the library is not served here):
 * the exit code of the ffmpeg process; 0 is success, 255 a cancelled run.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {
    static final int SUCCESS = 0;
    static final int CANCEL = 255;

    private final int value;

    public ReturnCode(int value) { this.value = value; }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    public boolean isValueSuccess() { return value == SUCCESS; }

    @Override public String toString() { return String.valueOf(value); }
}
