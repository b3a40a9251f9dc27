/*
 * Provides recursive file and directory operations on java.io. move is a copy followed by a
 * delete, and copy walks directories and streams each file through a FileChannel. The helpers
 * rDelete and fDelete call each other to empty a directory before removing it. Failures surface as
 * PeaPatchFileException with a localized message from I18NUtils. Symbolic links are made by
 * running the external ln command and detected by comparing canonical and absolute paths.
 */
package jp.co.cyrera.peapatch.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.cyrera.peapatch.exception.PeaPatchFileException;

public class FileUtils {

    /**
     * 第一引数のsrcにあるファイルを第二引数のdestへ移動する。
     * コピー後に移動元を削除する。
     *
     * @param src	移動元ファイルオブジェクト
     * @param dest	移動先ファイルオブジェクト
     *
     */
    public static void move(File src, File dest) throws PeaPatchFileException {
        // ファイル, ディレクトリ存在判定
        if(src.exists() == false) {
            // move never overwrites: a missing source or an existing destination throws before
            // anything is copied.
            throw new PeaPatchFileException(I18NUtils.i18n("source_file_does_not_exist", src.getAbsolutePath()), 0);
        }
        if(dest.exists() == true) {
            throw new PeaPatchFileException(I18NUtils.i18n("destination_file_exists", dest.getAbsolutePath()), 1);
        }
        if(src.exists() && !dest.exists()) {
            try {
                // The source is deleted only after the whole copy returns. A copy failure leaves
                // the source in place and is rethrown wrapped in the unable_to_move message.
                copy(src, dest);
                fDelete(src);
            } catch (PeaPatchFileException e) {
                throw new PeaPatchFileException( I18NUtils.i18n("unable_to_move"), e, -1);
            }
        }
    }

