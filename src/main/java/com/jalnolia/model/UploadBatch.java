/*
 * Pairs a list of upload files with a label, keeping the caller's list itself.
 */
package com.jalnolia.model;

import java.util.List;

public class UploadBatch {
    public List<UploadFile> files;
    public String label;
    public UploadBatch(List<UploadFile> files, String label) {
        this.files=files;
        this.label=label;
    }
}
