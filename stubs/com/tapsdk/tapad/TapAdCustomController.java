// Stand-in for the direct (TapAd) network SDK's privacy controller that the media hands it.
package com.tapsdk.tapad;

public abstract class TapAdCustomController {
}
