// Stand-in for the Unity Ads service: options for showing an ad (none are used).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
