/*
 * Downloads remote assets into a cache directory, with one file per asset key, and tells listeners
 * about progress and completion. fetchItem checks the in-flight map first: a key already
 * downloading only gains the new listener. Otherwise a new FetchItem is checked against the cache,
 * and either reported at once or registered and passed to a FetchTask that downloads it in the
 * background. A ".incomplete" marker beside each asset is created before a download and deleted
 * only after it succeeds. onPostExecute drops the key from the in-flight map under the same lock
 * fetchItem holds, then notifies the listeners.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

@TargetApi(3)
public class AssetManager {
  private static final String TAG = AssetManager.class.getSimpleName();

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a cached file older than this counts as stale
   * and is downloaded again.
   */
  private static final int ASSET_CACHE_PERIOD = 1000 * 60 * 60 * 24;

  private File mCachePath;

  /**
   * Holds only downloads in flight, keyed by asset key; it is guarded by this AssetManager's
   * monitor in both fetchItem and FetchTask.onPostExecute.
   */
  private Map<String, FetchItem> currentFetchItems;

  /**
   * Throws FileNotFoundException when the directory can neither be created nor written, so a
   * constructed instance had a writable cache path at construction time.
   */
  public AssetManager(File cachePath) throws FileNotFoundException {
    mCachePath = cachePath;
    currentFetchItems = new HashMap<String, FetchItem>();

    if (!mCachePath.exists()) {
      if (!mCachePath.mkdirs()) {
        throw new FileNotFoundException("Could not create cache path: " + cachePath);
      }
    }

    if (!mCachePath.canWrite()) {
      throw new FileNotFoundException("Cache path: " + cachePath + " is not writable");
    }
  }

  public void fetchStaticAssets() {
    for (StaticAsset sa : StaticAsset.values()) {
      fetchItem(sa.getAssetKey(), sa.getRemoteURL());
    }
  }
  
  /**
   * If the key is cached, the listener is called right away on the caller's thread while the lock
   * is held, and the item never enters the in-flight map. If the key is in flight, the url
   * argument is ignored.
   */
  public synchronized void fetchItem(String key, String url, FetchListener listener) {
    FetchItem item = currentFetchItems.get(key);

    if (item != null) {
      item.addListener(listener);
    } else {
      item = new FetchItem(key, url);
      item.addListener(listener);
      // isCached may delete a partial file and its marker as a side effect.
      if (item.isCached()) {
        item.success = true;

        if (listener != null) {
          listener.onFetchComplete(true, item);
        }
      } else {
        currentFetchItems.put(key, item);
        FetchTask fetchTask = new FetchTask(item);
        fetchTask.execute();
      }
    }
  }

  public void fetchItem(String key, String url) {
    fetchItem(key, url, null);
  }

  public void fetchCampaignCreative(CampaignInfo.Creative creative, FetchListener listener) {
    if (creative != null) {
      fetchItem(creative.getAssetKey(), creative.getImageURL(), listener);
    }
  }
  
  public void fetchAppIcon(AppIcon appIcon, FetchListener listener) {
    if (appIcon != null) {
      fetchItem(appIcon.getAssetKey(), appIcon.getURL(), listener);
    }
  }
  
  public void fetchStaticAsset(StaticAsset sa, FetchListener listener) {
    if (sa != null) {
      fetchItem(sa.getAssetKey(), sa.getRemoteURL(), listener);
    }
  }
  
  /**
   * Returns null whenever the file cannot be read, which includes a file that does not exist yet.
   */
  private File getCachedFile(String key) {
    File result = new File(mCachePath, key);

    if(!result.canRead()) {
      result = null;
    }

    return result;
  }

  /**
   * deleteOnExit only schedules removal for when the virtual machine exits, so the file stays on
   * disk until then.
   */
  public void cleanup(String key) {
    File cachedFile = getCachedFile(key);
    if (cachedFile != null) {
      if (cachedFile.exists()) {
        cachedFile.deleteOnExit();
      }
    }
  }

  public class FetchItem {
    String url;
    String key;
    File path;
    List<FetchListener> listeners;

    boolean success;

    public FetchItem(String key, String url) {
      this.key = key;
      this.url = url;
      // Null until the asset exists on disk; FetchTask assigns it once a response body arrives.
      this.path = getCachedFile(getKey());

      listeners = Collections.synchronizedList(new ArrayList<FetchListener>());
    }

    public List<FetchListener> getListeners() {
      // Callers iterate over this copy, so a listener added by another thread during notification
      // cannot disturb the loop.
      return new ArrayList<FetchListener>(listeners);
    }

    public void addListener(FetchListener listener) {
      if (listener != null) {
        listeners.add(listener);
      }
    }

    public String getUrl() {
      return url;
    }

    public String getKey() {
      return key;
    }

    public File getPath() {
      return path;
    }

    public File getIncompleteFile() {
      return new File(mCachePath, getKey() + ".incomplete");
    }

    /**
     * Example: if the marker exists and path is non-null, both files are deleted and the result is
     * false. A file modified 23 hours ago gives a delta of 82,800,000, which is within the period,
     * so the result is true; at 25 hours it is false.
     */
    public boolean isCached() {
      boolean result = false;
      File incompleteFile = getIncompleteFile();
      if (incompleteFile.exists() && path != null) {
        path.delete();
        incompleteFile.delete();
      } else if (path != null && path.exists()){
        long delta = System.currentTimeMillis() - path.lastModified();
        if (delta <= ASSET_CACHE_PERIOD) {
          result = true;
        }
      }

      return result;
    }

    public boolean isSuccess() {
      return success;
    }
  }

  public static interface FetchListener {
    public void onFetchComplete(boolean success, FetchItem fetchItem);
    public void onFetchProgress(FetchItem item, int progress, int total);
  }

  /**
   * Lets listeners implement only onFetchComplete, with progress ignored.
   */
  public static abstract class SimpleFetchListener implements FetchListener {
    public void onFetchProgress(FetchItem item, int progress, int total) {}
  }

  private class FetchTask extends AsyncTask<Void, Integer, FetchItem> {
    FetchItem item;
    /**
     * Content length, written in doInBackground and read by onProgressUpdate.
     */
    int total;

    public FetchTask(FetchItem item) {
      this.item = item;
    }

    @Override
    protected FetchItem doInBackground(Void... params) {
      File cachedFile = getCachedFile(item.getKey());
      File incompleteFile = item.getIncompleteFile();

      if (item.isCached()) {
        item.success = true;
        item.path = cachedFile;
        return item;
      } else {
        LogHelper.d(TAG, "Fetching item: " + item.getKey());
        try {
          // If the process dies mid-download, this marker survives, and the next isCached call
          // discards the partial file. A failure here is only logged.
          incompleteFile.createNewFile();
        } catch (IOException e) {
          LogHelper.e(TAG, "Could not write incompeteFile: " + incompleteFile.getAbsolutePath());
        }

        HttpClient httpClient = VoxelSDK.getApiClient().getHttpClient();
        HttpResponse response = null;
        HttpGet request = new HttpGet();
        request.setURI(URI.create(item.getUrl()));
        // Each early return below leaves success false.
        item.success = false;
        try {
          response = httpClient.execute(request);
        } catch (ClientProtocolException e) {
          // Do nothing
        } catch (IOException e) {
          LogHelper.e(TAG, "Error fetching asset: " + item.getKey(), e);
        }
        
        // A null response means execute threw.
        if (response == null) {
          return item;  // Early out of null response
        }

        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
          EntityUtils.consumeQuietly(response.getEntity());  // releases the connection
          return item;  // Early out if request failed
        }
        
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
          return item;  /// Early out if request failed
        }

        // Content length may be -1 when unknown.
        total = (int)entity.getContentLength();

        FileOutputStream outputStream = null;
        try {
          // path is set here, so after a failed read onPostExecute still sees a non-null path and
          // relies on success staying false.
          item.path = new File(mCachePath, item.key);
          if (!item.path.exists()) {
            item.path.createNewFile();
          }

          InputStream inputStream = entity.getContent();
          // false truncates any earlier partial content instead of appending to it.
          outputStream = new FileOutputStream(item.path, false);

          int bufferSize = 2048;
          byte[] buffer = new byte[bufferSize];
          int bytesRead = 0;
          int totalRead = 0;

          // Progress is cumulative: a 5,000-byte body reports 2048, 4096 and then 5000.
          while ((bytesRead = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
            publishProgress(totalRead);
          }

          inputStream.close();
          outputStream.close();
          // Resets the one-day cache clock to the moment the download finished.
          item.path.setLastModified(System.currentTimeMillis());
          item.success = true;

          // Delete the incomplete file marker
          incompleteFile.delete();

          LogHelper.d(TAG, String.format("Successfully fetched %s, size: %d", item.getKey(), total));
        } catch (IllegalStateException e) {
          // Do nothing. Item has failed
        } catch (IOException e) {
          // Do nothing. Item has failed
        } finally {
          // A failed download still closes its file and releases its connection.
          EntityUtils.consumeQuietly(entity);
          try {
            if (outputStream != null) {
              outputStream.close();
            }
          } catch (IOException e) {
          }
        }
      }

      return item;
    }

    /**
     * Runs on the main thread, so total can be -1 when the server sent no content length.
     */
    protected void onProgressUpdate(Integer... progress) {
      List<FetchListener> listeners = item.getListeners();
      for (FetchListener listener : listeners) {
        listener.onFetchProgress(item, progress[0], total);
      }
    }

    @Override
    protected void onPostExecute(FetchItem item) {
      // Remove completed item
      synchronized (AssetManager.this) {
        // Removing the key first makes a later fetchItem for it start a fresh item; listeners
        // added before this point are already in the snapshot below.
        currentFetchItems.remove(item.getKey());
      }

      // An early return for a file that never existed leaves path null, so this forces the
      // reported result to failure.
      if (item.getPath() == null) {
        item.success = false;
      }

      List<FetchListener> listeners = item.getListeners();
      for (FetchListener listener : listeners) {
        listener.onFetchComplete(item.isSuccess(), item);
      }
    }
  }
}
