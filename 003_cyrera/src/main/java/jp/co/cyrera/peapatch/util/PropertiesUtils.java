/*
 * Loads java.util.Properties either from a file path, which is opened and closed here, or from a
 * caller-owned stream that is left open.
 */
package jp.co.cyrera.peapatch.util;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * プロパティファイルユーティリティ
 *
 *
 */
public class PropertiesUtils
{

    /**
     * プロパティファイルを読み込みます。
     *
     * @param fileAbsolutePath
     *            プロパティファイルの絶対パス
     * @return Properties
     * @throws Exception
     */
    public static Properties load(String fileAbsolutePath) throws Exception
    {

        InputStream is = null;
        Properties properties = null;
        try {
            is = new FileInputStream(fileAbsolutePath);
            // Errors from opening or parsing propagate to the caller, and the finally block still
            // closes the file.
            properties = new Properties();
            properties.load(is);
        } finally {
            close(is);
        }

        return properties;
    }

    /**
     * プロパティファイルを読み込む(InputStream)
     * ストリームはクローズしない。
     *
     * @param is InputStream
     * @return Properties
     * @throws Exception
     */
    public static Properties load(InputStream is) throws Exception
    {

        Properties properties = new Properties();
        properties.load(is);

        return properties;
    }

    /**
     * クローズ
     *
     * @param closeable
     */
    private static void close(Closeable closeable)
    {
        // Close errors are swallowed so they never replace the result or an earlier exception. A
        // null stream, left when opening failed, is skipped.
        try {
            if (closeable != null)
                closeable.close();

        } catch (IOException e) {
        }
    }

}
