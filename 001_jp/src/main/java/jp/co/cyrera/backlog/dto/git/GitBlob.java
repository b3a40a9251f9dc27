/*
 * Carries one file's contents as an array of strings, together with flags that tell whether it is
 * text, an image, large or a submodule, and its size as a long. Every field is independent and
 * filled through a setter. Nothing here derives one flag from another, so isLarge does not look at
 * size.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;

public class GitBlob implements Serializable {
    private static final long serialVersionUID = 8044638914504279192L;

    private String[] content;
    private boolean text;
    private boolean image;
    private boolean large;
    private long size;
    private boolean submodule;

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isText() {
        return this.text;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isImage() {
        return this.image;
    }

    public void setLarge(boolean large) {
        this.large = large;
    }

    public boolean isLarge() {
        return this.large;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setSubmodule(boolean submodule) {
        this.submodule = submodule;
    }

    public boolean isSubmodule() {
        return this.submodule;
    }


}
