/* Stand-in for the Batch SDK's offer (see Batch); no offer is ever made here. */
package com.batch.android;

public final class Offer {
    private Offer() {
    }
}
