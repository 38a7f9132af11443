// Part of the replacement server (see Main): the files of chat messages (pictures, voice, video).
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The messaging server answers an upload request (cmd 114: the file's MD5 and size) with leave to
 * upload: version 1, the upload URL and a verify code for that MD5 and size. POST /attach
 * (multipart: ver, verify, attach) then stores a file whose MD5 and size match under the upload
 * directory as attach/<md5>, served by the /upload/ route, and answers the file's URL, which the
 * sender puts in the message's body. The server delivers a picture, voice or video message with
 * that URL as its url, where the receivers fetch the file and check it against the MD5 its URL
 * ends with.
 */
final class Attachments {
    static final String UPLOAD_URL = "media.example/attach";
    private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

    private Attachments() {
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The verify code of an upload of this MD5 and size. */
    static String verify(String md5, long size) {
        return md5((SECRET + ":" + md5.toLowerCase() + ":" + size).getBytes(StandardCharsets.UTF_8));
    }

    /** Stores an uploaded file if its verify code matches it; its URL, or null. */
    static String store(Store store, String ver, String verify, byte[] file) {
        if (file == null || !"1".equals(ver)) return null;
        String md5 = md5(file);
        if (!verify(md5, file.length).equals(verify)) return null;
        synchronized (store) {
            store.files.put("attach/" + md5, file);
        }
        return "http://media.example/upload/attach/" + md5;
    }

    /** The url a message is delivered with: a picture, voice or video without one gets its body (the file's URL). */
    static String url(int type, String url, String body) {
        return (url == null || url.isEmpty()) && type >= 2 && type <= 4 ? body : url;
    }
}
