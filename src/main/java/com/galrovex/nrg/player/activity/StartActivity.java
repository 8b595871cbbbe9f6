package com.galrovex.nrg.player.activity;

/**
 * use  {@link com.galrovex.nrg.player.startup.StartActivity} instead of this.
 */
@Deprecated
public class StartActivity extends com.galrovex.nrg.player.startup.StartActivity {
}
