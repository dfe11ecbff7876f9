/*
 * Checks ImageUtil's grouping rules and FileExtensionsKt's file helpers, using real files in a
 * temporary folder and photos that exist only as models. Images group by equal file size, and
 * photos group when their times are chained by gaps under ten seconds. Missing files are dropped
 * from lists and count as empty in size comparisons.
 */
package com.zaldarex.duplicatesfinder.util;

import com.zaldarex.duplicatesfinder.model.entity.ImageModel;
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ComparisonRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes that many zero bytes, so the file's length on disk matches the size in the model; the
     * modification time is left at 0.
     */
    private ImageModel image(String name, int bytes) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return new ImageModel(file.getAbsolutePath(), bytes, 0);
    }

    private static PhotoModel photo(String name, long seconds) {
        // Uses paths under /camera that do not exist, as only the time matters here; seconds
        // become milliseconds, so 8 becomes 8000.
        return new PhotoModel("/camera/" + name, 1, seconds * 1000);
    }

    @Test
    public void imagesOfOneSizeGroupTogether() throws IOException {
        ImageModel big1 = image("big1.png", 300), small1 = image("small1.png", 100), middle = image("middle.png", 200);
        ImageModel small2 = image("small2.png", 100), big2 = image("big2.png", 300);
        // Both groups are looked up in this size-sorted list of 100, 100, 200, 300 and 300 bytes.
        List<ImageModel> images = FileExtensionsKt.sortImagesBySize(new ArrayList<>(Arrays.asList(big1, small1, middle, small2, big2)));

        assertEquals(new HashSet<>(Arrays.asList(small1, small2)), ImageUtil.INSTANCE.getSimilarImagesList(small2, images));
        assertEquals(new HashSet<>(Arrays.asList(big1, big2)), ImageUtil.INSTANCE.getSimilarImagesList(big1, images));
        // An image with no other of its size gives an empty set, not a set holding itself.
        assertTrue(ImageUtil.INSTANCE.getSimilarImagesList(middle, images).isEmpty());
    }

    @Test
    public void photosChainByCloseTimesUnderTenSeconds() {
        PhotoModel first = photo("1", 0), second = photo("2", 8), third = photo("3", 15), apart = photo("4", 25);
        List<PhotoModel> photos = new ArrayList<>(Arrays.asList(first, second, third, apart));

        // The third is 15 s from the first but 7 s from the second; the fourth is 10 s from the third.
        Set<PhotoModel> group = ImageUtil.INSTANCE.getSimilarPhotosListByDate(first, photos);
        assertEquals(new HashSet<>(Arrays.asList(first, second, third)), group);
        // The two photos are 25 s apart with none between, so they form no group; the exact 10 s
        // gap checked above breaks a chain too.
        assertTrue(ImageUtil.INSTANCE.getSimilarPhotosListByDate(apart, new ArrayList<>(Arrays.asList(first, apart))).isEmpty());
    }

    @Test
    public void missingFilesAreDroppedAndCountAsEmpty() throws IOException {
        ImageModel kept = image("kept.png", 10);
        ImageModel missing = new ImageModel(new File(folder.getRoot(), "gone.png").getAbsolutePath(), 10, 0);
        List<ImageModel> images = FileExtensionsKt.removeNonexistentImages(new ArrayList<>(Arrays.asList(kept, missing)));

        assertEquals(Arrays.asList(kept), images);
        // The missing file counts as 0 bytes, so 10 against 0 gives 1, and two missing files
        // compare as equal.
        assertEquals(1, FileExtensionsKt.compareFilesSize(kept.getPath(), missing.getPath()));
        assertEquals(0, FileExtensionsKt.compareFilesSize(missing.getPath(), missing.getPath()));
    }
}