    /**
     * 第一引数のsrcにあるファイルを第二引数のdestへコピーする。
     * destが存在する場合は削除してからコピーする。
     * ディレクトリの場合は再帰的にコピーする。
     *
     * @param src コピー元ファイルオブジェクト
     * @param dest コピー先ファイルオブジェクト
     */
    public static void copy(File src, File dest) throws PeaPatchFileException {
        if (!src.exists()) {
            throw new PeaPatchFileException(I18NUtils.i18n("copy_source_file_does_not_exist", src.getAbsolutePath()), 1);
        }

        // An existing destination, whether file or directory, is removed first so the result is an
        // exact copy rather than a merge.
        if(dest.exists()) {
            rDelete(dest);
        }

        if(src.isDirectory()) {
            dest.mkdir();
            final String destPath = dest.getAbsolutePath();
            // listFiles serves only to visit each child. The filter does the copying as a side
            // effect, files through fCopy and subdirectories by recursion, and the returned array
            // is discarded.
            src.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        // ファイルコピー処理を呼ぶ
                        FileUtils.fCopy(file, new File(destPath + "/" + file.getName()));
                    } else {
                        // ファイルコピー処理を再帰で呼ぶ
                        FileUtils.copy(file, new File(destPath + "/" + file.getName()));
                    }
                    return true;
                }
            });
        } else {
            fCopy(src, dest);
        }
    }

    /**
     * Copies one regular file; FileOutputStream creates the destination or truncates an existing
     * one.
     */
    protected static void fCopy(File src, File dest) throws PeaPatchFileException {
        FileInputStream	in	= null;
        FileOutputStream	out	= null;

        try {
            in	= new FileInputStream(src);
            out	= new FileOutputStream(dest);
            FileChannel	chIn	= in.getChannel();
            FileChannel	chOut	= out.getChannel();
            long size = chIn.size();
            long pos = 0;
            // transferTo may move fewer bytes than requested, so the loop advances pos until it
            // reaches size. For example, with 10 bytes, a first transfer of 6 is followed by a
            // request for the remaining 4 from position 6.
            while (pos < size) {
                pos += chIn.transferTo(pos, size - pos, chOut);
            }
        } catch(FileNotFoundException e) {
            // Both an unreadable source and a destination that cannot be created arrive here as
            // FileNotFoundException.
            throw new PeaPatchFileException(I18NUtils.i18n("file_does_not_exist", src.getAbsolutePath(), dest.getAbsoluteFile()), e, -1);
        } catch(IOException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_write", src.getAbsolutePath(), dest.getAbsoluteFile()), e, -1);
        } catch(Exception e) {
            throw new PeaPatchFileException(" src=" + src.getAbsolutePath() + " dest=" + dest.getAbsoluteFile(), e, -1);
        }finally {
            // Both streams are closed whatever happened, which also closes their channels.
            IOUtils.close(in);
            IOUtils.close(out);
        }
    }

    /**
     * 引数として指定されたファイル/ディレクトリの削除を行う。
     * ファイルオブジェクトがディレクトリの場合は、再帰的に削除処理を行う。
     * ファイルオブジェクトが存在しない場合は、何も行わない。
     *
     * @param file	削除するファイル/ディレクトリのファイルオブジェクト
     */
    public static void rDelete(File file) {
        if (!file.exists()) {
            // 存在しないならnop
            return;
        }
        // Each child goes through fDelete, which sends subdirectories back here, so the tree is
        // emptied depth first. This is needed because File.delete cannot remove a non-empty
        // directory.
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for(int i = 0; i < files.length; i ++) {
                fDelete(files[i]);
            }
        }
        delete(file);
    }

    /**
     * ファイル単体がディレクトリの場合はrDeleteが呼び出される。
     * @param file
     */
    public static void fDelete(File file) {
        if (!file.exists()) {
            // 存在しないならnop
            return;
        }
        if(file.isDirectory()) {
            rDelete(file);
        } else {
            delete(file);
        }
    }

    /**
     * 引数のファイルを削除する。削除できない場合は例外とする。
     *
     * @param file	削除するファイルオブジェクト
     *
     */
    public static void delete(File file) {
        // File.delete reports failure only through its boolean result, so false is turned into an
        // exception here.
        if(!file.delete()) {
            throw new PeaPatchFileException(I18NUtils.i18n("delete_error", file.getAbsoluteFile()), -1);
        }
    }

    /**
     * Unix系OSのシンボリックリンクを作成する。
     *
     *
     * @param src 作成するシンボリックリンクへのパス
     * @param linkTarget リンク先のファイルもしくはディレクトリのパス
     *
     */
    public static void createSymbolicLink(File src, File linkTarget) {
        try {
            // The command is given as an argument array, so paths containing spaces need no
            // quoting. ln must be on the path, and it takes the link target first and the link
            // name second.
            Process proc = Runtime.getRuntime().exec(new String[] { "ln", "-s", linkTarget.getAbsolutePath(), src.getAbsolutePath()});
            // waitFor blocks until ln exits, and any positive exit status becomes the exception
            // code.
            int result =proc.waitFor();
            if (result > 0){
                throw new PeaPatchFileException(I18NUtils.i18n("unable_to_create_symbolic_link", src.getAbsolutePath(), linkTarget.getAbsolutePath()), result);
            }
        } catch (IOException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_create_symbolic_link", src.getAbsolutePath(), linkTarget.getAbsolutePath()), e);
        } catch (InterruptedException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_create_symbolic_link", src.getAbsolutePath(), linkTarget.getAbsolutePath()), e);
        }
    }

    /**
     * シンボリックリンクか否か判定する。<BR>
     * 引数がnullの場合は、NullPointerExceptionとする<BR>
     * ファイルの取得に失敗した場合は、PeaPatchFileExceptionとする
     *
     * @param file	判定対象のファイル/ディレクトリオブジェクト
     * @return 判定結果(true:シンボリックリンクだった、false:違った)
     */
    public static boolean isSymbolicLink(File file) {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        try {
            File fileInCanonicalDir = null;
            // A path with no parent, such as a bare name, is checked as given.
            if (file.getParent() == null) {
                fileInCanonicalDir = file;
            } else {
                // Only the parent is resolved, so links in the directories above are ignored and
                // the final name alone decides. For example, if /a/link points to /a/target, the
                // canonical /a/target differs from the absolute /a/link and true is returned.
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());
            }

            if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
                return false;
            } else {
                return true;
            }
        } catch(IOException e) {
            throw new PeaPatchFileException( I18NUtils.i18n("unable_to_verify_the_symbolic_link", file.getAbsolutePath()), e);
        }
    }

    /**
     * InputStreamの内容をファイルに書き込む。<BR>
     * destが存在する場合は上書きする。destがディレクトリの場合は例外とする<BR>
     *
     * @param src	コピー元ストリーム
     * @param dest	コピー先ファイルオブジェクト
     */
    public static void copy(InputStream src, File dest) throws PeaPatchFileException {
        // A directory destination is rejected up front; a missing file is created and an existing
        // one is replaced.
        if(dest.exists() && dest.isDirectory()) {
            throw new PeaPatchFileException(I18NUtils.i18n("writing_destination_is_directory", dest.getAbsoluteFile()), -1);
        }
        try {
            // Files.copy reads src to its end but leaves it open, so closing it is the caller's
            // job.
            Files.copy(src, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_write_with_only_dest", dest.getAbsoluteFile()), e, -1);
        }
    }

}
