/*
 * Tests the asset cache. fetchItem downloads a URL into a file named by its key and reports
 * progress and then completion to a listener, unless a fresh file is already there. Listener calls
 * are recorded as strings so that the tests can compare the whole sequence of calls.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetManagerTest extends SdkTestBase {
    private File cache;
    private AssetManager assets;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final AssetManager.FetchListener listener = new AssetManager.FetchListener() {
        @Override
        public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
            calls.add("complete " + success);
        }

        @Override
        public void onFetchProgress(AssetManager.FetchItem item, int progress, int total) {
            calls.add("progress " + progress + "/" + total);
        }
    };

    @Before
    public void setUpCache() throws Exception {
        // The SDK is initialized before each test. The cache gets its own directory under the
        // activity's cache dir.
        VoxelSDK.initialize(activity, "demo-token", "demo-secret");
        waitFor("initialized", () -> VoxelSDK.isInitialized);
        cache = new File(activity.getCacheDir(), "assets-test");
        assets = new AssetManager(cache);
    }

    /**
     * The bytes the test server serves for that name, read from the test resources, for comparison
     * with what landed in the cache.
     */
    private byte[] served(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/voxel-assets/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes "old" under the key and backdates its modification time by age milliseconds. This is
     * how the tests make a cached file fresh or stale.
     */
    private File write(String key, long age) throws Exception {
        File file = new File(cache, key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("old".getBytes());
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void downloadsToTheCacheAndReportsProgress() throws Exception {
        byte[] icon = served("icon.png");
        assets.fetchItem("icon", server.getBaseUrl() + "/assets/icon.png", listener);
        waitFor("complete", () -> calls.contains("complete true"));
        // The report just before completion carries the full size as both progress and total, for
        // example 512/512 for a 512-byte icon.
        assertEquals("progress " + icon.length + "/" + icon.length, calls.get(calls.size() - 2));
        assertArrayEquals(icon, Files.readAllBytes(new File(cache, "icon").toPath()));
        // The .incomplete marker beside the file is gone once the download has finished.
        assertFalse(new File(cache, "icon.incomplete").exists());
    }

    @Test
    public void aFreshFileIsReportedAtOnceWithNoDownload() throws Exception {
        write("fresh", 60 * 1000);
        // A file one minute old counts as fresh. Completion is reported before fetchItem returns,
        // the URL (which would fail) is never fetched, and the old contents stay.
        assets.fetchItem("fresh", server.getBaseUrl() + "/assets/missing.png", listener);
        assertEquals("[complete true]", calls.toString());
        assertEquals("old", new String(Files.readAllBytes(new File(cache, "fresh").toPath())));
    }

    @Test
    public void aStaleOrIncompleteFileIsFetchedAgain() throws Exception {
        // A file two days old counts as stale. A just-written file with a .incomplete marker
        // beside it counts as unfinished. Both are downloaded again over their old contents.
        File stale = write("stale", 2L * 24 * 60 * 60 * 1000);
        File partial = write("partial", 0);
        assertTrue(new File(cache, "partial.incomplete").createNewFile());
        assets.fetchItem("stale", server.getBaseUrl() + "/assets/icon.png", listener);
        assets.fetchItem("partial", server.getBaseUrl() + "/assets/icon.png", listener);
        waitFor("both complete", () -> calls.stream().filter("complete true"::equals).count() == 2);
        assertArrayEquals(served("icon.png"), Files.readAllBytes(stale.toPath()));
        assertArrayEquals(served("icon.png"), Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void aMissingAssetReportsFailure() throws Exception {
        assets.fetchItem("missing", server.getBaseUrl() + "/assets/missing.png", listener);
        waitFor("complete", () -> !calls.isEmpty());
        assertEquals("[complete false]", calls.toString());
    }
}
