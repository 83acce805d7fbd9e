/*
 * Keeps successful GET responses on disk under the platform cache directory, so they can be read
 * back later as a 200 response. Each entry is a file named from the hex MD5 of the request URI. It
 * holds a UTF content type, a UTF content encoding, an int length and that many body bytes. store
 * only writes when the response carries a positive Cache-Control max-age, and it records the
 * expiry by setting the file's last-modified time to now plus that many seconds. readEntry parses
 * the same layout back into an HttpResponse.
 */
package mojo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.util.StringCodec;

final class ResponseCache {
  /**
   * Taken from the platform activity once per instance; store refuses to write when this is null.
   */
  File cacheDir = Platform.activity.getCacheDir();

  public ResponseCache() {}

  /**
   * Closes quietly and ignores any exception; null is allowed, so finally blocks can call it
   * whether or not the stream was opened.
   */
  static void closeOnError(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        ;
      }
    }
  }

  /**
   * Loops because a single read may return fewer bytes than asked; running out early throws
   * EOFException, which readEntry catches and turns into false.
   */
  private static void readFully(InputStream is, byte[] buffer, int amount) throws IOException {
    int offset = 0;
    int remaining = amount;
    while (remaining > 0) {
      int read = is.read(buffer, offset, remaining);
      if (read == -1) throw new EOFException();
      remaining -= read;
      offset += read;
    }
  }

  /**
   * Setters run only after every field has been read, so on any failure (missing file, truncated
   * data) the response is left untouched and false is returned.
   */
  static boolean readEntry(File file, HttpResponse response) {
    DataInputStream dis;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      dis = new DataInputStream(fis);
      String contentType = dis.readUTF();
      String contentEncoding = dis.readUTF();
      int contentLength = dis.readInt();
      byte[] contentData = null;
      // A stored length of 0 yields null data, matching writeEntry, which writes 0 for a null
      // body.
      if (contentLength > 0) {
        contentData = new byte[contentLength];
        // Reads from the raw stream, which works because DataInputStream keeps no buffer of its
        // own, so the position is just past the length int.
        readFully(fis, contentData, contentLength);
      }
      response.setResponseCode(HttpURLConnection.HTTP_OK);
      response.setContentType(contentType);
      response.setContentEncoding(contentEncoding);
      response.setContentData(contentData);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeOnError(fis);
    }
    return false;
  }

  private static boolean writeEntry(File dstFile, HttpResponse response, int ttl) {
    // Delete the old file.
    if (dstFile.exists() && (!dstFile.delete())) return false;
    // Compute expiry time.
    long lastModified = System.currentTimeMillis() + ttl * 1000L;
    // Write the content to a temporary file.
    File tmpFile = new File(dstFile.getAbsolutePath() + ".tmp");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(tmpFile);
      DataOutputStream dos = new DataOutputStream(fos);
      byte[] contentData = response.getContentData();
      String contentType = response.getContentType();
      String contentEncoding = response.getContentEncoding();
      // The encoding is written as an empty string when null, so readEntry gives back "" rather
      // than null; a null content type makes writeUTF throw, and the entry is not stored.
      dos.writeUTF(contentType);
      dos.writeUTF((contentEncoding == null) ? "" : contentEncoding);
      if (contentData == null) {
        dos.writeInt(0);
      } else {
        dos.writeInt(contentData.length);
        dos.write(contentData);
      }
      // Closed before the rename so the temp file is complete; nulling it stops the finally block
      // from closing it a second time.
      fos.close();
      fos = null;
      // Rename it.
      if (!tmpFile.renameTo(dstFile)) return false;
      // Set expiry time.
      return dstFile.setLastModified(lastModified);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeOnError(fos);
    }
    return false;
  }

  /**
   * Returns -1 for text that is not a valid int, including digit runs too long for an int, so such
   * a max-age leaves ttl at -1 and nothing is stored.
   */
  private static int parseIntOrNegative(String s) {
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * The first two hex characters become a subfolder and the other thirty the file name, e.g. a
   * digest starting "3f9c" maps to cacheDir/3f/9c…; this spreads entries over at most 256 folders.
   */
  final File fileFor(String url) {
    char[] chars = url.toCharArray();
    byte[] b = Utf8TextBuilder.encodeUtf8(chars, chars.length);
    String md5 = StringCodec.toHex(Platform.md5(b, b.length));
    String folderName = md5.substring(0, 2);
    String fileName = md5.substring(2);
    return new File(cacheDir, folderName + File.separator + fileName);
  }

  public final boolean store(HttpURLConnection c, HttpRequest request, HttpResponse response) {
    if (cacheDir == null) return false;
    if (request.getMethod() != HttpRequest.GET) return false;
    if (response.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
    // Parse Cache-Control header; currently only retrieves max-age.
    int ttl = -1;
    String cacheControl = c.getHeaderField("Cache-Control");
    if (cacheControl != null) {
      // Takes only the run of digits after the key, e.g. "public, max-age=600, must-revalidate"
      // gives "600", so ttl is 600; "max-age=" followed by no digit gives an empty string, which
      // fails to parse.
      String searchFor = "max-age=";
      int start = cacheControl.indexOf(searchFor);
      if (start != -1) {
        int end = start + searchFor.length();
        int max = cacheControl.length();
        while (end < max) {
          if (!Character.isDigit(cacheControl.charAt(end))) break;
          end++;
        }
        int parsed = parseIntOrNegative(cacheControl.substring(start + searchFor.length(), end));
        if (parsed >= 0) ttl = parsed;
      }
    }
    // A missing, zero or unparsable max-age means the response is never cached.
    if (ttl <= 0) return false;
    File file = fileFor(request.getURI());
    File parentFile = file.getParentFile();
    if (parentFile == null) return false;
    // Creates the two-character subfolder on first use.
    if ((!parentFile.exists()) && (!parentFile.mkdirs())) return false;
    return writeEntry(file, response, ttl);
  }
}
