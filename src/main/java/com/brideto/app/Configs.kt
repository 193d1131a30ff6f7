/*
 * Holds ad placement and unit identifier strings as mutable properties of one process-wide object,
 * so any code can read or reassign them at runtime.
 */
package com.brideto.app

object Configs{
    var placementId = "YOUR_PLACEMENT_ID"
    var bannerSettings = "YOUR_BANNER_AD_UNIT_ID";
    var bannerPlaylists = "YOUR_BANNER_AD_UNIT_ID";
    var bannerMusic = "YOUR_BANNER_AD_UNIT_ID";
    var bannerVideoList = "YOUR_BANNER_AD_UNIT_ID";
    var bannerFolderList = "YOUR_FOLDER_BANNER_AD_UNIT_ID";
    var interstitialVideoComplete = "";
    var interstitialThemeChange = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    var APP_LOVIN_BANNER = "YOUR_BANNER_AD_UNIT_ID"
    var APP_LOVIN_INTERSTITIAL =  "YOUR_INTERSTITIAL_AD_UNIT_ID";
}
