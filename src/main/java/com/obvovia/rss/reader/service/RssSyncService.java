/*
 * Each start request builds a new RssSync around this service and runs its sync; the intent's
 * action and extras are never read.
 */
package com.obvovia.rss.reader.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs a sync of all feeds on its own worker thread, one start after the other.
 */
public class RssSyncService extends IntentService {

    public RssSyncService() {
        super("RssSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new RssSync(this).sync();
    }
}
