package com.tc.yuanshi.activity;

/**
 * Tab 3 on a device with maps: GuideActivity in its favourites mode, which TabsActivity switches on
 * with KEY_IS_FAVORITE_ACTIVITY.
 */
public class FavoriteGuideActivity extends GuideActivity {
}
