/*
 * Orders files by absolute path compared as strings. compare never returns 0: "/a/x.jpg" against
 * "/a/y.jpg" gives -1, and equal paths give 1.
 */
package app.ads.consent;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
    // ordering is 1 (ascending) or -1 (descending)
    public FileNameComparator(int ordering) {
        // Only 1 and -1 are accepted; any other value throws.
        if (!(ordering == 1 || ordering == -1)) {
            throw new IllegalArgumentException("sort must be ASC or DESC");
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        File file1 = (File)o1;
        File file2 = (File)o2;
        int compareResult = file1.getAbsolutePath().compareTo(file2.getAbsolutePath()) < 0 ? -1 : 1;
        return compareResult;
    }
}
