/*
 * Diffs two repository text files by handing their content lines, as fixed-size lists, to the
 * DiffCreator base as the from and to sides. Reading either file's content may throw IOException.
 */
package jp.co.cyrera.backlog.service.diff;

import java.io.IOException;
import java.util.Arrays;

import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;

public class SubversionDiffCreator extends DiffCreator {
    public SubversionDiffCreator(RepositoryTextFile fromFile, RepositoryTextFile toFile) throws IOException {
        super(Arrays.asList(fromFile.getContentLines()),
                Arrays.asList(toFile.getContentLines()));
    }
}
