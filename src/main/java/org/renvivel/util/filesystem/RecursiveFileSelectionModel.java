/*
 * Collects the path of every non-directory file under the root, depth first. Entries of each
 * directory are taken in sorted order, and a subdirectory's files are added where it falls in that
 * order.
 */
package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Selects the files of a root directory and of all its subdirectories.
 */
public class RecursiveFileSelectionModel implements FileSelectionModel {

    static Logger logger = Logger.getLogger(RecursiveFileSelectionModel.class);

    private final String rootDir;

    public RecursiveFileSelectionModel(String rootDir) {
        this.rootDir = rootDir;
    }

    public Vector getFileList() {
        Vector<String> result = new Vector<String>();
        addFiles(new File(rootDir), result);
        return result;
    }

    private void addFiles(File dir, Vector<String> result) {
        File[] files = dir.listFiles();
        // A directory that cannot be read, or a root that is not a directory, yields null. It is
        // logged and its subtree left out, so the result may be empty.
        if (files == null) {
            logger.warn("Could not list directory " + dir);
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file, result);
            } else {
                result.add(file.getPath());
            }
        }
    }
}
