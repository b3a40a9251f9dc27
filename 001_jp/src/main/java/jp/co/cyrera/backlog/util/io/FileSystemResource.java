/*
 * Resource over a local File: exists is true only for a regular file, so a directory gives false,
 * and each getInputStream call opens a new stream that the caller must close.
 */
package jp.co.cyrera.backlog.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルシステム上のファイル
 */
public class FileSystemResource implements Resource {

    private final File file;

    public FileSystemResource(File file) {
        this.file = file;
    }

    @Override
    public boolean exists() {
        return file.isFile();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
