/* Stand-in for the Batch SDK's unlock callback (see Batch). */
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
