/*
 * Builds storage object paths: record paths from a digest of user id plus current time, and audio
 * paths from a random UUID with an .aac suffix.
 */
package app.common;

import com.lanlatro.aipeilian.util.Digest;

import java.util.UUID;

public class RecordPaths {

    public static String buildRecordPath() {
        return "result/piano/record/" + Digest.hash(String.valueOf(PrefsManager.getDefault().getLong("uid")) + System.currentTimeMillis());
    }


    public static String buildAudioPath(String dir, String subDir) {
        return "shipu/" + dir + "/" + subDir + "/" + UUID.randomUUID().toString() + ".aac";
    }
}
