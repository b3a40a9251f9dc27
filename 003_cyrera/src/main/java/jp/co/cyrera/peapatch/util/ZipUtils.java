/*
 * Writes streams and zip contents to disk. A single stream, or a named entry of a zip file, is
 * copied to a path, replacing any existing file. unzip expands a whole zip stream under a
 * directory and can drop the top-level folder of each entry. I/O failures are rethrown as
 * PeaPatchException.
 */
package jp.co.cyrera.peapatch.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.co.cyrera.peapatch.exception.PeaPatchException;

public class ZipUtils {

    /**
     * InputStreamの内容を指定されたファイルに書き出す
     *
     * @param src 書き出すInputStream
     *
     * @param dest 書き出し先ファイルのパスを表す文字列
     *
     */
    public static void extracts(InputStream src, String dest) {
        extracts(src, Paths.get(dest));
    }

    private static void extracts(InputStream src, Path dest) {
        try {
            // The stream is read to its end but not closed, so the caller still owns it.
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PeaPatchException(e);
        }
    }

    public static void extracts(String src, String dest, String entry) {
        // A missing archive fails early with a fixed message instead of an I/O error from ZipFile.
        if (!new File(src).exists()) {
            throw new PeaPatchException("\u5727\u7e2e\u30d5\u30a1\u30a4\u30eb\u304c\u898b\u4ed8\u304b\u308a\u307e\u305b\u3093\u3002", new RuntimeException());
        }
        try (ZipFile zipFile = new ZipFile(src)) {
            // The entry is looked up by its exact name inside the archive. try-with-resources
            // closes both the entry stream and the zip.
            try (InputStream in = zipFile.getInputStream(zipFile.getEntry(entry))) {
                extracts(in, dest);
            }
        } catch (IOException e) {
            throw new PeaPatchException(e);
        }
    }

    /**
     * 指定されたzipファイルを指定されたフォルダーに展開します。
     * zipの階層は落とさないモードで展開します。
     *
     * @param src 展開するzipファイルのInputStream
     *
     * @param dest 展開先ディレクトリを表す文字列
     *
     */
    public static void unzip(InputStream src, String dest) {
        unzip(src, dest, false);
    }

    /**
     * 指定されたzipファイルを指定されたフォルダーに展開します。
     *
     * @param src 展開するzipファイルのInputStream
     *
     * @param dest 展開先ディレクトリを表す文字列
     *
     * @param stripParent 親フォルダを削除する
     *
     */
    public static void unzip(InputStream src, String dest, boolean stripParent) {
        try (ZipInputStream in = new ZipInputStream(src)) {
            // The destination is made canonical once so that each entry's canonical path can be
            // checked against it.
            String destPath = new File(dest).getCanonicalPath();
            ZipEntry zipEntry;
            while (null != (zipEntry = in.getNextEntry())) {
                String name = zipEntry.getName();
                if (stripParent) {
                    // For example, "proj/lib/a.jar" becomes "lib/a.jar". The top folder entry
                    // "proj/" becomes empty, which resolves to dest itself and passes the check
                    // below.
                    name = stripParent(name);
                }
                File outFile = new File(dest, name);
                // 展開先ディレクトリの外へ書き出すエントリは拒否する
                String outPath = outFile.getCanonicalPath();
                // Entries that resolve outside dest, such as "../x", are refused, and the refusal
                // aborts the whole extraction.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + name);
                }
                // Parents are created for every entry, so a file listed before its directory entry
                // still lands correctly.
                outFile.getParentFile().mkdirs();
                if (zipEntry.isDirectory()) {
                    outFile.mkdir();
                    continue;
                }
                // ZipInputStream yields only the current entry's bytes, so the copy stops at the
                // entry boundary and the loop moves on to the next entry.
                extracts(in, outFile.toPath());
            }
        } catch (IOException e) {
            throw new PeaPatchException(e);
        }
    }

    /**
     * Drops everything up to and including the first "/". Names without a slash, and null or empty
     * ones, are returned unchanged.
     */
    static String stripParent(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        int idx = path.indexOf("/");
        return idx == -1 ? path : path.substring(idx + 1);
    }

}
