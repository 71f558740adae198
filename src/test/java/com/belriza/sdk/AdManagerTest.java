/*
 * Runs the ad manager against the test server. The tests cover the queue of fetched campaigns, its
 * refill after a display, disabled ids, and the campaign-id override, which is set either by a
 * system property or by the static overrideCampaignInfo field.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.CampaignInfo;

import org.junit.Test;

public class AdManagerTest extends SdkTestBase {

    @Test
    public void theQueueIsToppedUpToTwoAndRefilledAfterADisplay() throws Exception {
        initializeConnected();
        AdManager ads = VoxelSDK.getAdManager();
        ads.fetch();
        // Campaign 102 is the second ad the server hands out. Once it is found, the queue is full
        // at two, and the request count is taken so that idling can show a further fetch sends
        // nothing.
        waitFor("second ad queued", () -> ads.getCampaignById(102) != null);
        int requests = server.adRequests.size();
        ads.fetch();
        idle(200);
        assertEquals("a full queue asks for nothing", requests, server.adRequests.size());

        // getNextAd takes the head, 101, off the queue, so it can no longer be found by id. It is
        // found again only after displayedAd triggers a refill that fetches it.
        CampaignInfo head = ads.getNextAd();
        assertEquals(101, head.getCampaignId());
        assertNull(ads.getCampaignById(101));
        ads.displayedAd(head);
        waitFor("refilled", () -> ads.getCampaignById(101) != null);
        assertEquals(102, ads.getNextAd().getCampaignId());

        assertTrue(ads.isDisabled(103));
        assertFalse(ads.isDisabled(102));
        ads.reset();
        assertFalse(ads.hasAd());
    }

    @Test
    public void overridesLimitWhatIsFetchedAndWinOverTheQueue() throws Exception {
        initializeConnected();
        AdManager ads = VoxelSDK.getAdManager();
        ads.reset();
        // The property is set after reset, so this fetch asks for id 102 alone, as the campaign_id
        // of the last request confirms.
        System.setProperty("voxel.override_campaign_id", "102");
        ads.fetch();
        waitFor("override id fetched", () -> ads.getCampaignById(102) != null);
        assertEquals(102, server.adRequests.get(server.adRequests.size() - 1).getLong("campaign_id"));

        ads.fetch(101, null);
        idle(300);
        assertNull("another id is refused while the override id is set", ads.getCampaignById(101));

        CampaignInfo override = ads.getCampaignById(102);
        ads.reset();
        // Once the static override is set, even on an emptied queue, hasAd is true and each lookup
        // for 102 returns that same object. Other ids find nothing.
        AdManager.overrideCampaignInfo = override;
        assertTrue(ads.hasAd());
        assertSame(override, ads.getNextAd());
        assertSame(override, ads.getNextAd());
        assertSame(override, ads.getCampaignById(102));
        assertNull(ads.getCampaignById(101));
    }
}
