/*
 * Resource for a class-path entry: the path is normalized once in the constructor, and exists and
 * getInputStream each look it up again through getClassLoader.
 */
package jp.co.cyrera.backlog.util.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * クラスパス上のリソース。スレッドのコンテキストクラスローダーで探す。
 */
public class ClassPathResource implements Resource {

    private final String path;

    public ClassPathResource(String path) {
        // ClassLoader.getResource は先頭の / を受け付けない
        this.path = path.startsWith("/") ? path.substring(1) : path;
    }

    private ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread can have no context loader; this class's loader is used then.
        return loader != null ? loader : ClassPathResource.class.getClassLoader();
    }

    @Override
    public boolean exists() {
        return getClassLoader().getResource(path) != null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        URL url = getClassLoader().getResource(path);
        if (url == null) {
            // Turns a missing entry into an IOException subtype, as a missing file would give.
            throw new FileNotFoundException("class path resource [" + path + "] not found");
        }
        return url.openStream();
    }

    @Override
    public String toString() {
        return "classpath:" + path;
    }
}
