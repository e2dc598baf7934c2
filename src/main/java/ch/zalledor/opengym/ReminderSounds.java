package ch.zalledor.opengym;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The part of the reminder-sound plugin that needs no Android. */
final class ReminderSounds {
    private ReminderSounds() {}

    static final String[] KINDS = { "workout", "checkin", "gym" };

    // Prefix of every reminder channel id.
    static final String PREFIX = "reminder-";

    static boolean knownKind(String kind) {
        for (String k : KINDS) if (k.equals(kind)) return true;
        return false;
    }

    /**
     * Different sound -> different channel id, since Android never re-reads the sound of an
     * existing channel. The key is the tone plus, for system sounds, the picked URI.
     */
    static String channelId(String kind, String tone, String userUri) {
        // Only "sys" takes the URI into the key. A null or empty URI both give "sys|", so they
        // share one channel.
        String key = (tone == null ? "" : tone) + "|" + ("sys".equals(tone) && userUri != null ? userUri : "");
        // The 32-bit hash is printed as 8 hex digits. Negative ints print in two's complement, so
        // the suffix is always exactly 8 characters.
        return PREFIX + kind + "-" + String.format("%08x", fnv1a(key));
    }

    static boolean ofKind(String channelId, String kind) {
        // The trailing "-" keeps one kind name from matching a longer one that starts with it.
        return channelId != null && channelId.startsWith(PREFIX + kind + "-");
    }

    /** File name for a tone: user recordings by their hash, built-in tones by kind. */
    static String fileName(String tone) {
        if (tone == null) return null;
        String user = RestTone.userHash(tone);
        if (user != null) return "u-" + user + ".wav";
        for (String k : RestTone.KINDS) if (k.equals(tone)) return "tone-" + k + ".wav";
        // An unknown tone gives null, which soundFile passes on as "cannot be read".
        return null;
    }

    static int fnv1a(String s) {
        int h = 0x811C9DC5;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            // This is 32-bit FNV-1a. The multiply is meant to wrap on int overflow.
            h *= 0x01000193;
        }
        return h;
    }

    static byte[] toWav(short[] pcm, int sampleRate) {
        // The data is two bytes per sample, e.g. 1000 samples give dataLen 2000 and a 2044-byte
        // array.
        int dataLen = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // The size field counts everything after the first 8 bytes: 36 + 2000 = 2036 in that
        // example.
        b.putInt(0x46464952).putInt(36 + dataLen).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate and block align assume one channel of 16-bit samples, so 22050 Hz gives 44100
        // bytes per second.
        b.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(dataLen);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }
}
