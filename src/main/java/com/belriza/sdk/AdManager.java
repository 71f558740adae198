package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ad manager normally takes care of fetching and queuing ads in the background
 * If there's an ad available, it is returned, otherwise a new one is fetched in the background
 */
@TargetApi(3)
public class AdManager {
  private static final String TAG = AdManager.class.getSimpleName();
  private List<CampaignInfo> campaigns;
  private Map<Long, Set<VoxelSDK.AdFetchListener>> campaignIdListeners;
  private List<Long> disabledCampaigns;
  private static final int NUM_TO_FETCH = 2;

  public static CampaignInfo overrideCampaignInfo = null; //global static override, used instead of the fetched campaign info when set

  public AdManager() {
    // The queue and listener map are wrapped synchronized because AsyncTask callbacks and caller
    // threads both touch them; iteration still needs an explicit lock on the list.
    campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
    campaignIdListeners = Collections.synchronizedMap(new HashMap<Long, Set<VoxelSDK.AdFetchListener>>());
  }
  
  protected void setDisabledCampaigns(List<Long> disabledCampaigns) {
    this.disabledCampaigns = disabledCampaigns;
  }
  
  protected void fetchCampaignAssets(CampaignInfo campaign) {
    AssetManager assetManager = VoxelSDK.getAssetManager();

    for (CampaignInfo.Creative creative : campaign.getCreatives()) {
      if (creative.getImageURL() != null && !"".equals(creative.getImageURL())) {
        // A creative flagged for static preroll is only downloaded when the campaign's preroll
        // type is STATIC; all other creatives with a non-empty URL are fetched.
        if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC || !creative.isForStaticPreroll()) {
          assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL());
        }
      }
    }

    // Add app info icon to fetch list
    AppInfo appInfo = campaign.getAppInfo();
    if (appInfo != null) {
      AppIcon appIcon = appInfo.getIcon();
      if (appIcon != null && appIcon.getURL() != null) {
        assetManager.fetchItem(appIcon.getAssetKey(), appIcon.getURL());
      }
    }
  }
  
  /**
   * Synchronized so the contains check and the add happen together; the same campaign fetched
   * twice is queued once and its assets requested once.
   */
  protected synchronized void addCampaign(CampaignInfo campaignInfo) {
    if (campaignInfo != null && !campaigns.contains(campaignInfo)) {
      fetchCampaignAssets(campaignInfo);
      campaigns.add(campaignInfo);

      // Notify any listeners waiting on this campaign
      Set<VoxelSDK.AdFetchListener> campaignListeners = campaignIdListeners.get(campaignInfo.getCampaignId());
      if (campaignListeners != null) {
        for (VoxelSDK.AdFetchListener listener : campaignListeners) {
          listener.onAdFetched(campaignInfo);
        }
      }

      // Listeners are dropped after one notification, so each waiter hears about a given campaign
      // at most once.
      campaignIdListeners.remove(campaignInfo.getCampaignId());
    }
  }

  /**
   * Listeners stay registered after a failure, so a later successful fetch of the same id still
   * reaches them.
   */
  protected synchronized void onFetchFailed(long id) {
    Set<VoxelSDK.AdFetchListener> campaignListeners = campaignIdListeners.get(id);
    if (campaignListeners != null) {
      for (VoxelSDK.AdFetchListener listener : campaignListeners) {
        listener.onFetchFailed(id);
      }
    }
  }
  
  protected void displayedAd(CampaignInfo campaign) {
    if (campaign != null) {
      for (CampaignInfo.Creative c : campaign.getCreatives()) {
        VoxelSDK.getAssetManager().cleanup(c.getAssetKey());
      }
      fetch();
    }
  }
  
  /**
   * Fetch the next ad in the queue in the background
   */
  public void fetch() {
    // The queue is topped up only while it holds fewer than NUM_TO_FETCH campaigns; with one
    // queued, one more is requested.
    if (VoxelSDK.serverEnabled && campaigns.size() < NUM_TO_FETCH) {
      FetchAdTask fetchTask = new FetchAdTask();
      
      // When this system property is set, only that campaign id is requested; the value must parse
      // as a long or parseLong throws.
      String campaignId = System.getProperty("voxel.override_campaign_id");
      if (campaignId != null) {
        fetch(Long.parseLong(campaignId), null);
      } else if (VoxelSDK.fetchAds) {
        fetchTask.execute((long) (NUM_TO_FETCH - campaigns.size()));
      }
    }
  }
  
  public void fetch(long id, VoxelSDK.AdFetchListener listener) {
    CampaignInfo campaign = getCampaignById(id);
    if (campaign != null) {
      if (listener != null) {
        listener.onAdFetched(campaign);
      }
    } else {
      // The listener set is created even when the listener is null, so a pending entry exists for
      // the id while the fetch runs. The same lock as addCampaign's keeps the set whole while it is
      // notified.
      synchronized (this) {
        Set<VoxelSDK.AdFetchListener> adlisteners = campaignIdListeners.get(id);
        if (adlisteners == null) {
          adlisteners = Collections.synchronizedSet(new HashSet<VoxelSDK.AdFetchListener>());
          campaignIdListeners.put(id, adlisteners);
        }
        if (listener != null) {
          adlisteners.add(listener);
        }
      }
      FetchAdTask fetchTask = new FetchAdTask();
      // The first argument is the count and the second the campaign id; doInBackground only sends
      // the id when exactly two Long arguments arrive.
      fetchTask.execute(1L, id);
    }
  }
  
  public CampaignInfo getCampaignById(long id) {
    CampaignInfo campaign = null;
    // A set override wins over the queue, but only for its own campaign id.
    if (overrideCampaignInfo != null && id == overrideCampaignInfo.getCampaignId()) {
      campaign = overrideCampaignInfo;
    } else {
      // Iterating a synchronized list needs the list's own lock, or a concurrent add or remove can
      // throw during the loop.
      synchronized (campaigns) {
        for (CampaignInfo c : campaigns) {
          if (c.getCampaignId() == id) {
            campaign = c;
            break;
          }
        }
      }
    }
    
    return campaign;
  }
  
  /**
   * returns the next ad to show, or fetches one in the background if none is queued
   * @return the next campaign, or null if none is available yet
   */
  public CampaignInfo getNextAd() {
    CampaignInfo campaign = null;
    // The override is returned without being removed, so every call yields it again and the queue
    // is left untouched.
    if (overrideCampaignInfo != null) {
      campaign = overrideCampaignInfo;
    } else if (!hasAd()) {
      fetch();
    } else {
      // Taking the head removes it from the queue; the caller owns it and should report it through
      // displayedAd to trigger a refill.
      campaign = campaigns.remove(0);
    }
    
    return campaign;
  }
  
  public boolean hasAd() {
    return (overrideCampaignInfo != null) || (campaigns.size() > 0);
  }


  public boolean isDisabled(long campaignId) {
    if (disabledCampaigns == null) return false;
    
    return disabledCampaigns.contains(campaignId);
  }
  
  public void reset() {
    synchronized (campaigns) {
      for (CampaignInfo info : campaigns) {
        for (CampaignInfo.Creative c : info.getCreatives()) {
          VoxelSDK.getAssetManager().cleanup(c.getAssetKey());
        }
      }
      campaigns.clear();
    }
  }
  
  /**
   * Task that fetches ads from the server
   */
  private class FetchAdTask extends AsyncTask<Object, Void, CampaignInfo> {

    @Override
    protected CampaignInfo doInBackground(Object... countAndCampaignId) {
      CampaignInfo info = null;
      Long requestedCampaignId = null;
      try {
        LogHelper.d(TAG, "Fetching voxel ads");
        Map<String, Object> params = new HashMap<String, Object>();
        // The shape of the varargs decides whether the request targets one campaign or asks for
        // any ad.
        if (countAndCampaignId.length == 2 && countAndCampaignId[1] instanceof Long) {
          params.put("campaign_id", countAndCampaignId[1]);
          requestedCampaignId = (Long)countAndCampaignId[1];
        }
        info = VoxelSDK.getApiClient().requestAd(params);
      } catch (IOException e) {
        LogHelper.w(TAG, "Could not fetch voxel ad", e);
      }
      
      // A response that is not valid counts as no ad, the same as a network error.
      if (info == null || !info.isValid()) {
        info = null;
      }

      // Only fetches for a specific id report failure; plain queue refills fail silently.
      if (info == null && requestedCampaignId != null) {
        onFetchFailed(requestedCampaignId);
      }
      return info;
    }
    
    @Override
    protected void onPostExecute(CampaignInfo campaign) {
      if (campaign != null) {
        String campaignId = System.getProperty("voxel.override_campaign_id");
        // With an override id in force, a campaign with a different id is rejected and reported as
        // a failure of the override id.
        if (campaignId != null && campaign.getCampaignId() != Long.parseLong(campaignId)) {
          LogHelper.d(TAG, "Skipping unrequested campaign " + campaign.getCampaignId());
          onFetchFailed(Long.parseLong(campaignId));
          return;
        }
        addCampaign(campaign);
      }
    }
  }
}
