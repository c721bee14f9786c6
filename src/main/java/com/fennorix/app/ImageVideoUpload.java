/*
 * Sends one local file to the upload endpoint as a multipart/form-data POST with two parts. The
 * first is a text field imageName holding the given name, and the second is a file field image
 * whose file name is that name plus ".jpg". The body is written by hand, so the boundary in the
 * header and in every delimiter must match exactly. The method returns the reply through
 * RequestHandler.readResponse, or an empty string if any step throws.
 */
package com.fennorix.app;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageVideoUpload {
    private static final String UPLOAD_URL = "https://www.makeup-tags.example/vAlpha/uploadImage.php";
    private static final String BOUNDARY = "*****StyleGPS*****";
    private static final String LINE_END = "\r\n";

    /***
     * Method to upload the file at path to the backend as multipart/form-data
     * (fields imageName and image)
     * @param path
     * @param name
     * @return the answer of the backend, or "" on failure
     */
    public String uploadVideo(String path, String name) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Each part opens with "--" plus the boundary, and the blank line after its headers
            // separates them from the content.
            dos.writeBytes("--" + BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"imageName\"" + LINE_END + LINE_END);
            dos.writeBytes(name + LINE_END);
            dos.writeBytes("--" + BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + name + ".jpg\"" + LINE_END);
            dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);

            // Copies the file in 8 KB chunks so it is never held whole in memory; the last read
            // may fill only part of the buffer, which is why the byte count is passed to write.
            try (FileInputStream fileInputStream = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    dos.write(buffer, 0, bytesRead);
                }
            }

            // The closing delimiter is the boundary followed by "--", and the line break before it
            // ends the file content.
            dos.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
            dos.flush();
            dos.close();

            return RequestHandler.readResponse(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
